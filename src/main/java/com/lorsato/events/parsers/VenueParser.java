/*
 * Builds a Venue from a venue JSON object: text fields, an address line, photos, a coordinate pair
 * and the venue's events. The getString override below returns an empty string instead of null,
 * and every one-argument getString call in this class goes through it.
 */
package com.lorsato.events.parsers;

import com.lorsato.events.model.ImageInfo;
import com.lorsato.events.model.Location;
import com.lorsato.events.model.Venue;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueParser extends Parser<Venue> {

	
	@Override
	public Venue parse(JSONObject response) throws JSONException {
		Venue venue = new Venue();
		venue.id = getString(response, "id");
		venue.name = getString(response, "name");
		venue.street = getString(response, "street");


		venue.address = "";
		// The city and its ", " separator are added only when the city passes the check; state and
		// zip are then appended directly.
		if(Utils.safeNullCheck(getString(response,"city"))){
			venue.address += getString(response,"city") + ", ";
		}
		venue.address += getString(response,"state") + getString(response,"zip");
		venue.picture = getString(response, "picture");

		venue.photos = parsePhotoUrls(response);

		Location loc = new Location();
		loc.latitude = Double.parseDouble(getString(response, "lat"));
		loc.longitude = Double.parseDouble(getString(response, "lng"));
		venue.location = loc;

		EventListParser parser = new EventListParser();
		parser.setNeedSections(false);
		// A venue without "events" gets an empty array, so parseEvents always receives a non-null
		// array.
		venue.events = parser.parseEvents(response.has("events") ? response.getJSONArray("events") : new JSONArray(),null);
		return venue;
	}

	private List<ImageInfo> parsePhotoUrls(JSONObject obj){
		List<ImageInfo> list;
		if(obj.has("images")){
			list = new ArrayList<ImageInfo>();
			try {
				// A malformed image stops the loop; images read before it are kept.
				JSONArray array = obj.getJSONArray("images");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsImage = array.getJSONObject(i);
					ImageInfo image = new ImageInfo();
					image.created_time = getString(jsImage, "created_time");
					image.username = getString(jsImage, "username");
					image.url = getString(jsImage, "url");
					list.add(image);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			list = new ArrayList<ImageInfo>();
		}
		return list;
	}

	@Override
	protected String getString(JSONObject json, String name) {
		String value = "";
		if(json.has(name)){
			try {
				value = json.getString(name);
				// Returns the value only when Utils.safeNullCheck accepts it; absent keys and
				// rejected values both give an empty string.
				if (Utils.safeNullCheck(value)) {
					return value;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
		return "";
	}
}
