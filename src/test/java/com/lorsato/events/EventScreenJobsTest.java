package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsato.events.util.EventUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.fragment.DetailsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs E13-E24: the event screens reached from details, the map, outside intents and the background work. */
public class EventScreenJobsTest extends AppTestCase {

    private static final Intent CALENDAR = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
    private static final Intent SEND_TEXT = new Intent(Intent.ACTION_SEND).setType("text/plain");

    private ActivityController<EventActivity> controller;

    private EventActivity start() throws Exception {
        loginWithFacebook("fb-alice");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        return controller.get();
    }

    /** An activity left running keeps its Facebook session listener and would answer the next test's login. */
    @After
    public void closeActivity() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private DetailsFragment openDetails(final EventActivity activity, final String eventId) throws Exception {
        final String tag = DetailsFragment.TAG + "-" + eventId + "-listActivity";
        EventUtils.showDetailsFragment(activity, eventId, "listActivity");
        waitFor("details of " + eventId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.eventDetails_title)).getText().length() > 0;
            }
        });
        return (DetailsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Installs an app that answers the chooser's intent, as the device's package manager lists it. */
    private static void installApp(Intent template, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(template, info);
    }

    /** EventActivity lists the apps in the background on start; waits until the mode's list holds the package. */
    private static void waitForAppList(final int mode, final String packageName) throws Exception {
        final Field f = com.lorsato.events.adapter.IntentAdapter.class.getDeclaredField("resolveInfos");
        f.setAccessible(true);
        waitFor("app list", new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() throws Exception {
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
    private static void chooseApp(String packageName) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView) shadowOf(chooser).getView();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(packageName + " not in the chooser");
    }

    @Test
    public void e13_addToCalendarFillsTheCalendarApp() throws Exception {
        installApp(CALENDAR, "com.android.calendar");
        EventActivity activity = start();
        waitForAppList(2, "com.android.calendar");
        DetailsFragment details = openDetails(activity, "e1");

        details.getView().findViewById(R.id.eventDetails_time_body).performClick();
        chooseApp("com.android.calendar");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("com.android.calendar", started.getComponent().getPackageName());
        assertEquals("Indie Night at Mohawk", started.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Mohawk", started.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertTrue(started.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("/events/e1\nThree local bands"));
        long begin = started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        assertEquals(backend.store.events.get("e1").start, begin);
        assertEquals(backend.store.events.get("e1").end, started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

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
        waitFor("share recorded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.shares.size() == 1;
            }
        });
        JSONObject share = backend.store.shares.get(0);
        assertEquals("e1", share.getString("eventId"));
        assertEquals("com.android.mms", share.getString("media"));

        details.getView().findViewById(R.id.event_details_share).performClick();
        chooseApp("com.facebook.katana");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
