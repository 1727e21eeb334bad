/*
 * Delivers a single event or an exception back to the caller.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.Event;

public interface EventCallback {
    public void done(Event event, Exception error);
}
