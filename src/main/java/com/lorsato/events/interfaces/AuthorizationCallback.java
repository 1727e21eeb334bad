/*
 * Delivers an access string together with an exception describing any failure.
 */
package com.lorsato.events.interfaces;

public interface AuthorizationCallback {
    public void done(String access, Exception error);
}
