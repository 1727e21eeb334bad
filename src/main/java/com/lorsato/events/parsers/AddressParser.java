package com.lorsato.events.parsers;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an array of address components, each with "types" and "long_name", into a two-line address
 * string.
 */
public class AddressParser {

	HashMap<String, String> addressMap;
	StringBuilder sb;

	//portions of the JSONArray to which we are interested
	final String NUMBER = "street_number";
	final String STREET = "route";
	final String NEIGBORHOOD = "neighborhood";
	final String SUBLOCALITY = "sublocality";
	final String LEVEL2 = "administrative_area_level_2";
	final String LEVEL1 = "administrative_area_level_1";
	final String COUNTRY = "country";
	final String POSTAL = "postal_code";

	public AddressParser() {
	}

	public String parseArray(JSONArray address) {

		addressMap = new HashMap<String, String>(8);

		try {
			for (int i = 0; i < address.length(); i++) {
				JSONObject addressBlock = address.getJSONObject(i);
				// Only the first type of each component is used. A later component with the same
				// type overwrites an earlier one.
				String type = addressBlock.getJSONArray("types").getString(0);
				addressMap.put(type, addressBlock.getString("long_name"));
			}
		} catch (JSONException e) {
			// A malformed component stops the loop, but the components read before it are still
			// formatted.
			e.printStackTrace();
		}

		return buildAddress();
	}

	private String buildAddress() {
		sb = new StringBuilder();

		// Format: number street (or neighborhood/sublocality/level 2), newline, level 1, country postal code
		if (addString(NUMBER)) { 
			// Without a street number, the first of neighborhood, sublocality or level 2 that is
			// present is used instead.
			sb.append(" ");
			addString(STREET);
		} else{
				if (!addString(NEIGBORHOOD)) {
					if (!addString(SUBLOCALITY)) {
						addString(LEVEL2);
					}
				}
		}
		// Separators are always appended, so when only the country "US" is known the result is
		// "\n, US ".
		sb.append("\n");
		addString(LEVEL1);
		sb.append(", ");
		addString(COUNTRY);
		sb.append(" ");
		addString(POSTAL);

		return sb.toString();
	}

	/**
	 * Adds a string to the stringbuilder. 
	 * @param key to use to get the string.
	 * @return if anything was added.
	 */
	private boolean addString(String key) {
		if (addressMap.containsKey(key)) {
			sb.append(addressMap.get(key));
			return true;
		}
		return false;
	}
}
