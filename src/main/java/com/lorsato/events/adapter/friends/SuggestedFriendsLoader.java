package com.lorsato.events.adapter.friends;

import android.util.Log;

import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.FriendsHandler;

import java.util.List;

public class SuggestedFriendsLoader implements FriendLoader {

	@Override
	public void loadFriends( final List<Person> persons, final Runnable callback ) {
		// Non-Facebook users get no suggestions, and the callback never runs, so the adapter's
		// loading view stays visible.
		if( HTLoginManager.getInstance().isFacebookUser() ) {
			FriendsHandler.getInstance().retrieveSuggestedFriends( new TaskHandler<List<Friend>>() {
				@Override
				public void handleSuccess( List<Friend> data ) {
					for( Friend friend : data ) {
						// Skip suggested friends that are contacts or already LorsaTo members
						if( ((friend.contactname == null) || friend.contactname.isEmpty()) && !friend.lorsatoMember ) {
							persons.add( friend );
						}
					}

					if( callback != null ) {
						callback.run();
					}
				}

				@Override
				public void handleFailure( Exception e ) {
					// On failure the list stays empty, and the callback still runs so the adapter
					// finishes loading.
					Log.e( SuggestedFriendsLoader.class.getSimpleName(), "Unable to retrieve Suggested Friends...", e );

					if( callback != null ) {
						callback.run();
					}
				}
			} );
		}
	}
}
