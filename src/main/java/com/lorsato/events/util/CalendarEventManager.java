/*
 * Inserts an event into a device calendar through the calendar content provider and removes it
 * again later. The new row id is saved in Preferences under the event id, and removeFromCalendar
 * reads it back to build the delete URI. getCalendarId chooses the target calendar and caches its
 * id under "default_calendar".
 */
package com.lorsato.events.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorsato.events.helper.Preferences;
import com.lorsato.events.model.Event;

import java.util.TimeZone;

public class CalendarEventManager {

    /**
     * The event's venue must be non-null, and the app needs calendar write permission. The end
     * time defaults as in AppChooser, and the timezone is the device default.
     */
    public static void autoAddToCalendar(Context context, Preferences prefs, Event event){
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Events.DTSTART, event.startTime);
        // Missing end time defaults to start plus one hour.
        values.put(Events.DTEND, event.endTime == null ? event.startTime+DateUtils.HOUR_IN_MILLIS : event.endTime);
        values.put(Events.TITLE, event.name);
        values.put(Events.DESCRIPTION, event.description);
        values.put(Events.CALENDAR_ID, getCalendarId(context, prefs));
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(Events.EVENT_LOCATION, event.venue.name);
        Uri uri = cr.insert(Events.CONTENT_URI, values);

        // The calendar row id is parsed from the last path segment of the URI that the insert
        // returns.
        prefs.saveCalendarEvent(event.eventId, Long.parseLong(uri.getLastPathSegment()));
    }

    /**
     * A cached id other than -1 is used directly. Otherwise every calendar is scanned, and the
     * last one whose account name contains "my calendar", ignoring case, wins.
     */
    private static long getCalendarId(Context context, Preferences prefs){
        long id;
        long defaultCalId = prefs.getLong("default_calendar");
        if(defaultCalId != -1 ){
            id = defaultCalId;
        }else {
            id = -1;
        }
        if(id == -1) {
            String[] projection = new String[]{
                    Calendars._ID,
                    Calendars.ACCOUNT_NAME,
            };
            ContentResolver cr = context.getContentResolver();
            Uri uri = Calendars.CONTENT_URI;
            Cursor cur = cr.query(uri, projection, null,
                    null, null);
            while (cur.moveToNext()) {
                if(cur.getString(1).toLowerCase().contains("my calendar")){
                    id = cur.getLong(0);
                }
                Log.i("Default Calendar", id + " " + cur.getString(1));
            }
            // When no calendar matches, -1 is stored, so the next call scans again; this call
            // falls back to calendar id 1.
            prefs.setLong("default_calendar", id);
            id = (id == -1) ? 1 : id;
        }
        return id;
    }

    /**
     * Does nothing when no row id is stored for the event, which the stored value signals with -1.
     * Otherwise the mapping is removed before the calendar row is deleted.
     */
    public static void removeFromCalendar(Context context, Preferences prefs, Event event){
        long calEventId = prefs.getCalendarEvent(event.eventId);
        if(calEventId != -1){
            prefs.deleteKey(event.eventId);
            Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, calEventId);
            ContentResolver cr = context.getContentResolver();
            cr.delete(deleteUri, null, null);
        }
    }
}
