/*
 * Sends analytics events to Mixpanel. Each track method packs its arguments into a Map or
 * JSONObject and passes it to trackEvent. trackEvent adds the shared globalArgs and the user
 * agent, then posts a MixpanelRunnable to a Handler that records the event and flushes it.
 * trackLogin also identifies the user on a background AsyncTask and registers login details as
 * super properties. MixpanelRunnable gets the app's Mixpanel instance only when it runs and logs,
 * instead of sending, if none exists yet.
 */
package com.lorsato.events.helper;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.location.LocationUtils;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.User;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.fragment.EventMapFragment;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingHelper {

    public static final String TAG = TrackingHelper.class.getSimpleName();

    public static final String USER_LOGGED_IN = "User Logged In";
    public static final String USER_OPENED_THE_APP = "User Opened the App";
    public static final String VIEWED_MODAL = "Viewed Modal";
    public static final String VIEWED_PANE = "Viewed Pane";
    public static final String CREATE_EVENT = "Create Event";
    public static final String INVITE_PANE_RENDERED = "Invite Pane Rendered";
    public static final String INVITES_SENT = "Invites Sent";
    public static final String ACTED_ON_PANE = "Acted on Pane";
    public static final String ACTED_ON_MODAL = "Acted on Modal";
    public static final String CLIENT_ERROR = "Client Error";
    public static final String CLICKED_INTERESTED = "Clicked Interested";
    public static final String OPENED_NOTIFICATION = "Opened Notification";
    public static final String LOCATION_SELECTOR = "Location Selector";
    public static final String CHAT = "Chat";

    /**
     * Shared properties copied into every event that passes through trackEvent, overwriting any
     * caller property of the same name. Being a ConcurrentHashMap, it rejects null keys and values
     * and can be changed from any thread while events are being built.
     */
    public static Map<String, Object> globalArgs = new ConcurrentHashMap<>();

    /**
     * properties must be non-null; it is changed in place and captured by the posted runnable, so
     * callers should not reuse it. Example: with globalArgs {"Screen": "Map"} and properties
     * {"Type": "X"}, the tracked event carries Type, Screen and UserAgent.
     */
    public static void trackEvent(final String eventName, final JSONObject properties) {
        // When the check is true, nothing is merged, posted or flushed, so the event is dropped
        // entirely.
        if (!Utils.isGooglebot()) {
            try {
                for (Map.Entry<String, Object> globalArg : globalArgs.entrySet()) {
                    properties.put(globalArg.getKey(), globalArg.getValue());
                }
                // Written after the global args, so a global entry named "UserAgent" is always
                // replaced by Utils.getUserAgent().
                properties.put("UserAgent", Utils.getUserAgent());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to add properties to tracked event...", e);
            }

            // A no-argument Handler binds to the calling thread's Looper, so every method that
            // reaches here must run on a thread with a Looper, such as the main thread. Posting
            // defers the track call until that Looper processes the message.
            Handler mHandler = new Handler();
            mHandler.post(new MixpanelRunnable() {
                @Override
                public void executeCommand(MixpanelAPI mixpanel) {
                    mixpanel.track(eventName, properties);
                    // Flush the data immediately here, once the event is recorded.
                    flushMixpanel();
                }
            });
        }
    }

    /**
     * A null args map still produces an event with only the global args and user agent. An entry
     * whose value is null makes JSONObject.put remove that key, so such entries do not appear in
     * the event.
     */
    public static void trackEvent(final String eventName, final Map<String, Object> args) {
        JSONObject properties = new JSONObject();
        if (args != null) {
            try {
                for (Map.Entry<String, Object> arg : args.entrySet()) {
                    properties.put(arg.getKey(), arg.getValue());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to add properties to tracked event...", e);
            }
        }
        trackEvent(eventName, properties);
    }

    /**
     * Changes a people-profile counter rather than sending an event, so it skips the Googlebot
     * check, globalArgs and the flush. It is deferred through the caller's Looper like trackEvent.
     */
    public static void incrementMixpanelProperty(final String name, final int value) {
        Handler mHandler = new Handler();
        mHandler.post(new MixpanelRunnable() {
            @Override
            public void executeCommand(MixpanelAPI mixpanel) {
                mixpanel.getPeople().increment(name,value);
            }
        });
    }

    /**
     * Does nothing for a null user. Otherwise it starts identification in the background, then
     * registers the login properties as super properties so later events carry them, then tracks
     * the login event itself.
     */
    public static void trackLogin(User user) {

        if (user != null) {
            final String userId = user.statsId;

            registerMixPanelForUser(userId, user);

            JSONObject properties = new JSONObject();
            try {
                properties.put("Gender", user.gender);
                // user.location is dereferenced here and in the next two lines, so it must be set.
                // A NullPointerException is not a JSONException and would not be caught below.
                properties.put("City", user.location.city);
                properties.put("Region", user.location.region);
                properties.put("Country", user.location.country);
                // Facebook is tested first, so a login reported as both Facebook and Google is
                // recorded as Facebook only.
                if (HTLoginManager.getInstance().isFacebookUser()) {
                    properties.put("FB Authed", "Yes");
                    properties.put("Google Authed", "No");
                } else if (HTLoginManager.getInstance().isGoogleUser()) {
                    properties.put("FB Authed", "No");
                    properties.put("Google Authed", "Yes");
                } else {
                    properties.put("FB Authed", "No");
                    properties.put("Google Authed", "No");
                }
                properties.put("User ID", user.userId);
                properties.put("Mobile", true);
                properties.put("Platform", "Android");
            } catch (JSONException e) {
                Log.e(TAG, "Failed to add properties to tracked login event...", e);
                e.printStackTrace();
            }

            // Super properties are only registered if Mixpanel already exists. The login event
            // below is tracked either way, and its runnable checks again when it runs.
            MixpanelAPI mixpanelAPI = LorsaTo.theApp.getMixPanelAPI();
            if (mixpanelAPI != null) {
                mixpanelAPI.registerSuperProperties(properties);
            } else {
                Log.e(TAG, "Mixpanel is not yet initialized...");
            }

            trackEvent(USER_LOGGED_IN, properties);
        }
    }

    /**
     * Runs on an AsyncTask background thread, so the identify calls happen in parallel with, not
     * before, the work posted by trackLogin.
     */
    public static void registerMixPanelForUser(final String userId, final User user) {

        //register userId & profile properties with mixpanel
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                MixpanelAPI mixpanelAPI = LorsaTo.theApp.getMixPanelAPI();
                // Execution continues after logging. With a null instance, identify throws and the
                // catch below logs it, so no profile data is set.
                if (mixpanelAPI == null) {
                    Log.e(TAG, "Mixpanel is not initialized yet...");
                }

                try {
                    mixpanelAPI.identify(userId);
                    mixpanelAPI.getPeople().identify(userId);

                    // With a null user, only the distinct id is set and no profile fields are
                    // written.
                    if (user != null) {
                        mixpanelAPI.getPeople().set("$last_login", new Date());
                        mixpanelAPI.getPeople().set("User ID", user.userId);
                        mixpanelAPI.getPeople().set("email", user.email);
                        mixpanelAPI.getPeople().set("name", user.firstName + " " + user.lastName);
                        mixpanelAPI.getPeople().set("Birthday", user.birthday);
                        mixpanelAPI.getPeople().set("location", user.location);
                        mixpanelAPI.getPeople().set("Gender", user.gender);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error registering Mixpanel", ex);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Passes a null source, which trackEvent's JSON conversion drops, so these events have no
     * Source key.
     */
    public static void trackViewedPane(String type, Integer eventCount) {
        trackViewedPane(type, eventCount, null);
    }

    @SuppressWarnings("unchecked")
    public static void trackViewedPane(String type, Integer eventCount, String source) {

        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", type);
        args.put("Source", source);
        args.put("Event Count", eventCount);
        trackEvent(VIEWED_PANE, args);
        incrementMixpanelProperty("Pages Viewed", 1);
    }

    @SuppressWarnings("unchecked")
    public static void trackViewedEventDetails(String eventId, boolean isPrivate) {

        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", "Event Pane");
        args.put("Event ID", eventId);
        // The flag is inverted into a string, so isPrivate true is recorded as Public "False".
        args.put("Public", isPrivate ? "False" : "True");
        trackEvent(VIEWED_PANE, args);
    }

    @SuppressWarnings("unchecked")
    public static void trackCreateEvent(String eventId, double latitude, double longitude, int numInvites,
                                        List<UserInterest> categories, boolean withImage, boolean isPublic, boolean postToFacebook, String url) {

        Map<String, Object> args = new HashMap();
        args.put("Event ID", eventId);
        args.put("Platform", "Android");
        // Latitude and longitude are joined with a slash, e.g. 40.5 and -73.9 give "40.5/-73.9".
        args.put("Location", latitude + "/" + longitude);
        args.put("Invite Count", numInvites);
        args.put("Categories", UserInterest.collectionToString(categories));
        args.put("Image", withImage);
        args.put("Public", isPublic);
        args.put("Facebook Post", postToFacebook);
        args.put("Ticket URL", url);
        trackEvent(CREATE_EVENT, args);
    }

    @SuppressWarnings("unchecked")
    public static void trackCreateEventInvites(String eventId, int numInvites) {

        Map<String, Object> args = new HashMap();
        args.put("Event ID", eventId);
        args.put("Kind", "createEvent");
        args.put("Channel", "Push Notification");
        args.put("Invite Count", numInvites);
        trackEvent(INVITES_SENT, args);
    }

    /**
     * Runs at once on the caller's thread. It flushes only when Mixpanel is initialized and
     * otherwise does nothing.
     */
    public static void flushMixpanel() {
        MixpanelAPI mixpanelAPI = LorsaTo.theApp.getMixPanelAPI();
        if (mixpanelAPI != null) {
            mixpanelAPI.flush();
        }
    }

    @SuppressWarnings("unchecked")
    public static void trackPaneAction(String paneType, String action, String target, String eventId) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", paneType);
        args.put("Action", action);
        // Target and Event ID are only included when given.
        if (target != null)
            args.put("Target", target);
        if (eventId != null)
            args.put("Event ID", eventId);
        trackEvent(ACTED_ON_PANE, args);
    }

    /**
     * Sends the modal type alone; the overload below adds a Source.
     */
    public static void trackViewedModal(String modalType) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", modalType);
        trackEvent(VIEWED_MODAL, args);
    }

    public static void trackViewedModal(String modalType, String source) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", modalType);
        args.put("Source", source);
        trackEvent(VIEWED_MODAL, args);
    }

    public static void trackModalAction(String modalType, String action, String target) {
        // Passes a null source, so the Source key is left out.
        trackModalAction(modalType, action, target, null);
    }

    public static void trackModalAction(String modalType, String action, String target, String source) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", modalType);
        args.put("Action", action);
        if (target != null)
            args.put("Target", target);
        if (source != null)
            args.put("Source", source);
        trackEvent(ACTED_ON_MODAL, args);
    }

    public static void trackClickedOffers(String website) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Action", "Clicked Offer");
        args.put("Link", website);
        args.put("Type", "Offers Pane");
        trackEvent(ACTED_ON_PANE, args);
    }

    public static void trackClickedGetTickets(String website, String eventName, String eventId) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Action", "clickedGetTickets");
        args.put("Type", "Event Pane");
        args.put("Event Source", eventName);
        args.put("Link", website);
        args.put("Event ID", eventId);
        trackEvent(ACTED_ON_PANE, args);
    }

    public static void trackActionOnNotifManagement(String turnedOnSetting, String turnedOffSetting) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Action", "changedSettings");
        args.put("Type", "Notification Settings Pane");
        args.put("Turned On", turnedOnSetting);
        args.put("Turned Off", turnedOffSetting);
        trackEvent(ACTED_ON_PANE, args);
    }

    public static void trackHostClickedInvite(String eventId) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", "Invite Friends");
        args.put("Event ID", eventId);
        trackEvent(CLICKED_INTERESTED, args);
    }

    /**
     * The numeric notification id is recorded under "Type", and the caller's kind string is
     * recorded under "Kind".
     */
    public static void trackOpenedNotification(int notificationId, String kind) {
        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Type", notificationId);
        args.put("Kind", kind);
        trackEvent(OPENED_NOTIFICATION, args);
    }

    /**
     * subAction and event are dereferenced directly and must be non-null. An event with no friends
     * is recorded as Kind "Popular", and any friends make it "Friend".
     */
    public static void trackInterestedEvent(String paneType, String type, Interest subAction, Event event) {

        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        args.put("Source", paneType);
        args.put("Type", type);
        args.put("Subtype", subAction.toString());
        args.put("Kind", event.friends.isEmpty() ? "Popular" : "Friend");
        args.put("Public", event.isPrivate() ? "False" : "True");
        args.put("EventID", event.eventId);
        trackEvent(CLICKED_INTERESTED, args);
        // Flushes at once as well; trackEvent's own flush runs after its posted track.
        flushMixpanel();
    }

    /**
     * Reports a client-side error with its type and message. The event is still sent if building
     * the JSON fails part way.
     */
    public static void trackError(String errType, String errMsg) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Error", errType);
            properties.put("Message", errMsg);
        } catch (JSONException ex) {
            Log.e(TAG, "error encoding json data", ex);
        }
        trackEvent(CLIENT_ERROR, properties);
    }

    /**
     * Records invites together with whether a contact was matched.
     */
    public static void trackInviteFriends(String source, int inviteCount, boolean contactMatched) {

        JSONObject properties = new JSONObject();
        try {
            properties.put("Platform", "Android");
            properties.put("Kind", "inviteFriend");
            properties.put("Source", source);
            properties.put("Invite Count", inviteCount);
            properties.put("Contact Matched", contactMatched);
        } catch (JSONException e) {
            Log.d(TAG, "Error encoding json", e);
        }

        trackEvent(INVITES_SENT, properties);
        // Runs before the posted track call, so it flushes only data queued earlier. The new event
        // is flushed by trackEvent's own runnable.
        flushMixpanel();
    }

    /**
     * Records SMS attempt and failure counts instead of contact matching, and adds no extra flush.
     */
    public static void trackInviteFriends(String source, int inviteCount, int attemptedSMSCount,
                                           int failedSMSCount) {

        JSONObject properties = new JSONObject();
        try {
            properties.put("Platform", "Android");
            properties.put("Kind", "inviteFriend");
            properties.put("Source", source);
            properties.put("Invite Count", inviteCount);
            properties.put("Attempted SMS Count", attemptedSMSCount);
            properties.put("Failed SMS Count", failedSMSCount);
        } catch (JSONException e) {
            Log.d(TAG, "Error encoding json", e);
        }

        trackEvent(INVITES_SENT, properties);
    }

    public static void trackLocationSelect(String type, LatLng point) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Type", type);
            // The point is turned into the Subtype string by LocationUtils.latLngToCSVString.
            properties.put("Subtype", LocationUtils.latLngToCSVString(point));
        } catch (JSONException e) {
            Log.d(EventMapFragment.TAG, "Error encoding json", e);
        }

        trackEvent(LOCATION_SELECTOR, properties);
    }

    /**
     * Kind and Channel are included only when non-null. Action and the member count are always
     * set.
     */
    public static void trackChatAction(String kind, String channel, String action, int memberCount) {

        Map<String, Object> args = new HashMap();
        args.put("Platform", "Android");
        if (kind != null)
            args.put("Kind", kind);
        if (channel != null)
            args.put("Channel", channel);
        args.put("Action", action);
        args.put("Member Count", memberCount);
        trackEvent(CHAT, args);
    }

    /**
     * Base for deferred Mixpanel work. It gets the instance when run rather than when posted, so
     * an instance created in between is used.
     */
    public static abstract class MixpanelRunnable implements Runnable {

        public void run() {
            MixpanelAPI mixPanelAPI = LorsaTo.theApp.getMixPanelAPI();
            if (mixPanelAPI != null) {
                try {
                    executeCommand(mixPanelAPI);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Error while sending mixpanel data", e);
                }
            } else {
                Log.e(TAG, "MixPanel is not yet initialized");
            }
        }

        /**
         * Called only with a non-null instance; run() skips the call and logs when Mixpanel is
         * missing.
         */
        public abstract void executeCommand(MixpanelAPI mixpanelAPI);
    }

}
