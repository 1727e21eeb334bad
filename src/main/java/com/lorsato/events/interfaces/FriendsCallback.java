/*
 * Delivers a friend list alongside an exception for any failure.
 */
package com.lorsato.events.interfaces;

import com.lorsato.events.model.Friend;

import java.util.List;

public interface FriendsCallback {
    public void done(List<Friend> list, Exception error);
}
