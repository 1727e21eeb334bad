/*
 * Models a user profile as public fields covering identity, account state, Instagram handle,
 * picture, timezone and social lists, and converts it to and from JSON using matching key names.
 * fromJSON fills only the fields taken by the thirteen-argument constructor, so name, birthday,
 * location and the lists stay unset after parsing. toJSON writes location but not name, birthday
 * or locale. getAge reads birthday in month/day/year form. equals and hashCode look only at the
 * inherited name field, so two users with different userId values but the same name compare equal.
 */
package com.lorsato.events.model;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Person {

	// User specific fields
	public String firstName;
	public String lastName;
	public UserLocation location;
	public String email;
	
	public String statsId;
	public boolean isNewUser;
	/**
	 * Boxed so toString can skip it when null, but fromJSON always sets it from optLong, which
	 * yields 0 for a missing key.
	 */
	public Long accessExpires;
	public String gender;
	public Long joinedAt;
	public String igId;
	public String igUsername;
	public String picture;
	/**
	 * Boxed for the same reason; optInt in fromJSON turns a missing "timezone" into 0, not null.
	 */
	public Integer timezone;
	/**
	 * Primitive, so it defaults to 0; toJSON writes it, but toString never prints it.
	 */
	public int relation;

	public User(){
		
	}
	
	/**
	 * Used by fromJSON; name, birthday and location are left null here.
	 */
	public User(String userId, String firstName, String lastName, String statsId,
			boolean isNewUser, Long exp, String gender, Long joinedAt,
			String igId, String igUsername, String picture,
			Integer timezone, int relation) {
		super();
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.statsId = statsId;
		this.isNewUser = isNewUser;
		this.accessExpires = exp;
		this.gender = gender;
		this.joinedAt = joinedAt;
		this.igId = igId;
		this.igUsername = igUsername;
		this.picture = picture;
		this.timezone = timezone;
		this.relation = relation;
	}

	/**
	 * Sets the inherited name and the birthday string that getAge parses; every account field
	 * keeps its default (isNewUser false, relation 0, the boxed fields null).
	 */
	public User(String id, String name, String firstName, String lastName,
			String birthday, UserLocation userLoc) {
		this.userId = id;
		this.name = name;
		this.firstName = firstName;
		this.lastName = lastName;
		this.birthday = birthday;
		this.location = userLoc;
	}

	/**
	 * The opt getters return defaults for absent keys ("" for strings, false, 0), so "{}" gives a
	 * User with userId "" and joinedAt 0 rather than nulls. Only text that is not a JSON object
	 * throws, and then the stack trace is printed and null is returned.
	 */
	public static User fromJSON(String userJSONString) {
		User output = null;
		try {
			JSONObject userJSON = new JSONObject(userJSONString);
			
			output = new User(
					userJSON.optString("userId"), 
					userJSON.optString("firstName"), 
					userJSON.optString("lastName"), 
					userJSON.optString("statsId"), 
					userJSON.optBoolean("isNewUser"), 
					userJSON.optLong("accessExpires"), 
					userJSON.optString("gender"), 
					userJSON.optLong("joinedAt"), 
					userJSON.optString("igId"), 
					userJSON.optString("igUsername"), 
					userJSON.optString("picture"),
					userJSON.optInt("timezone"),
					userJSON.optInt("relation"));
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		return output;
	}
	
	/**
	 * Counts whole years from birthday to now, so a birthday one day short of 30 years ago gives
	 * 29. A null birthday, text not in MM/dd/yyyy form, or any other parse failure falls into the
	 * empty catch and yields 0.
	 */
	public int getAge(){
		int output = 0;
		try {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
			DateTime start = DateTime.parse(this.birthday, formatter);
			DateTime end = DateTime.now();
			Years years = Years.yearsBetween(start, end);
			output = years.getYears();
		} catch (Exception e) {
		}
		return output;
	}

	@Override
	public JSONObject toJSON() {
		// org.json's put with a null value removes the key, so every null field here is simply
		// absent from the output.
		JSONObject output = new JSONObject();

		try {
			output.put("userId", this.userId);
			output.put("firstName", this.firstName);
			output.put("lastName", this.lastName);
			output.put("location", this.location);
			
			output.put("statsId", this.statsId);
			output.put("isNewUser", this.isNewUser);
			output.put("accessExpires", this.accessExpires);
			output.put("gender", this.gender);
			output.put("joinedAt", this.joinedAt);
			output.put("igId", this.igId);
			output.put("igUsername", this.igUsername);
			output.put("picture", this.picture);
			output.put("timezone", this.timezone);
			output.put("relation", this.relation);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * The same object is equal without further checks. A subclass instance with the same name is
	 * not equal because of the getClass test, and two users whose names are both null are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean output = true;
		User other = obj instanceof User ? (User) obj : null;
		if (this != obj)

			if (other == null)
				output = false;
			else if (this.getClass() != other.getClass())
				output = false;
			else if (this.name == null) {
				if (other.name != null)
					output = false;
			} else if (!this.name.equals(other.name))
				output = false;

		return output;
	}

	/**
	 * Uses only name to stay consistent with equals; a null name hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		return result;
	}

	/**
	 * userId is appended with no label or separator, the last field has no trailing comma, and
	 * relation and isNewUser are handled differently from the rest. For example, userId "42" with
	 * only firstName "Ann" set prints "User [42firstName=Ann, isNewUser=false, ]".
	 */
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append("User [");
		if (userId != null)
			output.append(userId);
		if (this.firstName != null)
			output.append("firstName=").append(this.firstName).append(", ");
		if (this.lastName != null)
			output.append("lastName=").append(this.lastName).append(", ");
		if (this.location != null)
			output.append("location=").append(this.location).append(", ");
		if (this.statsId != null)
			output.append("statsId=").append(this.statsId).append(", ");
		output.append("isNewUser=").append(this.isNewUser).append(", ");
		if (this.accessExpires != null)
			output.append("accessExpires=").append(this.accessExpires).append(", ");
		if (this.gender != null)
			output.append("gender=").append(this.gender).append(", ");
		if (this.joinedAt != null)
			output.append("joinedAt=").append(this.joinedAt).append(", ");
		if (this.igId != null)
			output.append("igId=").append(this.igId).append(", ");
		if (this.igUsername != null)
			output.append("igUsername=").append(this.igUsername).append(", ");
		if (this.picture != null)
			output.append("picture=").append(this.picture).append(", ");
		if (this.timezone != null)
			output.append("timezone=").append(this.timezone);
		output.append("]");
		return output.toString();
	}

	/**
	 * None of these trailing fields are read by fromJSON or written by toJSON; events is the list
	 * EventHandler takes from a fetched user for the INTERESTED_EVENTS filter.
	 */
	public List<Friend> followers;
	public List<Friend> following;
	public List<Friend> friends;
	public String locale;
	/**
	 * Expected as MM/dd/yyyy text, the pattern getAge parses.
	 */
	public String birthday;
	public List<Event> events;
}
