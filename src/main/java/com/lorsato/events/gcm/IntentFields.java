/*
 * Key names for intent extras, push payload fields and notification JSON; CHAT_ID's key is "chat",
 * the name the push uses.
 */
package com.lorsato.events.gcm;

public interface IntentFields {

	String EVENT_ID = "eventId";
	String USER_ID = "userId";
	String INTERESTED = "interested";
	String DATA = "data";
	String POSITION = "position";
	String TYPE = "type";
	String FILTER = "filter";
	String WHEN = "when";
	String SOURCE = "source";
	String TITLE = "title";
	String ALERT = "alert";
	String CHAT_ID = "chat";
	String KIND = "kind";

}
