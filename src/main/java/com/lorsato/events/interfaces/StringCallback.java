/*
 * Delivers one string result back to the caller.
 */
package com.lorsato.events.interfaces;

public interface StringCallback {
    void done(String result);
}
