/*
 * Reports a single boolean result back to the caller.
 */
package com.lorsato.events.interfaces;

public interface BooleanCallback {
    public void done(boolean result);
}
