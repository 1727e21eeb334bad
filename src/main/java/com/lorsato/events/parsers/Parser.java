/*
 * Base for the JSON parsers: subclasses implement parse and read fields through the lenient
 * getters here, which swallow JSONException and return a default instead. Each getter's
 * two-argument form delegates to the three-argument one with a null default.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.lorsato.events.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Parser<T> {

	private static final String TAG = Parser.class.getSimpleName();

    /**
     * Parse to URL catching the possible MalformedURLException
     */
    protected URL parseOrNullURL(String url) {
    	URL parsedUrl = null;
    	try {
    		// A malformed URL is logged and becomes null, so callers get null for both absent and
    		// bad input.
    		parsedUrl = parseURL(url);
    	} catch (MalformedURLException ex) {
    		Log.e(TAG, "Unable to parse [" + url + "]", ex);
    	}
    	return parsedUrl;
    }
    /**
     * Parse to URL
     */
    protected URL parseURL(String url) throws MalformedURLException {
    	// Both Java null and the literal text "null", in any case, mean no URL; anything else goes
    	// to the URL constructor.
    	return (url != null && !"null".equalsIgnoreCase(url)) ? new URL(url) : null;
    }

    protected long parseISO8601ToLong(String dateTimeStr){
		long millis = 0;
		// Returns 0 unless Utils.safeNullCheck accepts the text; otherwise the Joda ISO-8601
		// parser gives epoch milliseconds, throwing IllegalArgumentException on text it cannot
		// read.
		if (Utils.safeNullCheck(dateTimeStr)) {
			DateTimeFormatter jfmt = ISODateTimeFormat.dateTimeParser();
			DateTime dt = jfmt.parseDateTime(dateTimeStr);
			millis = dt.getMillis();
		}

		return millis;
	}

    protected String getString(JSONObject json, String name) {
    	return getString(json, name, null);
    }
    protected String getString(JSONObject json, String name, String def) {
    	
    	String value = null;
    	// A null or empty key returns null, ignoring def.
    	if (name != null && !"".equals(name)) {
        	value = def;
    		try {
        		String val = json.getString(name);
        		// The text "null" counts as absent, so {"email":"null"} yields def.
        		if (val != null && !"null".equalsIgnoreCase(val)) {
        			value = val;
        		}
    		} catch (JSONException e) {
    		}
    	}
    	return value;
    	
    }
    
    protected Double getDouble(JSONObject json, String name) {
    	return getDouble(json, name, null);
    }
    protected Double getDouble(JSONObject json, String name, Double def) {
    	
    	Double value = null;
    	if (name != null && !"".equals(name)) {
        	value = def;
    		try {
    			// A missing or non-numeric value leaves def in place.
    			value = json.getDouble(name);
    		} catch (JSONException e) {
    		}
    	}

    	return value;
    	
    }

    protected Integer getInt(JSONObject json, String name) {
    	return getInt(json, name, null);
    }
    protected Integer getInt(JSONObject json, String name, Integer def) {
    	
    	Integer value = null;
    	if (name != null && !"".equals(name)) {
        	value = def;
    		try {
    			// The boxed result of getInt is never null, so any readable value replaces def; a
    			// missing key keeps def.
    			Integer val = json.getInt(name);
        		if (val != null) {
        			value = val;
        		}
    		} catch (JSONException e) {
    		}
    	}

    	return value;
    	
    }

    protected Long getLong(JSONObject json, String name) {
    	return getLong(json, name, null);
    }
    protected Long getLong(JSONObject json, String name, Long def) {
    	
    	Long value = null;
    	if (name != null && !"".equals(name)) {
        	value = def;
    		try {
    			Long val = json.getLong(name);
        		if (val != null) {
        			value = val;
        		}
    		} catch (JSONException e) {
    		}
    	}

    	return value;
    	
    }

    protected Boolean getBoolean(JSONObject json, String name) {
    	return getBoolean(json, name, null);
    }
    protected Boolean getBoolean(JSONObject json, String name, Boolean def) {
    	
    	// Unlike the other getters, an empty key yields false rather than null.
    	Boolean value = false;
    	if (name != null && !"".equals(name)) {
        	value = def;
    		try {
    			Boolean val = json.getBoolean(name);
        		if (val != null) {
        			value = val;
        		}
    		} catch (JSONException e) {
    			value = false;
    		}
    	}

    	return value;
    	
    }

    protected JSONObject getJSONObject(JSONObject json, String name){
		JSONObject value = null;
		// Returns null when the key is absent or its value is not an object; the latter also
		// prints a stack trace.
		if (json.has(name)) {
			try {
				value = json.getJSONObject(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public abstract T parse(JSONObject response) throws JSONException;

}
