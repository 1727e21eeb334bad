/*
 * Robolectric tests that drive EventActivity through the event screens: calendar and share
 * choosers, attendees, photos, deals, venue, host analytics, cancelling, the map, notification and
 * link intents, the load-error dialog, and background tracking and media sync. Each test seeds or
 * inspects `backend.store` and then acts through real views, fragments and intents. Server replies
 * arrive asynchronously, so most checks poll with `waitFor` rather than asserting straight after a
 * click. The two static intents are registered with `installApp` before `start()`, so that the
 * choosers can list those packages. Later methods that reuse a job number cover edge cases of the
 * same screen.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.Marker;
import com.lorsato.events.gcm.NotificationInfo;
import com.lorsato.events.gcm.NotificationIntentDispatcher;
import com.lorsato.events.gcm.NotificationType;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Deal;
import com.lorsato.events.model.Event;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.fragment.AttendeesFragment;
import com.lorsato.events.view.fragment.DealsFragment;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.EventMapFragment;
import com.lorsato.events.view.fragment.PhotosFragment;
import com.lorsato.events.view.fragment.UserFragment;
import com.lorsato.events.view.fragment.VenueFragment;
import com.lorsato.events.view.fragment.WebFragment;
import com.lorsato.events.view.layout.ClearAutoCompleteTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

/** Jobs E13-E24: the event screens reached from details, the map, outside intents and the background work. */
public class EventScreenJobsTest extends EventScreenTestCase {

    /**
     * Calendar insert intent on the events URI; a calendar package is registered against it, and
     * the details time row is expected to start an intent that resolves to it.
     */
    private static final Intent CALENDAR = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
    /**
     * Plain-text send intent shared by the share tests; every package registered for it becomes a
     * row in the share chooser, and one test later removes a package's resolve info for it.
     */
    private static final Intent SEND_TEXT = new Intent(Intent.ACTION_SEND).setType("text/plain");

    /**
     * Taps the time row, picks the calendar app in the chooser, and checks that the started intent
     * carries event e1's title, venue, description and exact start and end. The times are compared
     * with the values in the backend store, so the intent must pass the event's own timestamps
     * through unchanged.
     */
    @Test
    public void e13_addToCalendarFillsTheCalendarApp() throws Exception {
        installApp(CALENDAR, "com.android.calendar");
        EventActivity activity = start();
        // Waits until the calendar package is listed, so that the chooser opened by the tap can
        // offer it.
        waitForAppList(2, "com.android.calendar");
        DetailsFragment details = openDetails(activity, "e1");

        details.getView().findViewById(R.id.eventDetails_time_body).performClick();
        chooseApp("com.android.calendar");

        // The chooser pick starts an explicit intent, so the picked package is readable from its
        // component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("com.android.calendar", started.getComponent().getPackageName());
        assertEquals("Indie Night at Mohawk", started.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Mohawk", started.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The description holds the event's link path, then a newline, then the event text.
        assertTrue(started.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("/events/e1\nThree local bands"));
        // A missing extra reads as the default 0, so this check fails if the begin time is absent.
        long begin = started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals(backend.store.events.get("e1").start, begin);
        assertEquals(backend.store.events.get("e1").end, started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    /**
     * Shares e1 twice through the chooser. Picking the SMS app starts that app with a prefilled
     * `sms_body` and records one share in the backend whose media is the picked package name.
     * Picking the other app shows a WebDialog in-app and starts no activity.
     */
    @Test
    public void e14_shareEventBySmsAndFacebook() throws Exception {
        installApp(SEND_TEXT, "com.android.mms");
        installApp(SEND_TEXT, "com.facebook.katana");
        final EventActivity activity = start();
        waitForAppList(0, "com.facebook.katana");
        DetailsFragment details = openDetails(activity, "e1");

        details.getView().findViewById(R.id.event_details_share).performClick();
        chooseApp("com.android.mms");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.mms", sms.getComponent().getPackageName());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Join me at Indie Night at Mohawk: "));
        // The share report reaches the backend after the click returns, so the test polls until
        // exactly one share is stored.
        waitFor("share recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.shares.size() == 1;
            }
        });
        JSONObject share = backend.store.shares.get(0);
        assertEquals("e1", share.getString("eventId"));
        assertEquals("com.android.mms", share.getString("media"));

        // The same share button is pressed again, and the chooser is built anew for the second
        // pick.
        details.getView().findViewById(R.id.event_details_share).performClick();
        chooseApp("com.facebook.katana");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
        // The SMS intent was already taken from the queue, so null here means the second pick
        // started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Tapping the first face opens the attendees screen for e1. It shows one friend going and one
     * other attendee, and hides the user's own status row. Tapping the friend opens that user's
     * profile with `userId` u2 in its arguments.
     */
    @Test
    public void e15_attendeesScreenFromTheFaces() throws Exception {
        EventActivity activity = start();
        DetailsFragment details = openDetails(activity, "e1");

        LinearLayout faces = (LinearLayout) details.getView().findViewById(R.id.eventDetails_attendeesCont);
        faces.getChildAt(0).performClick();

        // The attendees fragment is tagged with its TAG plus the event id, so each event gets its
        // own screen.
        View screen = shown(activity, AttendeesFragment.TAG + "e1").getView();
        assertEquals("1 Friend going", text(screen, R.id.attee_FriendsGoingText));
        GridLayout friendsGoing = (GridLayout) screen.findViewById(R.id.attee_friendGoingGrid);
        assertEquals(1, friendsGoing.getChildCount());
        assertEquals("Ben", text(friendsGoing.getChildAt(0), R.id.frame_name));
        assertEquals("1 others going", text(screen, R.id.attee_numGoingText));
        assertEquals(View.GONE, screen.findViewById(R.id.attee_userstatus).getVisibility());

        friendsGoing.getChildAt(0).performClick();
        UserFragment user = shown(activity, UserFragment.TAG);
        assertEquals("u2", user.getArguments().getString("userId"));
    }

    /**
     * The last child of the details photo row opens the photos screen, whose list holds one photo
     * with its author, place and a non-empty time.
     */
    @Test
    public void e16_photosScreenFromTheDetailsRow() throws Exception {
        EventActivity activity = start();
        DetailsFragment details = openDetails(activity, "e1");

        LinearLayout row = (LinearLayout) details.getView().findViewById(R.id.eventDetails_photoscont);
        row.getChildAt(row.getChildCount() - 1).performClick();

        View screen = shown(activity, PhotosFragment.TAG).getView();
        ListView list = (ListView) screen.findViewById(R.id.photos_listview);
        assertEquals(1, list.getAdapter().getCount());
        // Building row 0 with no recycled view is what the list does on its first layout.
        View photo = list.getAdapter().getView(0, null, list);
        assertEquals("ben", text(photo, R.id.photos_username));
        assertEquals("Mohawk", text(photo, R.id.photos_location));
        assertTrue(text(photo, R.id.photos_time).length() > 0);
    }

    /**
     * Event e2's first deal row opens the deals screen with prices, discount and place. Clicking
     * that deal's list item opens the web pane on the deal's URL.
     */
    @Test
    public void e17_dealsScreenOpensTheOfferPage() throws Exception {
        EventActivity activity = start();
        DetailsFragment details = openDetails(activity, "e2");

        LinearLayout deals = (LinearLayout) details.getView().findViewById(R.id.eventDetails_deals_list);
        // The bound text is trimmed before comparing, so surrounding whitespace does not affect
        // the check.
        assertEquals("2-for-1 tacos", text(deals.getChildAt(0), R.id.deals_description).trim());
        deals.getChildAt(0).performClick();

        View screen = shown(activity, DealsFragment.TAG).getView();
        ListView list = (ListView) screen.findViewById(R.id.deals_fragment_list);
        View deal = list.getAdapter().getView(0, null, list);
        assertEquals("$10", text(deal, R.id.detailed_deal_original_price));
        assertEquals("$5", text(deal, R.id.detailed_deal_new_price));
        // The discount agrees with the two prices: from $10 down to $5 is half off, so "50% Off".
        assertEquals("50% Off", text(deal, R.id.detailed_deal_discount));
        assertEquals("Taco Cart", text(deal, R.id.detailed_deal_location));

        // The adapter's own row and position 0 are passed, as the list would pass them on a tap.
        list.performItemClick(deal, 0, 0);
        WebFragment web = shown(activity, WebFragment.TAG);
        assertEquals("https://deals.example/d1", web.getArguments().getString("url"));
    }

    /**
     * The location row opens the venue screen. Once the reply arrives, the screen shows the
     * venue's address, image, three events and a photo row. Directions start a maps URL. The photo
     * row and the third event card each open their own screens.
     */
    @Test
    public void e18_venueScreenWithAddressDirectionsEventsAndPhotos() throws Exception {
        final EventActivity activity = start();
        DetailsFragment details = openDetails(activity, "e1");

        details.getView().findViewById(R.id.eventDetails_location_body).performClick();
        final View screen = shown(activity, VenueFragment.TAG).getView();
        // Street text stays empty until the venue reply is bound, so its length signals that the
        // reply has landed.
        waitFor("venue reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.fragment_venue_street).length() > 0;
            }
        });
        assertEquals("Mohawk", text(screen, R.id.fragment_venue_name));
        assertEquals("912 Red River St", text(screen, R.id.fragment_venue_street));
        // City and postal code are joined with no space between the state and the code; the
        // assertion pins that exact format.
        assertEquals("Austin, TX78701", text(screen, R.id.fragment_venue_city));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_venue_image).getVisibility());
        assertTrue(((NetworkImageView) screen.findViewById(R.id.fragment_venue_image)).getImageURL().contains("/img/venue/picture/v1"));
        LinearLayout events = (LinearLayout) screen.findViewById(R.id.fragment_venue_event_list);
        assertEquals(3, events.getChildCount());
        assertEquals("Indie Night at Mohawk", text(events.getChildAt(0), R.id.event_card_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fragment_venue_photos).getVisibility());

        screen.findViewById(R.id.fragment_venue_directions).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The destination is written with six decimals, so the venue latitude 30.27 becomes
        // 30.270000.
        assertTrue(directions.getDataString().startsWith("http://maps.google.com/maps?daddr=30.270000,-97.736000"));

        LinearLayout photos = (LinearLayout) screen.findViewById(R.id.fragment_venue_photos);
        photos.getChildAt(photos.getChildCount() - 1).performClick();
        ListView list = (ListView) shown(activity, PhotosFragment.TAG).getView().findViewById(R.id.photos_listview);
        assertEquals("ben", text(list.getAdapter().getView(0, null, list), R.id.photos_username));
        // Back pops the photos screen so that the venue screen's event cards can be tapped again.
        activity.onBackPressed();

        events.getChildAt(2).performClick();
        // The third card opens e6, and the details tag ends in the source `venuePane`.
        shown(activity, DetailsFragment.TAG + "-e6-venuePane");
    }

    /**
     * Seeds e2 with 6 views, opens its details, and follows the analytics link into the web pane.
     * It then fetches the loaded URL directly with the app's cookies for that URL. The page
     * reports 7 views, one more than was seeded, after the details screen has been opened.
     */
    @Test
    public void e19_hostAnalyticsPageOpensWithTheSession() throws Exception {
        backend.store.events.get("e2").views = 6;
        EventActivity activity = start();
        DetailsFragment details = openDetails(activity, "e2");
        View analytics = details.getView().findViewById(R.id.event_details_analytics);
        assertEquals(View.VISIBLE, analytics.getVisibility());

        analytics.findViewById(R.id.event_details_analytics_webview).performClick();
        WebFragment web = shown(activity, WebFragment.TAG);
        // The WebView's Robolectric shadow records the last URL it was asked to load.
        String url = shadowOf((WebView) web.getView().findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url.endsWith("/www.appsite.example/events/e2/analytics"));

        // The page as the web pane fetches it, with the cookies the app set for it.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        assertEquals(200, page.getResponseCode());
        // The `\A` delimiter makes the whole stream one token, so `next()` returns the full page.
        String html = new java.util.Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("<h1>Taco Crawl</h1><p>Views: 7</p>"));
    }

    /**
     * Opens e2 from the popular feed, cancels it, and confirms in the yes/no dialog. The event
     * must be removed from the backend and the details screen closed, and the feed must reload
     * without e2.
     */
    @Test
    public void e20_hostCancelsTheEvent() throws Exception {
        EventActivity activity = start();
        final ListView feed = (ListView) shown(activity, "EventListFragmentPOPULAR").getView().findViewById(R.id.event_card_list);
        waitFor("feed with e2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedIds(feed).contains("e2");
            }
        });
        DetailsFragment details = openDetails(activity, "e2");

        details.getView().findViewById(R.id.eventDetails_cancel).performClick();
        dialogShown(activity, "YesNoDialog").findViewById(R.id.yes).performClick();

        final DetailsFragment cancelled = details;
        waitFor("event deleted and details closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are required, because deletion alone does not prove that the
                // details fragment was removed.
                return !backend.store.events.containsKey("e2") && !cancelled.isAdded();
            }
        });
        // An identity check: the top fragment's list is the very ListView captured earlier, so the
        // feed was returned to rather than rebuilt.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.events_base_content).getView()
                .findViewById(R.id.event_card_list) == feed);
        waitFor("feed without e2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than two rows with e2 absent shows that the feed reloaded, not merely
                // emptied.
                return feed.getAdapter().getCount() > 2 && !feedIds(feed).contains("e2");
            }
        });
    }

    /** The markers the map fragment keeps for its events. */
    @SuppressWarnings("unchecked")
    private static Map<Marker, Event> markers(EventMapFragment map) throws Exception {
        // The field is private, so it is read by reflection. `snapshot()` copies the LruCache
        // entries into a new map, and the loop over them is not affected by later cache changes.
        Field f = EventMapFragment.class.getDeclaredField("markerEventMap");
        f.setAccessible(true);
        return ((LruCache<Marker, Event>) f.get(map)).snapshot();
    }

    /**
     * Linear scan of the marker snapshot. It returns the first marker whose event id matches, or
     * null when no marker maps to that event.
     */
    private static Marker markerOf(EventMapFragment map, String eventId) throws Exception {
        for (Map.Entry<Marker, Event> m : markers(map).entrySet()) {
            if (m.getValue().eventId.equals(eventId)) {
                return m.getKey();
            }
        }
        return null;
    }

    /**
     * Places the device in Austin, waits for a feed near it, and opens the map. It then searches a
     * place, picks the first prediction and reports the resting camera. Markers and feed reload
     * around the new point, and tapping e8's info window opens its details and removes the map.
     */
    @Test
    public void e21_mapMarkersPlaceSearchAndANewSearchLocation() throws Exception {
        deviceAt(30.2672, -97.7431);
        final EventActivity activity = start();
        final ListView feed = (ListView) shown(activity, "EventListFragmentPOPULAR").getView().findViewById(R.id.event_card_list);
        waitFor("feed near the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting on user u1's stored latitude as well ensures the device location reached
                // the backend before the feed is checked.
                return feedIds(feed).contains("e1") && backend.store.users.get("u1").lat == 30.2672;
            }
        });
        assertTrue(!feedIds(feed).contains("e8"));

        // Triggers the action-bar map item as a menu tap would.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_map));
        final EventMapFragment map = shown(activity, EventMapFragment.TAG);
        // A delta of 0 requires the camera to be exactly on the device latitude.
        assertEquals(30.2672, map.getMap().getCameraPosition().target.latitude, 0);
        assertNotNull(markerOf(map, "e1"));
        assertEquals(null, markerOf(map, "e8"));

        // Place search: the box lists the backend's predictions, a pick moves the map there.
        final ClearAutoCompleteTextView search = (ClearAutoCompleteTextView) map.getView().findViewById(R.id.search_location);
        search.requestFocus();
        search.setText("Gruene");
        waitFor("predictions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Gruene Hall, 1281 Gruene Rd, New Braunfels, TX 78130", search.getAdapter().getItem(0));
        // The listener is called directly with null parent and view; only position 0 matters, and
        // it picks the first prediction.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("map moved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact double equality holds only if the prediction's coordinates reach the
                // camera unchanged.
                return map.getMap().getCameraPosition().target.latitude == 29.7385;
            }
        });
        assertEquals("Gruene Hall", activity.getActionBar().getTitle().toString());

        // The map reports where its camera came to rest; the feed reloads around that point.
        map.onCameraChange(map.getMap().getCameraPosition());
        waitFor("markers for the new place", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return markerOf(map, "e8") != null;
            }
        });
        // The stored user latitude now follows the camera, to within 1e-6.
        assertEquals(29.7385, backend.store.users.get("u1").lat, 1e-6);
        assertTrue(feedIds(feed).contains("e8"));

        map.onInfoWindowClick(markerOf(map, "e8"));
        // The details tag for a map pick ends in `HT_EVENT_DETAIL_REQUESTED`.
        shown(activity, DetailsFragment.TAG + "-e8-HT_EVENT_DETAIL_REQUESTED");
        assertTrue(!map.isAdded());
    }

    /** The intent a tapped notification of this kind starts, as the app's dispatcher builds and sends it. */
    private static Intent notification(int type, String eventId, String userId) {
        // Fills the intent from a NotificationInfo whose event or user id may be null, dispatches
        // it from the application context, and takes the started intent from the application's
        // queue. That intent can then launch or be re-delivered to the activity.
        NotificationIntentDispatcher dispatcher = new NotificationIntentDispatcher();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = dispatcher.fillIntent(app, new NotificationInfo(type, "title", "message", eventId, userId, null, null), null);
        dispatcher.dispatchIntent(app, intent);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Polls until the top fragment in the base container is a resumed UserFragment for the given
     * user. `isResumed` ensures the transaction has finished, not just been queued.
     */
    private static void profileShown(final EventActivity activity, final String userId) throws Exception {
        waitFor("profile of " + userId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.events_base_content);
                return top instanceof UserFragment && top.isResumed() && userId.equals(top.getArguments().getString("userId"));
            }
        });
    }

    /**
     * Launches the activity from an event notification, then re-delivers user, daily-digest and
     * link intents through `newIntent`. Each intent replaces the top screen with the matching
     * profile, friends list or event details. Back from a linked event finishes the activity.
     */
    @Test
    public void e22_openFromNotificationsAndLinks() throws Exception {
        loginWithFacebook("fb-alice");
        // `setup()` takes the activity through create, start and resume, with the notification
        // intent as its launch intent.
        controller = Robolectric.buildActivity(EventActivity.class, notification(NotificationType.EVENT_DETAILS, "e3", null)).setup();
        EventActivity activity = controller.get();
        assertEquals("Longhorns Basketball", text(shown(activity, DetailsFragment.TAG + "-e3-notification").getView(), R.id.eventDetails_title));

        controller.newIntent(notification(NotificationType.USER_DETAILS, null, "u2"));
        profileShown(activity, "u2");

        controller.newIntent(notification(NotificationType.DAILY_DIGEST, null, null));
        shown(activity, "EventListFragmentFRIENDS_EVENTS");

        // Web links of the form `/users/<id>` and `/events/<id>` are routed like the
        // notifications.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/users/u3")));
        profileShown(activity, "u3");

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/events/e4")));
        shown(activity, DetailsFragment.TAG + "-e4-external");
        // Back from a linked event leaves the app for the page the link came from.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void e23_loadErrorDialogRetriesOnClose() throws Exception {
        // The one-dialog-at-a-time flag is static; an earlier test's dialog must not hold it.
        Field showing = com.lorsato.events.util.Utils.class.getDeclaredField("errorDialogIsShowing");
        showing.setAccessible(true);
        showing.set(null, false);
        final EventActivity activity = start();
        shown(activity, "EventListFragmentPOPULAR");
        // The current server address is saved so that it can be restored once the failing load has
        // been started.
        String server = System.getProperty("lorsato.server");
        // Nothing listens on port 1: the next list load fails as with no connection.
        System.setProperty("lorsato.server", "http://127.0.0.1:1");
        Dialog error;
        try {
            // Loading the concerts list against the dead address must raise the error dialog.
            EventUtils.showConcertsFragment(activity);
            error = dialogShown(activity, "ERROR_FRAG");
        } finally {
            System.setProperty("lorsato.server", server);
        }
        assertEquals("Couldn't load events", ((TextView) error.findViewById(R.id.title)).getText().toString());
        assertEquals("Please check your connection and try again.", ((TextView) error.findViewById(R.id.message)).getText().toString());
        final ListView feed = (ListView) shown(activity, "EventListFragmentCONCERTS").getView().findViewById(R.id.event_card_list);
        // After the failed load, the concerts feed is shown but holds no events.
        assertTrue(feedIds(feed).isEmpty());

        // Closing the dialog retries the load, and the feed then fills with e1.
        error.findViewById(R.id.close).performClick();
        waitFor("feed loaded on retry", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedIds(feed).contains("e1");
            }
        });
        assertTrue(!error.isShowing());
    }

    /**
     * Registers a media provider, then expects one user-media post for u1 listing two tracks in
     * provider order. After the feed renders e1, pausing the activity must flush a `render` action
     * for e1 to the backend.
     */
    @Test
    public void e24_trackingFlushedOnPauseAndWeeklyMediaSync() throws Exception {
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        final EventActivity activity = start();
        waitFor("music list posted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.userMedia.size() == 1;
            }
        });
        JSONObject media = backend.store.userMedia.get(0);
        assertEquals("u1", media.getString("userId"));
        assertEquals(2, media.getJSONArray("music").length());
        assertEquals("Spoon", media.getJSONArray("music").getJSONObject(0).getString("artist"));
        assertEquals("Bright Lights", media.getJSONArray("music").getJSONObject(1).getString("title"));

        final ListView feed = (ListView) shown(activity, "EventListFragmentPOPULAR").getView().findViewById(R.id.event_card_list);
        waitFor("feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedIds(feed).contains("e1");
            }
        });
        // Forces the list to create its item views, so that e1 is actually rendered and tracked.
        shadowOf(feed).populateItems();
        // Clears earlier actions, so only what the pause flushes can satisfy the wait.
        backend.store.actions.clear();
        controller.pause();
        waitFor("tracking flushed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JSONObject action : backend.store.actions) {
                    if ("render".equals(action.optString("type")) && "e1".equals(action.optString("eventId"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * An attendee with status 50 is sorted under GOING, and one with no status under NO_STATUS.
     * The comparator returns 0 for an attendee against itself, and a blank Attendee counts as
     * neither friend nor self.
     */
    @Test
    public void e15_attendeesWithoutStatusOrIdAreKeptSortedAndChecked() throws Exception {
        loginWithFacebook("fb-alice");
        Event e = new com.lorsato.events.parsers.EventParser().parse(new JSONObject("{eventId:'x1',attendees:["
                + "{userId:'u7',name:'Gil',relation:{status:0},membership:1,status:50},"
                + "{userId:'u8',name:'Hal',relation:{status:0},membership:1}]}"));
        assertEquals("Gil", e.otherAttendees.get(Attendance.GOING).get(0).name);
        assertEquals("Hal", e.otherAttendees.get(Attendance.NO_STATUS).get(0).name);
        Attendee gil = e.otherAttendees.get(Attendance.GOING).get(0);
        assertEquals(0, Attendee.COMPARE_BY_FRIENDS_AND_ATTENDANCE.compare(gil, gil));
        assertTrue(!com.lorsato.events.model.Relation.isFriendOrSelf(new Attendee()));
    }

    /**
     * Shows the deals pane, then shows it again with a different list, and polls until the second
     * list's deal is displayed. It then does the same with the web pane and two URLs, so each pane
     * must show the newer content it is given.
     */
    @Test
    public void e17_dealsAndWebPanesShowWhatTheyAreGivenNext() throws Exception {
        final EventActivity activity = start();
        Deal taco = new Deal(new JSONObject("{title:'Tacos',price:'5',value:'10',geoLocation:'30.26,-97.77',sortScore:5}"));
        final Deal pints = new Deal(new JSONObject("{title:'Pints',price:'4',value:'8',geoLocation:'30.26,-97.77',sortScore:5}"));
        // The two deals compare as equal, yet the pane must still switch to the second list.
        assertEquals(0, taco.compareTo(pints));
        EventUtils.showDealsFragment(activity, java.util.Arrays.asList(taco), 0);
        shown(activity, DealsFragment.TAG);
        EventUtils.showDealsFragment(activity, java.util.Arrays.asList(pints), 0);
        waitFor("the new deals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = activity.getSupportFragmentManager().findFragmentByTag(DealsFragment.TAG).getView();
                ListView list = v == null ? null : (ListView) v.findViewById(R.id.deals_fragment_list);
                // Reference identity: the adapter must hold the very `pints` object passed in.
                return list != null && list.getAdapter().getItem(0) == pints;
            }
        });
        com.lorsato.events.util.Utils.openUrlInWebview(activity, "https://deals.example/d1");
        shown(activity, WebFragment.TAG);
        com.lorsato.events.util.Utils.openUrlInWebview(activity, "https://deals.example/d2");
        waitFor("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = activity.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG).getView();
                return v != null && "https://deals.example/d2".equals(shadowOf((WebView) v.findViewById(R.id.webview)).getLastLoadedUrl());
            }
        });
    }

    /**
     * An error dialog requested after the state was saved must not block the next one. The second
     * dialog, shown after resume, must be the one displayed.
     */
    @Test
    public void e23_errorDialogRefusedAfterStateSavedDoesNotBlockTheNext() throws Exception {
        EventActivity activity = start();
        // Pausing and saving state puts the fragment manager in the state in which dialog
        // transactions are refused.
        controller.pause().saveInstanceState(new android.os.Bundle());
        com.lorsato.events.util.Utils.showErrorDialog(activity, "Oops", "First", null);
        controller.resume();
        com.lorsato.events.util.Utils.showErrorDialog(activity, "Oops", "Second", null);
        assertEquals("Second", ((TextView) dialogShown(activity, "ERROR_FRAG").findViewById(R.id.message)).getText().toString());
    }

    /**
     * The chooser row reused for a second app must show that app's own label. After one package's
     * resolve info is removed, the next chooser lists only the remaining app.
     */
    @Test
    public void e14_chooserRowsShowTheirOwnAppAndLeaveOutARemovedOne() throws Exception {
        installApp(SEND_TEXT, "com.android.mms");
        installApp(SEND_TEXT, "com.twitter.android");
        EventActivity activity = start();
        waitForAppList(0, "com.twitter.android");
        DetailsFragment details = openDetails(activity, "e1");
        details.getView().findViewById(R.id.event_details_share).performClick();
        GridView grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The grid hands the first app's row back for the second app.
        View row = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        PackageManager pm = activity.getPackageManager();
        // Child 1 of a chooser row holds the app label, compared with the label from the package
        // manager.
        assertEquals(((ResolveInfo) grid.getAdapter().getItem(1)).loadLabel(pm).toString(), text((ViewGroup) row, 1));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Twitter is uninstalled while the app keeps running.
        shadowOf(pm).removeResolveInfosForIntent(SEND_TEXT, "com.twitter.android");
        details.getView().findViewById(R.id.event_details_share).performClick();
        grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The chooser is rebuilt on each tap, so the removed package no longer appears.
        assertEquals(1, grid.getAdapter().getCount());
    }

    /**
     * Text of a row's child at the given index, which must be a TextView.
     */
    private static String text(ViewGroup row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    /**
     * Typing "Bar" lists two predictions. Typing on to "Barton Creek" must search the whole new
     * query and end with one prediction.
     */
    @Test
    public void e21_placeSearchTypedOnWithinTwoSecondsSearchesTheWholeQuery() throws Exception {
        deviceAt(30.2672, -97.7431);
        EventActivity activity = start();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_map));
        EventMapFragment map = shown(activity, EventMapFragment.TAG);
        final ClearAutoCompleteTextView search = (ClearAutoCompleteTextView) map.getView().findViewById(R.id.search_location);
        search.requestFocus();
        search.setText("Bar");
        waitFor("two places on Barton", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getAdapter().getCount() == 2;
            }
        });
        search.setText("Barton Creek");
        waitFor("the one place for the whole query", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getAdapter().getCount() == 1;
            }
        });
    }

    /**
     * Shows a yes/no dialog and recreates the activity. Neither callback may fire, and the dialog
     * fragment must be found again by its tag on the new activity.
     */
    @Test
    public void e20_confirmDialogAnswersNothingWhenTheScreenIsRebuilt() throws Exception {
        EventActivity activity = start();
        // A one-element array lets the anonymous listener record a call from inside the callback.
        final boolean[] answered = new boolean[1];
        com.lorsato.events.util.Utils.showYesNoDialog(activity, activity.getString(R.string.cancel_event_confirmation),
                new com.lorsato.events.listener.YesNoDialogListener() {
                    @Override
                    public void onConfirm() {
                        answered[0] = true;
                    }

                    @Override
                    public void onClose() {
                        answered[0] = true;
                    }
                });
        // Idling the main looper commits the dialog fragment before the activity is recreated.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A configuration change rebuilds the screen: the dialog is torn down and shown again.
        controller.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The teardown during recreation must not be taken as either answer.
        assertTrue(!answered[0]);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("YesNoDialog"));
    }
}
