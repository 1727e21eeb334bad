/*
 * Wraps a deal offer parsed from JSON, copying each known key into a public field while the object
 * is built. A missing or unreadable string key becomes the text not available, and a missing or
 * unreadable number key becomes 0, so an absent key yields one of these values rather than null.
 */
package com.lorsato.events.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Deal implements Comparable<Deal> {

    /**
     * The source JSON is kept so the two helper methods can read from it during construction.
     */
    private JSONObject jsonObject;
    public String offerId, name, title, url, price, value, long_title;
    public String image, image_big, merchant_name, end_date, geoLocation;
    public long sortScore, offerScore, expires;

    public Deal(JSONObject json) {
        super();
        this.jsonObject = json;
        this.offerId = getStringFromJSON("offerId");
        this.name = getStringFromJSON("name");
        this.title = getStringFromJSON("title");
        this.long_title = getStringFromJSON("long_title");
        this.url = getStringFromJSON("url");
        this.price = getStringFromJSON("price");
        this.value = getStringFromJSON("value");
        this.image = getStringFromJSON("image");
        this.image_big = getStringFromJSON("image_big");
        this.merchant_name = getStringFromJSON("merchant_name");
        this.end_date = getStringFromJSON("end_date");
        this.geoLocation = getStringFromJSON("geoLocation");
        this.sortScore = getLongFromJSON("sortScore");
        this.offerScore = getLongFromJSON("offerScore");
        this.expires = getLongFromJSON("expires");
    }

    private String getStringFromJSON(String param) {
        try {
            if (jsonObject.has(param))
                return jsonObject.getString(param);
            else
                return "not available";
        } catch (JSONException e) {
            e.printStackTrace();
            return "not available";
        }
    }

    /**
     * Reads the value through getLong. A value that getLong cannot convert falls back to 0 after
     * its stack trace is printed.
     */
    private Long getLongFromJSON(String param) {
        Long longToReturn;
        try {
            if (jsonObject.has(param))
                longToReturn = jsonObject.getLong(param);
            else
                longToReturn = 0L;
        } catch (JSONException e) {
            e.printStackTrace();
            longToReturn = 0L;
        }
        return longToReturn;
    }

    @Override
    public int compareTo(Deal deal) {
        if (deal.sortScore > this.sortScore) {
            return -1;
        } else {
            return deal.sortScore == this.sortScore ? 0 : 1;
        }
    }
}
