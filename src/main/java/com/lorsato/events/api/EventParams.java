/*
 * String constants naming event query parameters, such as coordinates, start date and hour, day
 * span, result limits, text and category filters. Each constant's value is the field name sent to
 * the server.
 */
package com.lorsato.events.api;

public interface EventParams {
    String STAR_FILL = "starfill";
    String CATEGORY_FILTER = "categoryFilter";
    String ATTENDEE_LIMIT = "attendeeLimit";
    String FOLLOW_STATUS_LIMIT = "followStatusLimit";
    String SUGGESTED_LIMIT = "suggestedLimit";
    String DAYS = "days";
    String TIMEZONE = "timezone";
    String START_HOUR = "startHour";
    String LIMIT = "limit";
    String MINIMAL_FILL = "minimalFill";
    String ONLY_TICKETED_EVENTS = "ticketedEvents";
    String TEXT = "text";
    String LAT = "lat";
    String LNG = "lng";
    String START_DATE = "startDate";
    String FILTER = "filter";
    String BACKFILL = "backfill";
}
