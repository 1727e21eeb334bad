/*
 * Enumerates fifteen distinct broadcast message kinds as constants, so that a message can be
 * identified by a fixed value.
 */
package com.lorsato.events.util;

public enum BroadcastMessage {

    HT_LOGIN,
    HT_LOCATION_UPDATE,
    HT_NEW_EVENTS,
    GCM_REGISTRATION,
    INTERESTS,
    HT_EVENT_UNINTERESTED,
    HT_EVENT_INTERESTED,
    HT_SPLASH_DONE,
    HT_NOTIFICATION_SAVED,
    HT_EVENTS_ERROR,
    HT_MY_EVENTS_ERROR,
    HT_EVENT_DETAIL_REQUESTED,
    SKIPPED_SOCIAL_LOGIN,
    AUTHENTICATION_FAILED,
    NOTIF_DRAWER_OPENED;
}
