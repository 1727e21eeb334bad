/*
 * Parses a login response into one User object held by the parser. parse reads the nested "user"
 * through UserParser, then attaches the location and an optional statsId. The held user is filled
 * in place and also returned, so repeated calls keep updating the same instance.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.lorsato.events.model.User;
import com.lorsato.events.model.UserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class HTLoginParser extends Parser<User> {

	private static final String TAG = HTLoginParser.class.getSimpleName();
	
	private User user;

	public HTLoginParser(User user) {

		//load session user to let the parser populate it
		this.user = (user == null) ? new User() : user;
		
	}

	@Override
	public User parse(JSONObject response) throws JSONException {
		return parse(response, false);
	}
	
	/**
	 * With userExpected false, a missing or non-object "user" is only logged and the held user
	 * stays as it was; with true, the exception propagates before location is read.
	 */
	public User parse(JSONObject response, boolean userExpected) throws JSONException {
		if (response == null) {
			throw new JSONException("Parser needs a JSON object to parse...");
		}
		try {
			user = parseUser(response);
		} catch (JSONException ex) {
			Log.w(TAG, "No user found when parsing response");
			if (userExpected) {
				throw ex;
			}
		}
		user.location = parseLocation(response);

		try{
			user.statsId = response.getString("statsId");
		} catch (JSONException jex){
			// statsId is optional
		}
		
		return user;
	}

	private User parseUser(JSONObject response) throws JSONException {
		
		JSONObject jsUser = response.getJSONObject("user");
		UserParser uparser = new UserParser();
		return uparser.parse(user, jsUser);
		
	}

	private UserLocation parseLocation(JSONObject response) {

		// Stays null when "location" is absent; if a later string field is missing, the partly
		// filled object is still returned.
		UserLocation userLoc = null;
		try {
			JSONObject jsLoc = response.getJSONObject("location");
			userLoc = new UserLocation();
			userLoc.city = jsLoc.getString("city");
			userLoc.country = jsLoc.getString("country");
			userLoc.region = jsLoc.getString("region");
			userLoc.zip = jsLoc.getString("zip");
			userLoc.ipAddress = jsLoc.getString("addr");
			
			userLoc.latitude = getDouble(jsLoc, "lat");
			userLoc.longitude = getDouble(jsLoc, "lng");
		} catch (JSONException ex) {
			Log.e(TAG, "Error parsing location", ex);
		}
		return userLoc;
		
	}

}
