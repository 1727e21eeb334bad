/*
 * Delivers a Pubnub client instance or an exception to the caller.
 */
package com.lorsato.events.interfaces;

import com.pubnub.api.Pubnub;

public interface PubnubCallback {
    public void done(Pubnub pubnub, Exception error);
}
