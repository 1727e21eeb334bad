/*
 * Keeps the app's single event store, made on first getInstance call. It holds one event list per
 * Filter, an LRU cache of events by id, the ids of events created on this device, and a params map
 * sent as the query for event searches. Setters such as setStartDate, setLocation and setFilter
 * write query values into params. updateEventsFor adjusts params for a filter, calls the API,
 * drops not-interested events and stores the result under that filter before reporting a count.
 * getEvent serves an event from the cache when it is populated enough, and otherwise fetches it
 * and caches it. Created-event ids are loaded from preferences at construction and written back
 * only by saveCreatedEventIds.
 */
package com.lorsato.events.model.handler;

import android.content.Context;
import android.location.Location;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ArrayAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.CountCallback;
import com.lorsato.events.interfaces.DataSourceProvider;
import com.lorsato.events.interfaces.EventCallback;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.location.LocationUtils;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.User;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.util.BroadcastMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The event handler stores and provides access to event data. The handler has
 * additional functionality needed for performing searches against event data.
 * 
 */
public class EventHandler implements DataSourceProvider {
    public static final String TAG = EventHandler.class.getSimpleName();

    private static EventHandler instance = null;
    /**
     * Query values keyed by name, mixing Strings, Integers and Booleans; it is passed as is to the
     * API's getEvents, so every key left here is sent with each search.
     */
    public Map<String, Object> params = new HashMap<String, Object>(10);
    private Filter currentFilter = Filter.NONE;
    private UserInterest interest;
    private LatLng currLatLng = null;
    /**
     * The constructor fills this with an empty list for every Filter value, so getEvents returns
     * null only if setEvents stored null.
     */
    private Map<Filter, List<Event>> eventListMap = new HashMap<Filter, List<Event>>();
    private LruCache<String, Event> eventCache = null;
    private String searchText;
    private List<String> myCreatedEvents;
    /**
     * Label sent to tracking after a fetch; updateEventsFor sets it and getTrackingSource reads
     * it.
     */
    private String trackingPaneType = "Home Pane";
    private Calendar startDate;

    /**
     * The lists are filled before setDynamicDefaults, and the cache is built last; that step also
     * loads the created-event ids from preferences.
     */
    private EventHandler() {
        for (Filter s : Filter.values()) {
            eventListMap.put(s, new ArrayList<Event>());
        }

        setDynamicDefaults();
        initializeCache(500);
    }

    /**
     * Starts the query at now with a one-day window, the timezone as whole hours, the last known
     * location (skipped when that is null, so lat/lng stay absent), the "nearby" filter, and the
     * three fill flags on.
     */
    public void setDynamicDefaults() {
        Calendar cal = Calendar.getInstance();
        this.setStartDate(cal);
        params.put("days", "1");
        params.put("timezone", getTimezoneOffetHours(cal));
        setLocation(LocationHandler.getLastKnownLocation()); // sets default lat/long
        params.put("filter", "nearby");
        params.put("minimalFill", true);
        params.put("backfill", true);
        params.put("starfill", true);
    }

    /**
     * Because create is overridden, get never returns null for a missing id: it makes and stores a
     * placeholder Event holding only eventId. getEvent and the INTERESTED_EVENTS path check
     * dataState against EMPTY to tell such entries apart.
     */
    private void initializeCache(int cacheSize) {
        this.myCreatedEvents = LorsaTo.theApp.getPrefs().getCreatedEventIds();
        eventCache = new LruCache<String, Event>(cacheSize) {
            @Override
            protected Event create(String key) {
                Event event = new Event();
                event.eventId = key;
                return event;
            }
        };
    }

    /**
     * Caching lets getEvent serve the new event at once. The id list changes only in memory until
     * saveCreatedEventIds is called.
     */
    public void saveCreatedEvent(Event newEvent) {
        this.eventCache.put(newEvent.eventId, newEvent);
        myCreatedEvents.add(newEvent.eventId);
    }

    /**
     * Cache and id list entries are removed by id, while the INTERESTED_EVENTS list entry is
     * removed through Event.equals.
     */
    public void deleteCreatedEvent(Event deleteEvent) {
        this.eventCache.remove(deleteEvent.eventId);
        myCreatedEvents.remove(deleteEvent.eventId);
        this.eventListMap.get(Filter.INTERESTED_EVENTS).remove(deleteEvent);
    }

    public void saveCreatedEventIds() {
        LorsaTo.theApp.getPrefs().setCreatedEventIds(myCreatedEvents);
    }

    /**
     * Takes the default zone's offset at the calendar's instant in milliseconds and truncates it
     * to whole hours: UTC-5 gives -18000000 / 3600000 = -5, and a +5:30 zone gives 19800000 /
     * 3600000 = 5.
     */
    protected static int getTimezoneOffetHours(Calendar cal) {
        return TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 3600000;
    }

    /**
     * Prints ISO 8601 with milliseconds in UTC, ending in "Z", whatever the calendar's own zone.
     */
    public static String formatDateTime(Calendar cal) {
        return ISODateTimeFormat.dateTime().withZoneUTC().print(cal.getTimeInMillis());
    }

    /**
     * Compares coordinates to a thousandth of a degree after truncation toward zero: 40.7123 and
     * 40.7129 both give 40712 and count as the same, while 40.7129 and 40.7131 differ.
     */
    private boolean isNewLatLng(LatLng newLatLng) {
        return currLatLng == null ||
                (int) (newLatLng.latitude * 1000) != (int) (currLatLng.latitude * 1000) ||
                (int) (newLatLng.longitude * 1000) != (int) (currLatLng.longitude * 1000);
    }

    private static String dbltoStr(Double dbl) {
        return Double.toString(dbl.doubleValue());
    }

    public static EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }

        return instance;
    }

    public Filter getCurrentFilter() {
        return currentFilter;
    }

    public void setCurrentFilter(Filter filter) {
        currentFilter = filter;
    }

    /**
     * Returns a new Location with provider "EventHandler" on each call, or null while no location
     * has been set.
     */
    public Location getLocation() {
        Location output = null;
        if (currLatLng != null) {
            output = new Location("EventHandler");
            output.setLatitude(currLatLng.latitude);
            output.setLongitude(currLatLng.longitude);
        }
        return output;
    }

    /**
     * A null location is ignored, so the previous coordinates and params stay.
     */
    public void setLocation(Location location) {
        if (location != null) {
            LatLng newLatLng = LocationUtils.locToLatLng(location);
            setLocation(newLatLng);
        }
    }

    /**
     * Stores lat and lng in params as Double.toString text.
     */
    public void setLocation(LatLng newLatLng) {
        if (newLatLng != null) {
            currLatLng = newLatLng;
            params.put("lat", dbltoStr(currLatLng.latitude));
            params.put("lng", dbltoStr(currLatLng.longitude));
        }
    }

    public Calendar getStartDate() {
        return startDate;
    }

    /**
     * The caller's Calendar is kept by reference as startDate with its time of day. params gets a
     * clone with hour, minute, second and millisecond cleared and its zone switched to UTC, then
     * formatted by formatDateTime.
     */
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
        Calendar instance = (Calendar) startDate.clone();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        instance.setTimeZone(TimeZone.getTimeZone("UTC"));
        params.put("startDate", formatDateTime(instance));
    }

    public String getFormattedStartDate() {
        SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yy", Locale.US);
        return formater.format(this.startDate.getTime());
    }

    /**
     * Gives "today" when the start date is today and "tomorrow" when one day earlier is today.
     * Otherwise it formats weekday, month, day and an apostrophe before the two-digit year; the
     * doubled quote in the pattern is a literal apostrophe.
     */
    public String getStartDateForTitle(Context context) {
        String output = "";
        if (DateUtils.isToday(startDate.getTimeInMillis())) {
            output = context.getString(R.string.menu_today);
        } else {
            if (DateUtils.isToday(startDate.getTimeInMillis() - DateUtils.DAY_IN_MILLIS)) {
                output = context.getString(R.string.menu_tomorrow);
            } else {
                SimpleDateFormat formater = new SimpleDateFormat("EEE MMM d, ''yy", Locale.US);
                output = formater.format(this.startDate.getTime());
            }
        }
        return output;
    }

    public List<String> getMyCreatedEvents() {
        return myCreatedEvents;
    }

    /**
     * Compares only Joda weekday numbers (Monday 1 to Sunday 7), adding 7 when the start weekday
     * is earlier, so the difference is always 0 to 6 and a label is always found. Today Friday (5)
     * and start Monday (1) give 1 + 7 - 5 = 3, "in 3 days". A start date a week or more away, or
     * in the past, maps onto the same labels.
     */
    public String getDateSubFilter(Context context) {
        String output = null;
        int today = new DateTime().getDayOfWeek();
        int startday = new DateTime(startDate.getTimeInMillis()).getDayOfWeek();
        if (startday < today) {
            startday += 7;
        }
        int daydiff = startday - today;

        switch (daydiff) {
        case 0:
            output = context.getString(R.string.menu_today);
            break;
        case 1:
            output = context.getString(R.string.menu_tomorrow);
            break;
        case 2:
            output = context.getString(R.string.menu_in_2_days);
            break;
        case 3:
            output = context.getString(R.string.menu_in_3_days);
            break;
        case 4:
            output = context.getString(R.string.menu_in_4_days);
            break;
        case 5:
            output = context.getString(R.string.menu_in_5_days);
            break;
        case 6:
            output = context.getString(R.string.menu_in_6_days);
            break;
        }

        return output;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public UserInterest getInterest() {
        return interest;
    }

    public void setInterest(UserInterest interest) {
        this.interest = interest;
    }

    public String getInterestSubFilter() {
        return interest != null ? interest.key : null;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through getEvents.
     */
    public void setEvents(Filter key, List<Event> eventList) {
        this.eventListMap.put(key, eventList);
    }

    /**
     * The location must not be null once a location is known, since it is converted before
     * comparing with isNewLatLng.
     */
    public boolean isNewLocation(Location location) {
        boolean output = false;
        if (currLatLng == null) {
            output = true;
        } else {
            LatLng newLatLng = LocationUtils.locToLatLng(location);
            output = isNewLatLng(newLatLng);
        }
        return output;
    }

    public void setTimeZone(String timeZone) {
        if (timeZone != null) {
            params.put("timezone", timeZone);
        }
    }

    /**
     * Unlike setDynamicDefaults, this writes the offset in milliseconds as a String; UTC+2 gives
     * "7200000".
     */
    public void setTimezone() {
        TimeZone tz = TimeZone.getDefault();
        int offSetInMilliseconds = tz.getOffset(System.currentTimeMillis());
        params.put("timezone", Integer.toString(offSetInMilliseconds));
    }

    public void setFilter(String filter) {
        if (filter != null) {
            params.put("filter", filter);
        }
    }

    public void setCategories(String categories) {
        if (categories != null) {
            params.put("categories", categories);
        }
    }

    /**
     * Works on the live INTERESTED_EVENTS list and tests membership with Event.equals. It returns
     * true only when the event was newly added; removal and duplicate adds return false.
     */
    public boolean setIsInMyEvents(Event event, boolean add) {
        List<Event> myEvents = getEvents(Filter.INTERESTED_EVENTS);
        boolean eventAdded = false;
        if (add) {
            if (!myEvents.contains(event)) {
                myEvents.add(event);
                eventAdded = true;
            }
        } else {
            myEvents.remove(event);
        }

        return eventAdded;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Event> getEvents(Filter search) {
        return eventListMap.get(search);
    }

    /**
     * For a non-null id the cache never returns null, but it may return the empty placeholder that
     * create makes.
     */
    public Event getEventFromCache(String eventId) {
        Event output = null;
        if (eventId != null) {
            output = this.eventCache.get(eventId);
        }

        return output;
    }

    public void getEvent(final String eventId, final EventCallback callback) {
       getEvent(eventId, true, callback);
    }

    /**
     * A null id is reported through the callback at once. Otherwise the cache get always yields an
     * event, a placeholder if the id was unknown. That event is returned at once when it is not
     * EMPTY and either partial data is allowed or it is FULL. Any other event, including every
     * non-FULL one when requireCompleteEventObject is true, is fetched from the server.
     */
    public void getEvent(final String eventId, boolean requireCompleteEventObject, final EventCallback callback) {

        if (eventId == null) {
            callback.done(null, new Exception("EventId is null"));
            return;
        }

        
        // if the event is in the cache, and if it is fully populated, return it immediately
        Event retrievedEvent;

        retrievedEvent = this.eventCache.get(eventId);
        
        if ((retrievedEvent.dataState != Event.DataState.EMPTY) && (!requireCompleteEventObject || retrievedEvent.dataState == Event.DataState.FULL)) {
            callback.done(retrievedEvent, null);
        } else {

            LorsaTo.theApp.getApi().getEvent(eventId, new TaskHandler<Event>() {

                @Override
                public void handleSuccess(Event retrievedEvent) {
                    // Caches under the id the server returned, which replaces the placeholder only
                    // when it matches the requested id.
                    EventHandler.this.eventCache.put(retrievedEvent.eventId, retrievedEvent);
                    callback.done(retrievedEvent, null);
                };

                @Override
                public void handleFailure(Exception e) {
                    e.printStackTrace();
                    // On failure the callback still gets whatever the cache holds for the id,
                    // possibly the empty placeholder, together with the error.
                    Event cachedEvent = EventHandler.this.eventCache.get(eventId);
                    callback.done(cachedEvent, new Exception("Couldn't retrieve event from server: " + e.getMessage()));
                };

            });
        }

    }

    @Override
    public List<Event> getDataSource(Filter filter) {
        return getEvents(filter);
    }

    @Override
    public List<Event> refreshSource(Filter filter, ArrayAdapter<Event> adapter) {
        return null;
    }

    /**
     * Resets the start to now and removes the filter-specific keys, but leaves lat/lng, filter,
     * timezone, categories, minimalFill and starfill unchanged.
     */
    private void resetEventQuery() {
        setStartDate(Calendar.getInstance());
        params.remove("text");
        params.remove("followStatusLimit");
        params.remove("categoryFilter");
        params.remove("ticketedEvents");
        params.put("days", "1");
        params.put("backfill", true);

    }

    /**
     * Each filter adjusts params before the shared fetch below. SEARCH keeps all earlier params
     * and only adds the text, and INTEREST needs a non-null interest because it reads
     * interest.key. INTERESTED_EVENTS fetches the user's own events instead and returns, and USER
     * returns without fetching or calling the callback.
     */
    public void updateEventsFor(final Filter filter, final CountCallback callback) {
        switch (filter) {
        case NONE:
            // The reset would move the start to now, so the chosen date is saved and put back;
            // setStartDate also rewrites params startDate.
            Calendar savedStartDate = this.getStartDate();
            resetEventQuery();
            this.setStartDate(savedStartDate);
            trackingPaneType = "Home Pane";
            break;
        case FRIENDS_EVENTS_TODAY:
            resetEventQuery();
            params.put("followStatusLimit", "20");
            params.put("backfill", false);
            trackingPaneType = "Friend Feed";
            break;
        case FRIENDS_EVENTS:
            resetEventQuery();
            params.put("days", "14");
            params.put("followStatusLimit", "20");
            params.put("backfill", false);
            trackingPaneType = "Friend Feed";
            break;
        case INTEREST:
            resetEventQuery();
            params.put("days", "7");
            params.put("categoryFilter", interest.key);
            trackingPaneType = "Category Feed";
            break;
        case POPULAR:
            resetEventQuery();
            params.put("days", "7");
            trackingPaneType = "Popular Feed";
            break;
        case SEARCH:
            params.put("text", searchText);
            trackingPaneType = "Search";
            break;
        case CONCERTS:
            resetEventQuery();
            params.put("days", "7");
            params.put("ticketedEvents", "music");
            trackingPaneType = "Concerts Feed";
            break;
        case SPORTS:
            resetEventQuery();
            params.put("days", "7");
            params.put("ticketedEvents", "sports");
            trackingPaneType = "Sports Feed";
            break;
        case INTERESTED_EVENTS:
            final HTLoginManager auth = HTLoginManager.getInstance();
            // When no one is logged in, nothing is fetched and the callback is never called.
            if (auth.isLoggedIn() && (auth.getUser() != null)) {
                // Track my events pane
                trackingPaneType = "My Events Pane";

                LorsaTo.theApp.getApi().getUserInfo(auth.getUser().userId, new TaskHandler<User>() {
                    @Override
                    public void handleSuccess(User result) {
                        super.handleSuccess(result);
                        // The user's events list is used directly: created events are appended to
                        // it, and it becomes the stored INTERESTED_EVENTS list.
                        List<Event> output = result.events;

                        // clean up created events list in case any events in the list are
                        // now in event list returned from web service
                        Iterator<Event> eventIter = output.iterator();
                        while (eventIter.hasNext()) {
                            Event curr = eventIter.next();
                            if (EventHandler.this.myCreatedEvents.contains(curr.eventId)) {
                                // Removal is by id string, and it shrinks the in-memory id list;
                                // preferences change only through saveCreatedEventIds.
                                EventHandler.this.myCreatedEvents.remove(curr.eventId);
                            }
                        }

                        // add any created events that weren't in list returned from web service
                        Iterator<String> idIter = EventHandler.this.myCreatedEvents.iterator();
                        while (idIter.hasNext()) {
                            String eventId = idIter.next();
                            final Event cachedEvent = getEventFromCache(eventId);
                            // skip empty placeholder events created by the cache
                            if ((cachedEvent != null) && (cachedEvent.dataState != Event.DataState.EMPTY)) {
                                output.add(getEventFromCache(eventId));
                            }
                        }

                        EventHandler.this.eventListMap.put(filter, output);
                        if (callback != null) {
                            // The count includes the created events appended above.
                            callback.done(output.size(), null);
                        }
                        TrackingHelper.trackViewedPane("My Events", output.size());
                    }

                    @Override
                    public void handleFailure(Exception ex) {
                        super.handleFailure(ex);
                        if (callback != null) {
                            // A count of -1 marks failure; with no callback the error is logged
                            // and reported to Crashlytics instead.
                            callback.done(-1, ex);
                        } else {
                            Log.e(TAG, "Error getting data", ex);
                            Crashlytics.logException(ex);
                        }

                        LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_MY_EVENTS_ERROR);
                    }
                });
            }
            return;
        case USER:
            return;
        }

        LorsaTo.theApp.getApi().getEvents(params, new TaskHandler<List<Event>>() {
            @Override
            public void handleSuccess(List<Event> result) {
                super.handleSuccess(result);
                // FRIENDS_EVENTS keeps not-interested events. Other filters iterate a copy so that
                // removing from result during the loop does not throw
                // ConcurrentModificationException.
                if (filter != Filter.FRIENDS_EVENTS) {
                    // remove any not-interested events
                    List<Event> listCopy;
                    listCopy = new ArrayList<Event>(result.size());
                    listCopy.addAll(result);
                    for (Event currEvent : listCopy) {
                        if (currEvent.isInterestState(Interest.NOT_INTERESTED)) {
                            result.remove(currEvent);
                        }
                    }
                }
                EventHandler.this.eventListMap.put(filter, result);
                if (callback != null) {
                    callback.done(result.size(), null);
                }
                // The field is read when the response arrives, so it reflects the most recent
                // updateEventsFor call.
                TrackingHelper.trackViewedPane(trackingPaneType, result.size());

            };

            @Override
            public void handleFailure(Exception ex) {
                super.handleFailure(ex);
                if (callback != null) {
                    callback.done(-1, ex);
                } else {
                    Log.e(TAG, "Error getting data", ex);
                    Crashlytics.logException(ex);
                }

                LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_EVENTS_ERROR);
            }
        });
    }

    /**
     * Returns the label set by the last updateEventsFor call that reached the switch, "Home Pane"
     * before any.
     */
    public String getTrackingSource() {
        return this.trackingPaneType;
    }
}
