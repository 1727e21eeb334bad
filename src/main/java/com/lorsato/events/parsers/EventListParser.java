/*
 * Turns an API response into a sorted list of events. When needSections is set, parse first reads
 * the "sections" array into a map keyed by section id, then parses the "events" array entry by
 * entry through a new EventParser. Entries that fail are logged and dropped, and the survivors are
 * ordered with Event.EventComparator. A response without "events" yields an empty list.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.lorsato.events.model.Event;
import com.lorsato.events.model.Section;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListParser extends Parser<List<Event>> {
	
	private static final String TAG = EventListParser.class.getSimpleName();

	/**
	 * Defaults to true. While it is true, a response without "sections" makes getJSONArray throw,
	 * and parse propagates that to the caller.
	 */
	private boolean needSections = true;

	/**
	 * Sets whether the parser needs the sections.
	 * Sections are a list of different groups of events.
	 * @param need whether the "sections" array is parsed
	 */
	public void setNeedSections(boolean need) {
		needSections = need;
	}

	@Override
	public List<Event> parse(JSONObject response) throws JSONException {

		Map<String, Section> sectionsMap;
		if (needSections) {
			JSONArray jsSections = response.getJSONArray("sections");
			sectionsMap = parseSections(jsSections);
		} else {
			sectionsMap = new HashMap<String, Section>();
		}

		List<Event> events;
		if (!response.has("events")) {
			events = new ArrayList<Event>();
		} else {
			JSONArray jsEvents = response.getJSONArray("events");
			events = parseEvents(jsEvents, sectionsMap);	
		}
		return events;
	}

	private Map<String, Section> parseSections(JSONArray jsSections) throws JSONException {
		Map<String, Section> sections = new HashMap<String, Section>();
		int numSections = jsSections.length();
		for (int i = 0; i < numSections; i++) {
			JSONObject jsSect = jsSections.getJSONObject(i);
			// Each section has its own try block, so a malformed section is logged and skipped
			// without losing the others. A repeated id overwrites the earlier section.
			try {
				Section sect = new Section();
				sect.id = jsSect.getString("id");

				sect.sortScore = getLong(jsSect, "sortScore", 0l);

				sections.put(sect.id, sect);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing section for " + jsSect.toString());
	         Log.e(TAG, "Error:", e);
			}
		}
		return sections;
	}

	protected List<Event> parseEvents(JSONArray jsEvents, Map<String ,Section> sections) throws JSONException {
		int numEvents = jsEvents.length();
		// Extra capacity of one over the array length; dropped events simply leave the list
		// shorter.
		List<Event> events = new ArrayList<Event>(numEvents+1);
      Log.i(TAG, "Found [" + numEvents + "] events");
		for (int i = 0; i < numEvents; i++) {
			JSONObject jsEvent = jsEvents.getJSONObject(i);
			// A failing event is logged and left out, so the returned list can be shorter than the
			// JSON array.
			try {
				Event event = parseEvent(jsEvent);
				events.add(event);
			} catch (Exception e) {
				Log.e(TAG, "Error parsing event for " + jsEvent.toString());
	         Log.e(TAG, "Error:", e);
			}
		}
		Collections.sort(events, new Event.EventComparator());
		return events;
	}

	private Event parseEvent(JSONObject jsEvent) throws JSONException, MalformedURLException {
		// parse(jsEvent) goes through the single-argument overload, which passes isFull false, so
		// every event from a list is marked PARTIAL.
		return new EventParser().parse(jsEvent);
	}

}
