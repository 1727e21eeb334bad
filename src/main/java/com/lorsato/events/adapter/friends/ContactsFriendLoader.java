/*
 * Copies the contact list into the given list once contacts have finished loading. Otherwise it
 * leaves the list empty and asks ContactHandler to broadcast when done. In both cases the callback
 * runs at once.
 */
package com.lorsato.events.adapter.friends;

import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ContactHandler;

import java.util.List;

public class ContactsFriendLoader implements FriendLoader {

	@Override
	public void loadFriends( final List<Person> persons, Runnable callback ) {
		if( ContactHandler.getInstance().isDoneLoading() ) {
			List<Contact> contacts = ContactHandler.getInstance().getContacts();
			persons.addAll( contacts );
		} else {
			ContactHandler.getInstance().broadcastWhenDone( true );
		}

		if( callback != null ) {
			callback.run();
		}
	}
}
