/*
 * Ten named modes for restricting an event list; no behavior attached.
 */
package com.lorsato.events.model;

public enum Filter {
    NONE,
    SEARCH,
    INTERESTED_EVENTS,
    USER,
    POPULAR,
    FRIENDS_EVENTS,
    FRIENDS_EVENTS_TODAY,
    INTEREST,
    CONCERTS,
    SPORTS
}
