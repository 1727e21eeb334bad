/*
 * Records relation changes toward other users and sends them through the app API for the logged-in
 * user, passing every request the one response handler given at construction. Each public method
 * queues RelationUpdate entries with add, then commit sends the queued list and clears it.
 */
package com.lorsato.events.util;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RelationManager {
	private List<RelationUpdate> updates = new ArrayList<RelationUpdate>();
	private APIResponse<String> response;
	private String user;

	public RelationManager(String loggedInUser, APIResponse<String> response) {
		this.user = loggedInUser;
		this.response = response;
	}

	/**
	 * Makes two API requests in order: the FRIENDS removal, then the FOLLOWS removal.
	 */
	public void unFriend(String userId) {
		add(userId, Relation.FRIENDS, false);
		commit();
		unFollow(userId);
	}

	private void add(String id, Relation relation, boolean enable) {
		updates.add(new RelationUpdate(id, relation.getMask(), enable));
	}

	/**
	 * Clearing after the send keeps entries from being sent again with the next call.
	 */
	private void commit() {
		LorsaTo.theApp.getApi().updateRelationStatus(user, updates, response);
		updates.clear();
	}

	public void unFollow(String userId) {
		add(userId, Relation.FOLLOWS, false);
		commit();
	}

	/**
	 * Makes three separate requests in order: set REQUESTS, set FOLLOWS, then clear INVITES for
	 * that user.
	 */
	public void friend(String userId) {
		add(userId, Relation.REQUESTS, true);
		commit();
		follow(userId);
		ignoreRequest(userId);
	}

	public void follow(String userId) {
		add(userId, Relation.FOLLOWS, true);
		commit();
	}

	public void ignoreRequest(String userId) {
		add(userId, Relation.INVITES, false);
		commit();
	}

	/**
	 * Puts all people into one request; an empty collection still sends a request with an empty
	 * list.
	 */
	public void friend(Collection<Person> users) {
		for (Person p : users) {
			add(p.userId, Relation.REQUESTS, true);
		}
		commit();
	}

	public void requestFriend(String userId) {
		add(userId, Relation.REQUESTS, true);
		commit();
	}

	public class RelationUpdate {
		public String userId;
		public int type;
		public boolean enable;

		public RelationUpdate(String userId, int type, boolean enable) {
			this.userId = userId;
			this.type = type;
			this.enable = enable;
		}
	}

}
