/*
 * Delivers a list of events alongside an exception for failures.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.Event;

import java.util.List;

public interface EventsCallback {
	public void done(List<Event> list, Exception error);
}
