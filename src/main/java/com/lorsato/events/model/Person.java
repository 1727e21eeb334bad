/*
 * Models a user by id and name with a few flags, a location and a group, and turns collections of
 * people into JSON arrays. listToJSON emits an object per person with userId and name, while
 * listToSimpleJSON emits bare ids. Equality and hashing both use userId and name together, while
 * natural ordering uses the name only.
 */
package com.lorsato.events.model;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person implements Comparable<Person> {

    public String userId;
    public String name;
    public long timeStamp;
    public UserLocation location;
    public boolean suggested;
    public boolean lorsatoMember;
    public boolean closeToEvent;
    public int group;

    /**
     * Sets the flags and group explicitly; the other two constructors leave them at Java defaults
     * of false and 0.
     */
    public Person() {
        suggested = false;
        lorsatoMember = false;
        closeToEvent = false;
        group = 0;
    }

    public Person(String userId) {
        this.userId = userId;
    }

    public Person(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public static JSONArray listToJSON(Collection<Person> people){
        JSONArray array = new JSONArray();

        // A null collection gives an empty array.
        if(people != null) {
            for (Person person : people) {
                array.put(person.toJSON());
            }
        }

        return array;
    }

    public static JSONArray listToSimpleJSON(Collection<Person> people) {
    	JSONArray array = new JSONArray();

    	if (people != null) {
    		for (Person person : people) {
    			array.put( person.toSimpleJSON() );
    		}
    	}

    	return array;
    }

    public JSONObject toJSON(){

        JSONObject obj = new JSONObject();

        try {
            obj.put("userId",userId);
            obj.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
            // On JSONException the method returns null instead of a partial object.
            obj = null;
        }

        return obj;
    }

    /**
     * The simple form is the id itself, not an object.
     */
    public Object toSimpleJSON() {
    	return userId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Person))
            return false;
        Person other = (Person) obj;
        // Both userId and name must match, with null matching only null; hashCode combines the
        // same two fields.
        if (userId == null) {
            if (other.userId != null)
                return false;
        } else if (!userId.equals(other.userId))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Person [");
        if (userId != null) {
            builder.append("userId=").append(userId).append(", ");
        }
        if (name != null) {
            builder.append("name=").append(name);
        }
        builder.append("]");
        return builder.toString();
    }

    public int compareTo(Person user) {
        // Alphabetical by name using String's case-sensitive comparison.
        return name.compareTo( user.name );
    }
}
