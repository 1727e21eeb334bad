/*
 * Base class for event-screen tests: start() logs a user in with AppTestCase's loginWithFacebook
 * and builds EventActivity into the shared controller field, which closeActivity tears down after
 * each test. Most helpers poll with waitFor until the app's asynchronous work shows up — a
 * fragment resumed with a view, a dialog showing, a details title filled, a package in
 * IntentAdapter's static app list — and then return what they waited for. Others fake the device:
 * installApp registers a package that answers an intent, deviceAt grants location permission and
 * feeds a GPS fix, and MusicLibrary serves two songs as a content provider. chooseApp and feedIds
 * read the adapters of views the app already built.
 */
package com.lorsato.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsato.events.model.Event;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.fragment.DetailsFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the event-screen tests: EventActivity started after a login, screens and dialogs waited for. */
public abstract class EventScreenTestCase extends AppTestCase {

    /**
     * Set by start and replaced by tests that build the activity again; closeActivity destroys
     * whichever one it holds last.
     */
    protected ActivityController<EventActivity> controller;

    protected EventActivity start() throws Exception {
        // The login has to come before setup so the activity starts with a session.
        loginWithFacebook("fb-alice");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        return controller.get();
    }

    /** The app keeps the apps it lists for the whole process; each test starts from its own device. */
    /** An activity left running keeps its Facebook session listener and would answer the next test's login. */
    @After
    public void closeActivity() {
        // The isDestroyed check keeps an activity a test already destroyed from being destroyed a
        // second time.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected DetailsFragment openDetails(final EventActivity activity, final String eventId) throws Exception {
        // Matches the tag showDetailsFragment uses for the origin "listActivity": for "e4" it is
        // DetailsFragment.TAG + "-e4-listActivity".
        final String tag = DetailsFragment.TAG + "-" + eventId + "-listActivity";
        EventUtils.showDetailsFragment(activity, eventId, "listActivity");
        waitFor("details of " + eventId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                // A non-empty title means the event's details have been filled in, not just the
                // view inflated.
                return f != null && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.eventDetails_title)).getText().length() > 0;
            }
        });
        return (DetailsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Installs an app that answers the chooser's intent, as the device's package manager lists it. */
    protected static void installApp(Intent template, String packageName) {
        // Only the package and class names are filled; the package name is what waitForAppList and
        // chooseApp compare.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        // Tied to the template intent, so only queries for a matching intent return this app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(template, info);
    }

    /** EventActivity lists the apps in the background on start; waits until the mode's list holds the package. */
    protected static void waitForAppList(final int mode, final String packageName) throws Exception {
        // resolveInfos is a private static field of IntentAdapter, hence the reflection and
        // setAccessible.
        final Field f = com.lorsato.events.adapter.IntentAdapter.class.getDeclaredField("resolveInfos");
        f.setAccessible(true);
        waitFor("app list", new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() throws Exception {
                // The field holds a SparseArray keyed by mode; a mode not filled yet gives null,
                // which counts as not ready.
                List<ResolveInfo> list = ((android.util.SparseArray<List<ResolveInfo>>) f.get(null)).get(mode);
                if (list == null) {
                    return false;
                }
                for (ResolveInfo r : list) {
                    if (r.activityInfo.packageName.equals(packageName)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Taps the app in the chooser dialog the app shows last. */
    protected static void chooseApp(String packageName) {
        // Takes the most recent alert dialog, so this must follow right after the tap that opens
        // the chooser.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's view is a grid whose adapter items are ResolveInfo.
        GridView grid = (GridView) shadowOf(chooser).getView();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                // The position also serves as the item id; the clicked view is null.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the package is not in the chooser at all.
        throw new AssertionError(packageName + " not in the chooser");
    }

    /** Waits until the fragment under the tag is shown with its view. */
    protected static <T extends Fragment> T shown(final EventActivity activity, final String tag) throws Exception {
        waitFor(tag + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                // isResumed rules out a fragment that is added but not yet on screen.
                return f != null && f.isResumed() && f.getView() != null;
            }
        });
        // Unchecked cast: if T does not match the fragment under the tag, the ClassCastException
        // comes where the caller assigns the result.
        @SuppressWarnings("unchecked")
        T f = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f;
    }

    /** Waits until the dialog fragment under the tag shows its dialog. */
    protected static Dialog dialogShown(final EventActivity activity, final String tag) throws Exception {
        waitFor(tag + " dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                // The fragment must exist and have created its dialog, and the dialog must be
                // showing.
                return f != null && f.getDialog() != null && f.getDialog().isShowing();
            }
        });
        // A tag naming a fragment that is not a DialogFragment fails here with ClassCastException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    protected static List<String> feedIds(ListView feed) {
        List<String> ids = new ArrayList<String>();
        // Rows that are not Event are skipped; the ids keep the adapter's order.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            Object item = feed.getAdapter().getItem(i);
            if (item instanceof Event) {
                ids.add(((Event) item).eventId);
            }
        }
        return ids;
    }

    protected static String text(View root, int id) {
        // root must hold a TextView under id, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The device's own fix, as the location manager hands it over. */
    protected static void deviceAt(double lat, double lng) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the current time so the fix is recent when the app reads it.
        fix.setTime(System.currentTimeMillis());
        // Fine location is granted first; without it the app cannot read the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Hands the fix over through the GPS provider, enabled just above.
        shadowOf(lm).simulateLocation(fix);
    }

    /** The device's music library as MediaStore serves it. */
    public static class MusicLibrary extends DeviceProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow the query's projection, so whatever columns the app asks for get
            // filled.
            MatrixCursor songs = new MatrixCursor(projection);
            for (String[] song : new String[][] {{"Spoon", "Gimme Fiction", "I Turn My Camera On"},
                    {"Gary Clark Jr.", "Blak and Blu", "Bright Lights"}}) {
                MatrixCursor.RowBuilder row = songs.newRow();
                for (String column : projection) {
                    // Each asked column gets the artist, the album or, for any other column, the
                    // title; a projection {ARTIST, TITLE} gives rows of artist then title.
                    row.add(column.equals(MediaStore.Audio.Media.ARTIST) ? song[0]
                            : column.equals(MediaStore.Audio.Media.ALBUM) ? song[1] : song[2]);
                }
            }
            // The uri, selection, arguments and order are ignored; the cursor always holds the
            // same two rows.
            return songs;
        }
    }
}
