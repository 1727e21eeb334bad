/*
 * Signals completion through one call that carries an exception value.
 */
package com.lorsato.events.interfaces;

public interface DoneCallback {
    public void done(Exception error);
}
