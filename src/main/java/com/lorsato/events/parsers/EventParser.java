/*
 * Fills an Event from JSON by updating the instance EventHandler caches for the "eventId", instead
 * of building a new one. Scalar fields are read with the event's current value passed as the
 * fallback; then venue, location, status, sort score, links, creator, interests and analytics
 * follow, and a chain of helpers fills attendees, counts, images, deals, ticket sellers and share
 * messages. Most helpers catch their own exceptions and log them, so a bad optional section does
 * not stop the rest. Because the object is reused, attendees, counts and sellers are rebuilt on
 * each parse, while images and share-message keys accumulate.
 */
package com.lorsato.events.parsers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorsato.events.api.API;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Deal;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.ImageInfo;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.Location;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;
import com.lorsato.events.model.TicketSeller;
import com.lorsato.events.model.Venue;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser extends Parser<Event> {

   private static final String TAG = EventParser.class.getSimpleName();

   @Override
	public Event parse(JSONObject jsResponse) throws JSONException {
	   // Defaults to a partial parse.
	   return parse(jsResponse, false);
	}

	public Event parse(JSONObject jsEvent, boolean isFull) throws JSONException {

		// Get the event from EventHandler's cache
		String eventId = jsEvent.getString("eventId");
		// The cached object is changed in place, so every holder of this Event sees the new
		// values. A missing "eventId" throws before anything is changed.
		Event event = EventHandler.getInstance().getEventFromCache(eventId);

		// Parse the minimal event properties
		event.name = getString(jsEvent, "name", event.name);
		// Each getString call passes the field's current value as its fallback argument.
		event.description = getString(jsEvent, "description", event.description);
		event.picture = getString(jsEvent, "picture", event.picture);
		event.coverSrc = getString(jsEvent, "coverSrc", event.coverSrc);

		event.startTimeStr = getString(jsEvent, "startTime", event.startTimeStr);
		// startTime is recomputed on every parse from startTimeStr, which may be the previous
		// string. endTime is only recomputed when endTimeStr passes Utils.safeNullCheck; otherwise
		// it keeps its old value.
		event.startTime = parseISO8601ToLong(event.startTimeStr);
		event.endTimeStr = getString(jsEvent, "endTime", event.endTimeStr);
		event.privacy = getString(jsEvent, "privacy", event.privacy);
		if (Utils.safeNullCheck(event.endTimeStr)) {
			event.endTime = parseISO8601ToLong(event.endTimeStr);
		}
		
      // A later partial parse sets the state back to PARTIAL even if the event was FULL before.
      event.dataState = isFull ? Event.DataState.FULL : Event.DataState.PARTIAL;

		// Venue
		if(event.venue == null) {
		   event.venue = new Venue();
		}
		event.venue.name = getString(jsEvent, "location", event.venue.name);
		event.venue.id = getString(jsEvent, "locationId", event.venue.id);
		Double distance = null;
		// distance is only read when "distance" passes the check, and is only assigned when
		// non-null, so an earlier distance survives.
		if (Utils.safeNullCheck(getString(jsEvent, "distance", null))) {
			distance = getDouble(jsEvent, "distance", null);
		}
		if(distance != null) {
		   event.venue.distance = distance;
		}

		// Location 
		Location location = new Location();
		// The venue location is only replaced when both coordinates are present; otherwise the
		// previous location stays.
		location.latitude = getDouble(jsEvent, "lat");
		location.longitude = getDouble(jsEvent, "lng");
		if (location.latitude != null && location.longitude != null) {
		   event.venue.location = location;
		}
		
		try {
		   // A missing or non-integer "userStatus" gives NO_STATUS. parseAttendees may overwrite
		   // this later with the status of the user's own attendee entry.
		   event.userAttendanceStatus = Attendance.toAttendance(jsEvent.getInt("userStatus"));
		} catch (JSONException e) {
		   event.userAttendanceStatus = Attendance.NO_STATUS;
		}

		// Sort score
		if(jsEvent.has("sortScore") && Utils.safeNullCheck(jsEvent.getString("sortScore"))) {
         // BigDecimal accepts decimal and exponent forms before longValue truncates them. For
         // example, "12.7" gives 12 and "1E3" gives 1000. The default of 10 only applies when no
         // score was ever set.
         event.sortScore = new BigDecimal(jsEvent.getString("sortScore")).longValue();
      } else if(event.sortScore == null) {
		   event.sortScore = 10L;
		}

		// Event link
		event.link = getString(jsEvent, "link", event.link);
		// The web URL is rebuilt from eventId on every parse, whatever the JSON holds.
		event.eventURL = API.WEB_BASE.getUrl("/events/" + eventId);
		
	   // A creator that fails to parse yields null, which keeps the previously stored creator.
	   Person creator = parseCreator(jsEvent);
      if(creator != null) {
         event.creator = creator;
      }

      event.userInterestStatus = parseInterests(jsEvent);
      
      // Event analytics
      parseAnalytics(event, jsEvent);

		// parseStatusMap runs first because parseAttendees needs its map to assign each attendee's
		// status.
		parseAttendees(event, jsEvent, parseStatusMap(jsEvent));
		parseAttendanceCount(event, jsEvent);
		parseImages(event, jsEvent);
		parseDeals(event, jsEvent);
		parseDuplicateInfo(event, jsEvent);
		parseShareMessages(event, jsEvent);
		
		return event;
	}
	
	/**
	 * When "analytics" is absent, grade and the counts are left untouched. A JSONException partway
	 * through leaves only the fields set before it.
	 */
	private static void parseAnalytics(Event event, JSONObject jsEvent){
	

			if (jsEvent.has("analytics")) {
				try {
					JSONObject analytics = jsEvent.getJSONObject("analytics");
					// Without an "analysis" object the grade falls back to "C". Indexes 0, 1 and 2
					// of event.analytics hold the invite_sent, invite_open and view totals.
					event.grade = analytics.has("analysis") ? analytics.getJSONObject("analysis").getString("overall") : "C";
						if (analytics.has("counts")){
							JSONObject counts = analytics.getJSONObject("counts");
							
							// Any counter key that is missing counts as 0.
							event.analytics[0] = counts.has("invite_sent") ? counts.getJSONObject("invite_sent").getInt("total") : 0;
							event.analytics[1] = counts.has("invite_open") ? counts.getJSONObject("invite_open").getInt("total") : 0;
							event.analytics[2] = counts.has("view") ? counts.getJSONObject("view").getInt("total") : 0;
							
							
							
						}else{ event.analytics[0] = 0;
							   event.analytics[1] = 0;
							   event.analytics[2] = 0;
							  
						}
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	}

	/**
	 * Returns null when no creator object is found, or when its name or userId is missing.
	 */
	private Person parseCreator(JSONObject jsEvent) {

		try {
			JSONObject jsCreator = getJSONObject(jsEvent, "creator");

			if (jsCreator == null) {
				return null;
			}

			Person p = new Person();
			p.name = jsCreator.getString("name");
			p.userId = jsCreator.getString("userId");
			return p;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If the creator didn't parse correctly, then return null;
		return null;
	}
	
	/**
	 * Picks the largest value in "userInterests". For example, [1, 3, 2] gives 3, and an absent or
	 * empty array gives 0. An error partway keeps the largest value found so far.
	 */
	private static Interest parseInterests(JSONObject jsEvent) {
	   int interest = 0;
	   try {
   	   if(jsEvent.has("userInterests")) {
   	      JSONArray jsUserInterests = jsEvent.getJSONArray("userInterests");
   	      for(int i=0; i < jsUserInterests.length(); i++) {
   	         int current = jsUserInterests.getInt(i);
   	         if(current > interest) {
   	            interest = current;
   	         }
   	      }
   	   }
	   } catch(JSONException e) {
	      Log.e(TAG, "Unable to parse user interest", e);
	   }
	   return Interest.toInterest(interest);
	}

	/**
	 * Builds a map from userId to status. A missing "statusMap" gives an empty map, a malformed
	 * entry is skipped on its own, and a repeated userId keeps the last status.
	 */
	private static Map<String, Attendance> parseStatusMap(JSONObject jsevent) throws JSONException {

		Map<String, Attendance> statusMap = new HashMap<String, Attendance>();
		try {
			JSONArray jsStatusMap = jsevent.getJSONArray("statusMap");
			for (int i = 0; i < jsStatusMap.length(); i++) {
				try {
					JSONObject jsStatus = jsStatusMap.getJSONObject(i);
					statusMap.put(jsStatus.getString("userId"), Attendance.toAttendance(jsStatus.getInt("status")));
				} catch (Exception e) {
					Log.e(TAG, "Error parsing status for " + jsevent.toString(), e);
				}
			}
		} catch (JSONException e) {}
		return statusMap;
	}

	/**
	 * Every per-status list and id collection is reset here, so attendees are rebuilt on each
	 * parse rather than appended to the cached event.
	 */
	private void parseAttendees(Event event, JSONObject jsevent, Map<String, Attendance> statusMap) throws JSONException {

		// Add all possible attendance types
		for (Attendance status : Attendance.values()) {

			// Add lists for friend attending and generic attending options
			event.friendAttendees.put(status, new ArrayList<Attendee>());
			event.otherAttendees.put(status, new ArrayList<Attendee>());
		}

		// Initialize friend attendees id list
		event.friendAttendeeIDs = new ArrayList<String>();

		// This will be a list of friends and followers
		event.friends = new ArrayList<Attendee>();

		// Ensure attendees are null if they exist here
		event.attendeesList = null;
		event.attendeesIds = new HashSet<String>();

		try {
			JSONArray jsAttendees = jsevent.getJSONArray("attendees");

			for (int i = 0; i < jsAttendees.length(); i++) {
				// The try block wraps the whole loop, so one malformed attendee stops parsing and
				// keeps only the attendees read before it.
				Attendee attendee = parseAttendee(jsAttendees.getJSONObject(i));
				// The status from statusMap replaces any status read from the attendee itself. One
				// not in the map keeps its own status, or NO_STATUS without one.
				attendee.status = statusMap.containsKey(attendee.userId) ? statusMap.get(attendee.userId)
						: attendee.status != null ? attendee.status : Attendance.NO_STATUS;

				event.attendeesIds.add(attendee.userId);

				// The checks run in order and the first match wins. A self entry also replaces
				// userAttendanceStatus, overriding the value read from "userStatus".
				if (Relation.isFriendOrFollower(attendee)) {
					event.friendAttendees.get(attendee.status).add(attendee);
					event.friends.add(attendee);
					event.friendAttendeeIDs.add(attendee.userId);
				} else if (Relation.isSelf(attendee.userId)) {

					//Add self to attendence list
					event.self = attendee;
					event.userAttendanceStatus = attendee.status;
				} else {

					// Add to other attendees list
					event.otherAttendees.get(attendee.status).add(attendee);
				}
			}
		} catch (Exception e) {
			//Don't get weirded out if this happens, probably no attendees
			Log.e(TAG, "Error parsing attendees for " + jsevent.toString(), e);
			Log.e(TAG, "Error parsing attendees", e);
		}
	}

	/**
	 * The count for each Attendance is looked up under the string form of att.getStatus(), and a
	 * missing count is stored as 0. The map is only cleared when "attendanceCount" is present;
	 * otherwise the old counts stay.
	 */
	private void parseAttendanceCount(Event event, JSONObject jsevent) {
		
		try {
			if (jsevent.has("attendanceCount")) {
				JSONObject jsAttendancetMap = jsevent.getJSONObject("attendanceCount");
				StringBuilder buff = new StringBuilder();
				event.attendanceCountMap.clear();
				for (Attendance att : Attendance.values()) {
					buff.append("").append(att.getStatus());
					Integer count = getInt(jsAttendancetMap, buff.toString());
					buff.delete(0, buff.length());
					event.attendanceCountMap.put(att, count == null ? 0 : count);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unable to parse attendance counts", e);
		}
		

	}
	
	/**
	 * Images accumulate across parses. A new one is skipped when event.images.contains reports a
	 * match.
	 */
	private void parseImages(Event event, JSONObject jsEvent) {
	   try {
   	   if(jsEvent.has("images")) {
   	      JSONArray jsImages = jsEvent.getJSONArray("images");
   	      int len = jsImages.length();
   	      for(int i = 0; i < len; i++) {
   	         JSONObject jsImage = jsImages.getJSONObject(i);
   	         ImageInfo image = new ImageInfo();
   	         image.created_time = getString(jsImage, "created_time");
   	         image.username = getString(jsImage, "username");
   	         image.url = getString(jsImage, "url");
   	         if(!event.images.contains(image)) {
   	            event.images.add(image);
   	         }
   	      }
   	   }
	   } catch(JSONException e) {
	      Log.e(TAG, "Unable to parse images", e);
	   }
	}
	
	/**
	 * event.deals is only replaced when at least one offer parsed, so an empty or missing "offers"
	 * keeps the previous deals. If an offer fails partway, the offers read before it are kept
	 * unsorted.
	 */
	private static void parseDeals(Event event, JSONObject jsEvent){
		
		ArrayList<Deal> deals = new ArrayList<Deal>();
		
		try{
			JSONArray offers = jsEvent.getJSONArray("offers");
			for(int a = 0; a < offers.length(); a++){				
				deals.add(new Deal(offers.getJSONObject(a)));
			}
			Collections.sort(deals);
		}catch(JSONException e){
			Log.i(TAG, "Parsing Deals Failed");
			e.printStackTrace();
		}
		if(deals.size()>0){event.deals = deals;}
	}
	
	private void parseDuplicateInfo(Event event, JSONObject jsEvent){
		// isNull is true both for a missing key and for a JSON null, and in either case the
		// existing sellers are kept. Entries whose link fails Utils.safeNullCheck are skipped.
		if(!jsEvent.isNull("duplicateInfo")){
			try {
			   event.ticketSellers.clear();
				JSONArray jsTicketSellers = jsEvent.getJSONArray("duplicateInfo");
				for(int i=0; i < jsTicketSellers.length(); i++){
					JSONObject jsTicketSeller = jsTicketSellers.getJSONObject(i);
					String name = getString(jsTicketSeller, "text");
					String link = getString(jsTicketSeller, "link");
					if(Utils.safeNullCheck(link)){
						event.ticketSellers.add(new TicketSeller(name, link));
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Unable to parse ticket sellers in duplicateInfo", e);
            Crashlytics.logException(e);
			}
		}
	}
	

	private void parseShareMessages(Event event, JSONObject jsEvent){
		// Share messages are added or overwritten per app key, but keys from earlier parses are
		// never removed.
		if(!jsEvent.isNull("shareContents")){
			try {
				JSONObject contents = jsEvent.getJSONObject("shareContents");
				JSONArray names = contents.names();
				// names() is null for an empty object
				if(names != null){
					for(int i=0; i < names.length(); i++){
						String app = names.getString(i);	
						if(contents.has(app)){
							event.shareMessages.put(app, contents.getString(app));
						}
					}
				}
			} catch (JSONException e) {
				Log.i(TAG, "Error while parsing share content messages");
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * userId, name, relation.status and membership are required; missing any of them throws. A
	 * missing "status" leaves status null, which parseAttendees then resolves.
	 */
	private Attendee parseAttendee(JSONObject jsAttee) throws JSONException {
		Attendee a = new Attendee();
		a.userId = jsAttee.getString("userId");
		a.name = jsAttee.getString("name");
		a.relationMask  = jsAttee.getJSONObject("relation").getInt("status");
		a.membership = jsAttee.getInt("membership");
		if (jsAttee.has("status")) {
			a.status = Attendance.toAttendance(jsAttee.getInt("status"));
		}
		return a;
	}


}
