/*
 * Fills a User from a user JSON object, merging into an existing instance: each optional field
 * falls back to the value the user already had. Events, relation lists and interest categories are
 * then read. Parsing errors are logged, and the partly filled user is returned instead of the
 * error being thrown.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser extends Parser<User> {

	private static final String TAG = UserParser.class.getSimpleName();

	@Override
	public User parse(JSONObject jsUser) throws JSONException {
		return parse(new User(), jsUser);
	}

	public User parse(User user, JSONObject jsUser) throws JSONException {
		try {
			//load le user
			if (user == null) {
				user = new User();
			}
			// userId is the one required field; if it is missing, the catch below returns the user
			// unchanged.
			user.userId = jsUser.getString("userId");
			user.firstName = getString(jsUser, "firstName", user.firstName);
			user.lastName = getString(jsUser, "lastName", user.lastName);
			user.email = getString(jsUser, "email", user.email);
			user.gender = getString(jsUser, "gender", user.gender);
			user.birthday = getString(jsUser, "birthday", user.birthday);
			user.locale = getString(jsUser, "locale", user.locale);
			user.name = getString(jsUser, "name", user.name);
			user.picture = getString(jsUser, "picture", user.picture);
			user.timezone = getInt(jsUser, "timezone", user.timezone);
			user.isNewUser = getBoolean(jsUser, "isNewUser", user.isNewUser);
			user.accessExpires = getLong(jsUser, "accessExpires", user.accessExpires);
			// joinedAt has no fallback to the previous value; it is always recomputed from the
			// response.
			user.joinedAt = parseISO8601ToLong(getString(jsUser, "joinedAt"));
			user.igId = getString(jsUser, "igId", user.igId);
			user.igUsername = getString(jsUser, "igUsername", user.igUsername);
			user.statsId = getString(jsUser, "statsId", user.statsId);
			user.events = parseEvents(jsUser);
			//load relations
			if (jsUser.has("relation")) {
				JSONObject jsRelation = jsUser.getJSONObject("relation");
				FriendsListParser friendsListParser = new FriendsListParser();
				user.relation = jsRelation.getInt("status");
				user.friends = friendsListParser.parseList(jsRelation.getJSONArray("friends"));
				user.following = friendsListParser.parseList(jsRelation.getJSONArray("follows"));
				user.followers = friendsListParser.parseList(jsRelation.getJSONArray("leads"));

			}

			//load categories
			parseCategories(jsUser);

		} catch (JSONException ex) {
			Log.e(TAG, "Error parsing user", ex);
		}
		return user;
	}

	private static List<Event> parseEvents(JSONObject jsUser) {
		List<Event> events;
		try {
			EventListParser eventsParser = new EventListParser();
			eventsParser.setNeedSections(false);
			events = eventsParser.parse(jsUser);
		} catch (JSONException ex) { //NOSONAR
			// A failed event parse does not propagate; events becomes an empty list.
			events = new ArrayList<Event>(0);
			Log.e(TAG, "Error parsing user", ex);
		}
		return events;
	}

	private void parseCategories(JSONObject jsUser) {

		String catCSV = getString(jsUser, "categories");
		if (catCSV != null) {
			// The comma list is sorted before it is stored, e.g. "music,art" is saved as [art,
			// music]; this writes the app's preferences as a side effect.
			List<String> keys = new ArrayList<String>(Arrays.asList(catCSV.split(",")));
			Collections.sort(keys);
			Preferences.get(LorsaTo.theApp.getApplicationContext()).setInterests(keys);
		}

	}

}
