/*
 * Builds one UserInterest from categoryId, name and picture; a missing key or the text "null"
 * gives a null field.
 */
package com.lorsato.events.parsers;

import com.lorsato.events.model.UserInterest;

import org.json.JSONException;
import org.json.JSONObject;

public class InterestsParser extends Parser<UserInterest> {

	@Override
	public UserInterest parse(JSONObject response) throws JSONException {
		String id = getString(response, "categoryId");
		String name = getString(response, "name");
		String pictureUrl = getString(response, "picture");
		return new UserInterest(name, id, pictureUrl);
	}

}
