/*
 * Keeps friend data in static caches that the whole app shares, and fills them from the API in the
 * background, handing results to callbacks. The two friend fetchers first check that
 * HTLoginManager has a user. They return their cache when the caller allows it and it is
 * non-empty; otherwise they request the API and refill the cache in place on success.
 * getFriendsUsingLorsato derives its member-only list from the all-friends fetch, and
 * updateFriends fills a keyed map with contacts and with ranked and unranked friends. Instance
 * fields hold per-user session details, and a static set records invited contacts by phone number.
 */
package com.lorsato.events.model.handler;

import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.interfaces.FriendsCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Location;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;
import com.lorsato.events.model.User;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserHandler {

	private static final String TAG = UserHandler.class.getSimpleName();

	/**
	 * Per-instance session data, kept apart from the static caches below, which every caller
	 * shares.
	 */
	private User userDetails = null;
	private String sessionId = null;
	private String statsId = null;
	private Location location = null;
	/**
	 * Keys written in this class are "contacts", "rankedfriends" and "unrankedfriends". Each put
	 * replaces the earlier list stored under that key.
	 */
	private static Map<String, List<? extends Person>> friendsMap = new HashMap<String, List<? extends Person>>();
	
	/**
	 * Holds phone numbers rather than Contact objects, so two contacts with the same number count
	 * as one invite.
	 */
	private static Set<String> invitedContacts = new HashSet<String>();

	/**
	 * Callbacks receive this same list instance, and a later refresh clears and refills it. Code
	 * still holding the list from an earlier callback therefore sees the new contents.
	 */
	private static List<Friend> cachedFriends = new ArrayList<Friend>();
	/**
	 * Holds only friends that pass Relation.isFacebookOrHTFriend, in Friend's natural sort order.
	 */
	private static List<Friend> cachedAllFriends = new ArrayList<Friend>();
	/**
	 * Holds the lorsatoMember entries copied from cachedAllFriends. It is filled on first use by
	 * getFriendsUsingLorsato and then served from memory.
	 */
	private static List<Friend> friendsUsingLorsato = new ArrayList<Friend>();

	private UserHandler() {}
	
	/**
	 * Gets the friends map that is currently being cached.
	 * @return the cached friends map
	 */
	public static Map<String, List<? extends Person>> getFriendsMap() {
		return friendsMap;
	}

	/**
	 * Forces a remote fetch with no callback, so the result only lands in cachedFriends.
	 */
	public static void getFriendsInBackground() {
		getFriendsInBackground(true, null);
	}
	/**
	 * Returns the included friends available on LorsaTo.
	 * If unsuccessful, the list passed to the callback will be null along with an exception
	 * @param callback first parameter is the list of friends, second is any errors
	 */
	public static void getFriendsInBackground(boolean fetchRemote, final FriendsCallback callback) {
		// The login check comes first: with no user, no request is made and the callback gets a
		// null list plus an exception.
		if (HTLoginManager.getInstance().getUser() == null) {
          Log.w(TAG, "User is null. Not calling API endpoint...");
			if (callback != null) {
				callback.done(null, new Exception("Unable to retrieve friends... User not logged in."));
			}
		} else if (!fetchRemote && cachedFriends != null && !cachedFriends.isEmpty()) {
			// The cache is only served when the caller opts out of a remote fetch and the cache is
			// non-empty. An empty cache always falls through to a request.
			if (callback != null) {
				callback.done(cachedFriends, null);
			}
		} else {
			// The request runs asynchronously, so the callback fires later from the TaskHandler
			// rather than before this method returns.
			LorsaTo.theApp.getApi().getIncludedFriends(true, new TaskHandler<List<Friend>>() {
				@Override
				public void handleSuccess(List<Friend> result) {
					if (cachedFriends == null) {
						cachedFriends = new ArrayList<Friend>();
					} else {
						// The list is cleared and refilled rather than replaced, so any reference
						// handed out earlier stays current.
						cachedFriends.clear();
					}
					cachedFriends.addAll(result);
					if (callback != null) {
						callback.done(cachedFriends, null);
					}
				}

				@Override
				public void handleFailure(Exception e) {
					if (callback != null) {
						// On failure the cache is left as it was, and only the wrapped message
						// reaches the callback.
						callback.done(null, new Exception("Unable to retrieve friends: " + e.getMessage()));
					}
				}

			});
		}
	}

	public static void getAllFriendsInBackground() {
		getAllFriendsInBackground(true, null);
	}

	public static void getAllFriendsInBackground(boolean fetchRemote, final FriendsCallback callback) {
		if (HTLoginManager.getInstance().getUser() == null) {
          Log.w(TAG, "User is null. Not calling API endpoint...");
			if (callback != null) {
				callback.done(null, new Exception("Unable to retrieve friends... User not logged in."));
			}
		} else if (!fetchRemote && cachedAllFriends != null && !cachedAllFriends.isEmpty()) {
			if (callback != null) {
				callback.done(cachedAllFriends, null);
			}
		} else {
			// Unlike getFriendsInBackground, this uses the user-id friends endpoint, then filters
			// and sorts the result before caching.
			LorsaTo.theApp.getApi().getFriends(HTLoginManager.getInstance().getUserId(), new TaskHandler<List<Friend>>() {
				@Override
				public void handleSuccess(List<Friend> result) {
					if (cachedAllFriends == null) {
						cachedAllFriends = new ArrayList<Friend>();
					} else {
						cachedAllFriends.clear();
					}
					// Entries are removed through the iterator so that no
					// ConcurrentModificationException occurs. Only Facebook or HT friends remain
					// in the list.
					Iterator<Friend> iter = result.iterator();
					while (iter.hasNext()) {
						Friend f = iter.next();
						if (!Relation.isFacebookOrHTFriend(f.userId, f.relationMask)) {
							iter.remove();
						}
					}
					Collections.sort(result);
					cachedAllFriends.addAll(result);
					if (callback != null) {
						callback.done(cachedAllFriends, null);
					}
				}

				@Override
				public void handleFailure(Exception e) {
					if (callback != null) {
						callback.done(null, new Exception("Unable to retrieve friends: " + e.getMessage()));
					}
				}

			});
		}
	}

	/**
	 * A limit of zero or less, or one at least the list size, returns the whole list. For example,
	 * with 5 members a limit of 3 gives subList(0, 3), while a limit of 10 gives all 5. The
	 * sublist is a view backed by the shared list, not a copy.
	 */
	public static void getFriendsUsingLorsato(final int limit, final FriendsCallback callback) {
		// Once this list is non-empty it is never refetched here, so new members only appear after
		// something else rebuilds it.
		if (friendsUsingLorsato.size() > 0) {
			if (callback != null) {
				if (limit > 0 && limit < friendsUsingLorsato.size()) {
					callback.done(friendsUsingLorsato.subList(0, limit), null);
				} else {
					callback.done(friendsUsingLorsato, null);
				}
			}
		} else {
			// Passing false reuses cachedAllFriends when it has entries; otherwise the API is
			// called. If no user is logged in, friends arrives as null and the login error is
			// passed on.
			getAllFriendsInBackground(false, new FriendsCallback() {
				@Override
				public void done(List<Friend> friends, Exception e) {
					// On failure friends is null, so the list keeps its previous entries and the
					// callback gets those together with the error.
					if (friends != null) {
						// The list is rebuilt from scratch so that repeated calls do not add
						// duplicates.
						friendsUsingLorsato.clear();
						for (Friend f : friends) {
							if (f.lorsatoMember) {
								friendsUsingLorsato.add(f);
							}
						}
					}
					if (callback != null) {
						if (limit > 0 && limit < friendsUsingLorsato.size()) {
							callback.done(friendsUsingLorsato.subList(0, limit), e);
						} else {
							callback.done(friendsUsingLorsato, e);
						}
					}
				}
			});
		}
	}

	/**
	 * Refreshes the map with no callback, so completion and failures go unreported.
	 */
	public static void updateFriends() {
		updateFriends(null);
	}

	/**
	 * Updates the friends map with the newest friends and the current contacts.
	 * @param callback to call when this operation is done.
	 */
	public static void updateFriends(final DoneCallback callback) {

		// Update or add the current contactMap
		addToFriendsMap("contacts", ContactHandler.getInstance().getContacts());

		// Contacts were stored just before this check, so the "contacts" entry updates even when
		// friends cannot be fetched.
		HTLoginManager man = HTLoginManager.getInstance();
		if (man.getUser() == null || man.getUser().userId == null) {
			// On this path only a log line is written, and the callback is not invoked.
			Log.e("Update Friends", "User is not logged in or user id is null");
		} else {
			LorsaTo.theApp.getApi().getFriends(man.getUserId(), new TaskHandler<List<Friend>>() {

				@Override
				public void handleFailure(Exception e) {
					e.printStackTrace();
					super.handleFailure(e);
					if (callback != null) {
						callback.done(e);
					}
				}

				@Override
				public void handleSuccess(List<Friend> result) {

					// Friends are split by score: a score of 0 or less is unranked, a positive
					// score is ranked. For example, scores 5, 0 and -1 give ranked [5] and
					// unranked [0, -1]. Only the unranked list is sorted; the ranked one keeps the
					// API's order.
					List<Friend> ranked = new ArrayList<Friend>();
					List<Friend> unranked = new ArrayList<Friend>();

					for (Friend f : result) {
						if (f.score.intValue() <= 0) {
							unranked.add(f);
						} else {
							ranked.add(f);
						}
					}
					Collections.sort(unranked);
					friendsMap.put("rankedfriends", ranked);
					friendsMap.put("unrankedfriends", unranked);

		            Log.e("Update Friends", "Received friend updates");
					if (callback != null) {
						callback.done(null);
					}
				}
			});
		}
	}

	/**
	 * The list is stored by reference, and any earlier value under the same key is replaced.
	 */
	public static void addToFriendsMap(String key, List<? extends Person> value) {
		friendsMap.put(key, value);
	}

		// Always returns null.
		public static UserHandler login() {
		    return null;
		}
		
		public User getUserDetails() {
			return userDetails;
		}
		public void setUserDetails(User userDetails) {
			this.userDetails = userDetails;
		}
		
		public String getSessionId() {
			return sessionId;
		}
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		
		public String getStatsId() {
			return statsId;
		}

		public void setStatsId(String statsId) {
			this.statsId = statsId;
		}
		
		public Location getLocation() {
			return location;
		}

		public void setLocation(Location location) {
			this.location = location;
		}

		
		/**
		 * Only a contact whose phone passes Utils.safeNullCheck is recorded.
		 */
		public static void addInvitedContact(Contact contact) {
			if (Utils.safeNullCheck(contact.phone)) {
				invitedContacts.add(contact.phone);
			}
		}
		
		public static void removeInvitedContact(Contact contact) {
			if (Utils.safeNullCheck(contact.phone)) {
				invitedContacts.remove(contact.phone);
			}
		}
		
		/**
		 * Returns false when the phone fails the check, even if an invite was sent by some other
		 * means.
		 */
		public static boolean contactIsInvited(Contact contact) {
			if (Utils.safeNullCheck(contact.phone)) {
				return invitedContacts.contains(contact.phone);
			}
			return false;
		}

}
