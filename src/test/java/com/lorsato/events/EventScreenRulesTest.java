/*
 * Robolectric tests of four rules of the event screen: which screen an incoming view link opens,
 * how long a point picked on the map beats the device's own location fixes, how often the music
 * library is sent to the backend, and what end time a calendar entry gets when the event has none.
 * Each test starts EventActivity through start(), which logs in first, and then drives the shared
 * controller with newIntent or pause and resume. Background work is awaited with waitFor. Results
 * are read from the fragment manager, LocationHandler's current location, Preferences, the fake
 * backend's store and the intents the shadow activity records.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.lorsato.events.helper.Preferences;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.model.Filter;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.EventMapFragment;
import com.lorsato.events.view.fragment.UserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** The rules and branches the event-screen jobs rest on. */
public class EventScreenRulesTest extends EventScreenTestCase {

    @Test
    public void linksNameTheirScreenByPathOrHost() throws Exception {
        // start() sets controller, and the newIntent calls below reuse it, so each link reaches
        // the running activity rather than a fresh launch.
        EventActivity activity = start();
        // One segment: the host names the screen, as in an App Link's own scheme.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lorsato://events/e5")));
        // The tag joins the id with the origin "external", so "e5" gives DetailsFragment.TAG +
        // "-e5-external"; shown waits until that fragment is resumed with a view.
        shown(activity, DetailsFragment.TAG + "-e5-external");
        // A link wrapped after an "http" segment names the screen in the segment after it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/http/users/u4")));
        // For .../http/users/u4 the segment after "http" is "users", and the one after it, "u4",
        // arrives as the fragment's userId argument.
        assertEquals("u4", shown(activity, UserFragment.TAG).getArguments().getString("userId"));
        // Any other page opens nothing new.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        // No tag exists to wait on when nothing opens, so the back-stack count taken before the
        // link must be the same after it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/venues/v1")));
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aPointPickedOnTheMapHoldsOverDeviceFixesForEightHours() throws Exception {
        // The fix has to be in place before start so the first location the activity takes is this
        // one.
        deviceAt(30.2672, -97.7431);
        EventActivity activity = start();
        EventUtils.showMapFragment(activity, false, Filter.POPULAR);
        EventMapFragment map = shown(activity, EventMapFragment.TAG);
        // A delta of 0 demands exactly the latitude handed to the location manager.
        assertEquals(30.2672, LocationHandler.getCurrentLocation().getLatitude(), 0);

        // The tapped point lies far from the device fix, so the latitude alone tells which source
        // is in use.
        map.onMapClick(new com.google.android.gms.maps.model.LatLng(29.7385, -98.1053));
        // Polled, since the switch to the picked point may land after onMapClick returns.
        waitFor("map point in use", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LocationHandler.getCurrentLocation().getLatitude() == 29.7385;
            }
        });

        // A fresh device fix followed by pause and resume gives the activity the chance to take
        // it; the assert shows the picked point still wins within the window.
        deviceAt(30.2669, -97.7729);
        controller.pause().resume();
        assertEquals(29.7385, LocationHandler.getCurrentLocation().getLatitude(), 0);

        // Moving last_manual_set back 9 × 3 600 000 ms (nine hours) puts the pick outside the
        // eight-hour window, so the next resume takes the device fix 30.2669.
        Preferences.get(activity).setLong("last_manual_set", System.currentTimeMillis() - 9 * 3600000L);
        controller.pause().resume();
        assertEquals(30.2669, LocationHandler.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void musicListIsSentAgainOnlyAfterAWeek() throws Exception {
        // Registers MusicLibrary under MediaStore's authority, so the app's library query gets its
        // two songs.
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        final EventActivity first = start();
        waitFor("first sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A nonzero last-sync time in Preferences marks the first upload as done.
                return Preferences.get(first).getMusicLastSync() > 0;
            }
        });
        // Destroying the first activity lets the next setup be a fresh start.
        controller.pause().stop().destroy();

        // Within the week: a new start sends nothing.
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        // This start falls within the week of the first sync; the final count shows it uploaded
        // nothing.
        controller.pause().stop().destroy();
        // Eight days later it is sent again.
        Preferences.get(first).setMusicLastSync(System.currentTimeMillis() - 8 * 24 * 3600000L);
        // With the last sync set 8 × 24 × 3 600 000 ms back, eight days, past the week, this start
        // must upload again.
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        waitFor("second sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // userMedia grows by one entry per upload, so a second upload makes two.
                return backend.store.userMedia.size() >= 2;
            }
        });
        // Exactly 2 also proves the start within the week sent nothing, since an upload then would
        // make 3.
        assertEquals(2, backend.store.userMedia.size());
    }

    @Test
    public void calendarEntryWithoutAnEndLastsOneHour() throws Exception {
        // An end of 0 is the event without an end time.
        backend.store.events.get("e4").end = 0;
        Intent calendar = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // Registers a calendar app for the insert intent so the app's chooser can list it.
        installApp(calendar, "com.android.calendar");
        EventActivity activity = start();
        // Waits until the app list under mode 2 holds the calendar package, so the chooser opened
        // by the tap below offers it.
        waitForAppList(2, "com.android.calendar");
        DetailsFragment details = openDetails(activity, "e4");

        details.getView().findViewById(R.id.eventDetails_calendar).performClick();
        chooseApp("com.android.calendar");

        // Choosing the app launches the insert intent, which the shadow records as the next
        // started activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        long start = backend.store.events.get("e4").start;
        assertEquals(start, started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // With no end, the end extra is start plus 3 600 000 ms, one hour later.
        assertEquals(start + 3600000L, started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(started.getStringExtra(CalendarContract.Events.DESCRIPTION).endsWith("Opening reception with the curators."));
    }
}
