/*
 * Fills a caller's list with people, then runs the optional callback.
 */
package com.lorsato.events.adapter.friends;

import com.lorsato.events.model.Person;

import java.util.List;

public interface FriendLoader {
	public void loadFriends( List<Person> persons, Runnable callback );
}
