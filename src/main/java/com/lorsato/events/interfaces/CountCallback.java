/*
 * Delivers an integer count alongside an exception for any failure.
 */
package com.lorsato.events.interfaces;

public interface CountCallback {
    public void done(int count, Exception error);
}
