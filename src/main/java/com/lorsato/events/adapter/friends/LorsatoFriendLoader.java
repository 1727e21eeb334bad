/*
 * Fetches friends in the background through UserHandler and appends them to the given list. On an
 * error or a null result nothing is added, but the callback still runs.
 */
package com.lorsato.events.adapter.friends;

import com.lorsato.events.interfaces.FriendsCallback;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.UserHandler;

import java.util.List;

public class LorsatoFriendLoader implements FriendLoader {

	@Override
	public void loadFriends( final List<Person> persons, final Runnable callback ) {
		UserHandler.getFriendsInBackground( false, new FriendsCallback() {
			@Override
			public void done( List<Friend> friends, Exception e ) {
				if( e == null && friends != null ) {
					persons.addAll( friends );
				}

				if( callback != null ) {
					callback.run();
				}
			}
		} );
	}
}
