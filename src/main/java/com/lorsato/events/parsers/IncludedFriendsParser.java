/*
 * Reuses the suggested-friends list loop but overrides parseFriend, so each entry of the inherited
 * "friends" array goes through this version instead.
 */
package com.lorsato.events.parsers;

import com.lorsato.events.model.Friend;
import com.lorsato.events.model.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class IncludedFriendsParser extends SuggestedFriendsParser {
	private static final String TAG = IncludedFriendsParser.class.getSimpleName();
	
	@Override
	public Friend parseFriend(JSONObject jsFriend) throws JSONException {
		Friend friend = new Friend();
		friend.name = jsFriend.getString("name");
		friend.userId = jsFriend.getString("userId");
		// The same "name" value fills both name and contactname.
		friend.contactname = jsFriend.getString("name");
		friend.suggested = true;

		//this is not the ht-id this is membership status
		try {
			int type = jsFriend.getInt("membership");
			if(type == 1){
				friend.lorsatoMember = true;
			}
		} catch (JSONException jex){
			// membership is optional
		}
		
		try {
			// Both lat and lng must be present; if either is missing, the friend gets no location.
			double lat = jsFriend.getJSONObject("locationFilter").getDouble("lat");
			double lng = jsFriend.getJSONObject("locationFilter").getDouble("lng");
			friend.location = new UserLocation(lat, lng);
		} catch (JSONException jex){
			// location is optional
		}

		return friend;
	}
}
