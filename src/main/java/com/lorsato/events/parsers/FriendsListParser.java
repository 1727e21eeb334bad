/*
 * Turns a JSON friends array into Friend objects: parse pulls the "friends" array and hands it to
 * parseList, which calls parseFriend for each entry and drops entries that fail. parseList is
 * public so other parsers can reuse it on their own arrays.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.lorsato.events.model.Friend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListParser extends Parser<List<Friend>> {

	private static final String TAG = null;

	@Override
	public List<Friend> parse(JSONObject response) throws JSONException {
		return parseList(response.getJSONArray("friends"));
	}
	
	public List<Friend> parseList(JSONArray jsFriends) throws JSONException {
		List<Friend> friends = new ArrayList<Friend>();
		int len = jsFriends.length();
		for (int i=0; i<len; i++) {
			try {
				// A malformed entry is logged and skipped, so the list can be shorter than the
				// array, but one bad friend never aborts the rest.
				friends.add(parseFriend(jsFriends.getJSONObject(i)));
			} catch (JSONException ex) {
				Log.e(TAG, "Error parsing friend", ex);
			}
		}
		return friends;
	}

	private Friend parseFriend(JSONObject jsFriend) throws JSONException {
		Friend friend = new Friend();
		friend.name = jsFriend.getString("name");
		friend.userId = jsFriend.getString("userId");
		friend.relationMask = getInt(jsFriend, "status", 0);
		friend.score = getInt(jsFriend, "score");
		try {
			int type = jsFriend.getInt("membership");
			if(type == 1){
				friend.lorsatoMember = true;
			}
		} catch (JSONException jex){
			// membership is optional
		}
		return friend;
	}

}
