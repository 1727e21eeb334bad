/*
 * Delivers a chat or an exception back to the caller.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.Chat;

public interface ChatCallback {
    public void done(Chat chat, Exception error);
}
