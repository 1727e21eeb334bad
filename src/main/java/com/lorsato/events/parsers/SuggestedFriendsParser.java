/*
 * Turns the "friends" array of a suggestion response into Friend objects marked suggested. parse
 * loops over the array and parseFriend builds each entry; parseFriend is public so subclasses can
 * swap the per-entry mapping.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.lorsato.events.model.Friend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedFriendsParser extends Parser<List<Friend>> {
	private static final String TAG = SuggestedFriendsParser.class.getSimpleName();
	
	@Override
	public List<Friend> parse(JSONObject response) throws JSONException {
		List<Friend> friends = new ArrayList<Friend>();
		JSONArray jsFriends = response.getJSONArray("friends");
		int len = jsFriends.length();
		for (int i=0; i<len; i++) {
			try {
				// Entries with a missing key are logged and skipped rather than ending the loop.
				friends.add(parseFriend((JSONObject)jsFriends.get(i)));
			} catch (JSONException ex) {
				Log.e(TAG, "Error parsing friend", ex);
			}
		}
		return friends;
	}

	public Friend parseFriend(JSONObject jsFriend) throws JSONException {
		// userId, facebookName and contactName are all required; any absent key throws and drops
		// this entry.
		String userId = jsFriend.getString("userId");
		String name = jsFriend.getString("facebookName");
		String contactName = jsFriend.getString("contactName");
		Friend friend = new Friend();
		friend.name = name;
		friend.userId = userId;
		friend.contactname = contactName;
		friend.suggested = true;
		return friend;
	}
}
