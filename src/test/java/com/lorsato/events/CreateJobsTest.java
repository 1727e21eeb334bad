/*
 * Drives the events app end to end under Robolectric against the local backend: a test logs in
 * through loginWithFacebook, starts EventActivity, opens a screen from the drawer, and then taps,
 * types and feeds activity results back to it, checking both the views and the backend's Store.
 * Every helper acts and then runs the main looper with idle or waitFor, because replies arrive on
 * Volley's threads and are only handled once the looper runs. fragment blocks until a tagged
 * fragment is usable, and nextForResult consumes the activity's started-for-result intents in
 * order. Two test providers answer the app's ContentResolver calls for contacts and media.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.backend.Store;
import com.lorsato.events.gcm.GcmIntentService;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.StringCallback;
import com.lorsato.events.model.Person;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.InterestManager;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.fragment.CreateEventFragment;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.EventMapFragment;
import com.lorsato.events.view.fragment.ManageNotifFragment;
import com.lorsato.events.view.fragment.UserFragment;
import com.lorsato.events.view.fragment.VerifyLinkFragment;
import com.lorsato.events.view.fragment.WebFragment;
import com.lorsato.events.view.layout.FlatButton;
import com.lorsato.events.view.layout.SelectableSetting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs C1-C6: create an event, interests, profiles, notification settings, web pane, quick-add dialog. */
public class CreateJobsTest extends AppTestCase {

    /** The phone's address book, as ContactHandler reads it through ContactsContract. */
    public static class ContactsProvider extends DeviceProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor gets exactly the columns the caller asked for, so any projection works; a
            // column other than the display name or the number is null in every row.
            MatrixCursor c = new MatrixCursor(projection);
            // Both rows come back for every query, whatever the uri, selection, arguments or sort
            // order, so the app sees the same two-entry address book each time it reads.
            for (String[] contact : new String[][] {{"Grandma", "512-555-0199"}, {"Zoe Park", "512-555-0177"}}) {
                List<Object> row = new ArrayList<Object>();
                for (String column : projection) {
                    // Each cell is chosen by its column constant, not by its position, so a
                    // projection of NUMBER then DISPLAY_NAME yields each row as number first, name
                    // second.
                    row.add(column.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? contact[0]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? contact[1] : null);
                }
                c.addRow(row);
            }
            return c;
        }
    }

    /** The device's media store: it takes the camera's output file into its index and names it by a content Uri. */
    public static class MediaProvider extends DeviceProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Uri.encode escapes the slashes, so the whole file path survives as one query value
            // and getQueryParameter in c1_cameraPhotoGoesToTheCrop decodes it back unchanged.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1?path=" + Uri.encode(path)));
            return out;
        }
    }

    /**
     * Process-wide state that outlives a test: the Facebook active session and the local broadcast
     * manager (the last test's activities still listen on both), and the interests. Each test starts
     * as a fresh process would.
     */
    private EventActivity openApp() throws Exception {
        // A null intent makes the other overload start the screen as after a plain login rather
        // than from a link.
        return openApp(null);
    }

    /** Logs Alice in and starts the events screen, with the given intent (a link) or as after the login. */
    private EventActivity openApp(Intent intent) throws Exception {
        // Registered before login, so the address book answers whenever the app first queries
        // ContactsContract.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // loginWithFacebook runs the looper until the login manager reports a real login, so the
        // activity below starts logged in.
        loginWithFacebook("fb-alice");
        // setup takes the activity through its lifecycle up to resumed and visible, so its views
        // and drawer exist when this returns.
        return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs only what is already due on the main looper; replies still on Volley's threads are
        // handled by a later call, which is why waitFor repeats it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        // performClick runs the listener at once; the idle after it lets posted work such as
        // fragment transactions finish before the next step reads views.
        v.performClick();
        idle();
    }

    /** Taps the drawer entry with the given label, as the user does in the open drawer. */
    private static void drawer(EventActivity activity, String label) {
        ExpandableListView nav = (ExpandableListView) activity.findViewById(R.id.event_left_drawer);
        // The label's index among the keys of DrawerActivity.menuItems is used as the group
        // position, so the label must be one of those keys.
        int pos = new ArrayList<String>(DrawerActivity.menuItems.keySet()).indexOf(label);
        // A group view is built only so performItemClick has a view to pass; the click itself goes
        // through the list's flat position, which triggers the drawer's group click listener.
        View row = nav.getExpandableListAdapter().getGroupView(pos, false, null, nav);
        // The packed group position is mapped to a flat row index, which differs from the group
        // index once a group above is expanded: with group 0 open and showing 3 children, group 1
        // sits at flat row 4.
        nav.performItemClick(row, nav.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos)), pos);
        idle();
    }

    private static <T extends Fragment> T fragment(final FragmentManager fm, final String tag) throws Exception {
        // findFragmentByTag alone is not enough, since a fragment is found as soon as its
        // transaction is committed, before it has a view.
        waitFor(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = fm.findFragmentByTag(tag);
                // Resumed means the view is built; a DialogFragment must also have its dialog, so
                // callers can use getDialog().findViewById right after this returns.
                return f != null && f.isResumed() && (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() != null);
            }
        });
        // The cast is unchecked, so a wrong T only shows as a ClassCastException where the caller
        // assigns the result.
        @SuppressWarnings("unchecked")
        T f = (T) fm.findFragmentByTag(tag);
        return f;
    }

    /** The first view of the class in the tree. */
    private static <T extends View> T find(View root, Class<T> type) {
        // A preorder walk: the root is tested first, then each child's subtree in index order, so
        // the first match found is the one nearest the top and left; null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // The id must name a TextView under root, else the cast or getText fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next activity the app started for a result, skipping others. */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult r;
        // Each intent taken off the queue is gone, including those skipped, so a later call only
        // sees intents started after the match.
        while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            Intent i = r.intent;
            // A component-targeted intent is named by its class, an implicit one by its action, so
            // the caller can pass either kind of name.
            String what = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
            if (action.equals(what)) {
                return r;
            }
        }
        // Reached when the queue runs out, so a missing start fails the test here instead of later
        // on a null.
        throw new AssertionError("nothing started for " + action);
    }

    /** Facebook's login screen granting the permissions it was asked for, with the token it hands back. */
    private static void facebookGrants(Activity activity, String... permissions) throws Exception {
        // The login activity must already have been started for a result; its request extra is
        // reused below so the reply matches what was asked.
        ShadowActivity.IntentForResult asked = nextForResult(activity, com.facebook.LoginActivity.class.getName());
        // The new permissions are added to those the active session already holds, so the login's
        // email and user_friends plus create_event make three.
        List<String> granted = new ArrayList<String>(Session.getActiveSession().getPermissions());
        granted.addAll(Arrays.asList(permissions));
        // The token is valid for one hour (3600000 ms) from now.
        AccessToken token = AccessToken.createFromExistingAccessToken("fb-alice",
                new Date(System.currentTimeMillis() + 3600000L), new Date(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, granted);
        // Builds, through reflection, the same serializable result object the login activity would
        // return, from the original request and the new token.
        Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
        tokenResult.setAccessible(true);
        Serializable result = (Serializable) tokenResult.invoke(null, asked.intent.getSerializableExtra("request"), token);
        // receiveResult hands the reply to the activity's onActivityResult under the request code
        // of the intent it was started with.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginActivity:Result", result));
        idle();
    }

    /** Taps the map at a point: the stand-in map calls the click listener the app gave it. */
    private static void tapMap(MapView mapView, LatLng point) throws Exception {
        // Reads the click listener the app set on the map and calls it directly with the point, as
        // a real tap would end up doing.
        Field f = GoogleMap.class.getDeclaredField("onMapClickListener");
        f.setAccessible(true);
        ((GoogleMap.OnMapClickListener) f.get(mapView.getMap())).onMapClick(point);
        idle();
    }

    /** Taps the row that shows the person with this name, as laid out by the list (waits for it to load). */
    private static void clickPerson(final ListView list, final String name) throws Exception {
        // A one-element array so the anonymous Callable can write the row index it finds.
        final int[] at = {-1};
        waitFor(name + " in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every pass scans all rows again, so rows that load between passes are still
                // found; if two rows share the name, the last one wins.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object tag = list.getAdapter().getView(i, null, list).findViewById(R.id.friendsList_friendname).getTag();
                    // The row is matched by the Person set as tag on its name view, not by the
                    // text shown.
                    if (tag instanceof Person && name.equals(((Person) tag).name)) {
                        at[0] = i;
                    }
                }
                // Stays false until the adapter holds the person, so waitFor keeps running the
                // looper until the list data arrive.
                return at[0] >= 0;
            }
        });
        // A fresh row view is built for the click because the list may not have laid out that row.
        View row = list.getAdapter().getView(at[0], null, list);
        // The adapter's own item id is passed, as a real tap on the row would.
        list.performItemClick(row, at[0], list.getAdapter().getItemId(at[0]));
        idle();
    }

    @Test
    public void c1_createEventWithEveryPartOfTheForm() throws Exception {
        // Final so the anonymous Callables below can read the action bar title and strings.
        final EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.create_event));
        final CreateEventFragment create = fragment(activity.getSupportFragmentManager(), CreateEventFragment.TAG);
        View form = create.getView();
        ((EditText) form.findViewById(R.id.create_event_title)).setText("Rooftop Jam");
        ((EditText) form.findViewById(R.id.create_event_description)).setText("Bring a guitar");

        // Ticket link pane.
        click(form.findViewById(R.id.create_event_ticket));
        VerifyLinkFragment link = fragment(activity.getSupportFragmentManager(), VerifyLinkFragment.TAG);
        ((EditText) link.getView().findViewById(R.id.verify_link_url)).setText("tickets.example.com/jam");
        click(link.getView().findViewById(R.id.verify_link_done));
        // The pane adds the http scheme to a bare address, and the ticket row's label shows the
        // resulting link.
        assertEquals("http://tickets.example.com/jam", text(form.findViewById(R.id.create_event_ticket), R.id.create_event_label));

        // Start: tomorrow at 19:30, on the date page then the time page.
        Calendar start = Calendar.getInstance();
        // Seconds and milliseconds are cleared because the picker only sets date, hour and minute,
        // so the millis compared later match exactly.
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 19);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        click(form.findViewById(R.id.create_event_start));
        DialogFragment picker = fragment(create.getChildFragmentManager(), "DateTimeDialog");
        View pickerView = picker.getDialog().findViewById(R.id.datetime_pager);
        // Runs the looper again so the pager's pages are in the tree before find walks it for the
        // DatePicker.
        idle();
        // Calendar.MONTH is zero-based like DatePicker's month argument, so it is passed through
        // unchanged.
        find(pickerView, DatePicker.class).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH));
        // The time page is opened first so its TimePicker is in the pager when find looks for it.
        click(picker.getDialog().findViewById(R.id.datetime_picker_time_tab));
        TimePicker time = find(pickerView, TimePicker.class);
        time.setHour(19);
        time.setMinute(6); // the "30" step of the 5-minute spinner
        click(picker.getDialog().findViewById(R.id.datetime_picker_done));
        long startMillis = start.getTimeInMillis();
        // The expected text comes from the app's own formatter on the same millis, so the check
        // does not depend on the locale's wording.
        assertEquals(FormatUtils.formatTimeForDisplay(startMillis, true),
                text(form.findViewById(R.id.create_event_start), R.id.create_event_option));

        // Location: tap the map next to Mohawk, the backend's geocoder names the address, Done.
        click(form.findViewById(R.id.create_event_location));
        EventMapFragment map = fragment(activity.getSupportFragmentManager(), EventMapFragment.TAG);
        // The point goes to the app's map click listener; the address comes back later from the
        // backend's geocoder.
        tapMap((MapView) map.getView().findViewById(R.id.map), new LatLng(30.2701, -97.7361));
        waitFor("address", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The map screen shows the resolved address as the action bar title;
                // String.valueOf turns a null title into the text null, so the check simply stays
                // false until the title is set.
                return String.valueOf(activity.getActionBar().getTitle()).startsWith("912 Red River St");
            }
        });
        click(map.getView().findViewById(R.id.map_done));
        assertTrue(text(form.findViewById(R.id.create_event_location), R.id.create_event_option).startsWith("912 Red River St"));

        // Categories: tick Music in the grid, Done.
        click(form.findViewById(R.id.create_event_categories));
        final DialogFragment cats = fragment(activity.getSupportFragmentManager(), "InterestsFragment");
        final GridView grid = (GridView) cats.getView().findViewById(R.id.interests_grid);
        waitFor("categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Six is the number of categories in the seed data; the grid fills only after the
                // reply is handled.
                return grid.getAdapter().getCount() == 6;
            }
        });
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // Cells are built fresh by the adapter and matched by their caption, then the check
            // box of the matching cell is tapped.
            if (text(cell, R.id.interests_img_text).equals("Music")) {
                click(cell.findViewById(R.id.interests_status));
            }
        }
        click(cats.getView().findViewById(R.id.interests_save));
        // The row shows the count of ticked categories followed by the label, here one.
        assertEquals("1 " + activity.getString(R.string.category_tagged),
                text(form.findViewById(R.id.create_event_categories), R.id.create_event_option));

        // Invite Ben (a friend) and Grandma (a phone contact).
        pickInvitees(activity, form, "Ben Carter", "Grandma");
        // Invitees from the friend list and from the address book are counted together, so one of
        // each gives two.
        assertEquals("2 " + activity.getString(R.string.friends_invited),
                text(form.findViewById(R.id.create_event_invite_friends), R.id.create_event_option));

        // Photo from the gallery, cropped by the device's crop app.
        click(form.findViewById(R.id.create_event_image));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_image_load));
        // The gallery pick is wrapped in a chooser; the actual pick intent travels as its
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = nextForResult(activity, Intent.ACTION_CHOOSER);
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
        // A real JPEG of 1200 by 900 is written so the app can decode what the gallery returns.
        writeJpeg(Uri.fromFile(photo), 1200, 900);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // After the pick the app starts the crop action, with the picked file as its data.
        ShadowActivity.IntentForResult crop = nextForResult(activity, "com.android.camera.action.CROP");
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        // The crop writes its output where the app asked via EXTRA_OUTPUT; its own result intent
        // carries nothing.
        writeJpeg((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The local image view becomes visible once the cropped file is read back.
        assertEquals(View.VISIBLE, form.findViewById(R.id.create_event_image_local).getVisibility());

        // Public off; Facebook stays on: Done asks Facebook for create_event, which the user grants.
        Switch isPublic = (Switch) form.findViewById(R.id.create_event_public).findViewById(R.id.create_event_switch);
        click(isPublic);
        assertTrue(!isPublic.isChecked());
        click(form.findViewById(R.id.create_event_done));
        // The Facebook switch starts on, so Done first asks Facebook for create_event;
        // facebookGrants answers with that permission added.
        facebookGrants(activity, "create_event");
        waitFor("confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // The dialog must be showing, have a positive button and carry the confirmation
                // message, so an earlier dialog cannot satisfy the wait.
                return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
                        && String.valueOf(shadowOf(d).getMessage()).equals(activity.getString(R.string.create_event_confirm));
            }
        });
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        DialogFragment sms = fragment(activity.getSupportFragmentManager(), "YesNoDialog");
        // Only one invitee comes from the address book, so one SMS is offered.
        assertEquals("Send 1 SMS?", ((TextView) sms.getDialog().findViewById(R.id.message)).getText().toString());
        click(sms.getDialog().findViewById(R.id.yes));

        // The upload, the new event, its details; the SMS to Grandma fails, so the server invites her.
        final String[] created = new String[1];
        waitFor("details of the new event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The new event is found in the backend by its name; its id then forms the details
                // fragment's tag with the drawer label.
                for (Store.Event e : backend.store.events.values()) {
                    if (e.name.equals("Rooftop Jam")) {
                        created[0] = e.id;
                    }
                }
                return created[0] != null && activity.getSupportFragmentManager()
                        .findFragmentByTag(DetailsFragment.TAG + "-" + created[0] + "-Create Event") != null;
            }
        });
        Store.Event e = backend.store.events.get(created[0]);
        assertEquals(Arrays.asList("music"), e.tags);
        // With the public switch off, the event is stored with privacy SECRET.
        assertEquals("SECRET", e.privacy);
        assertEquals("http://tickets.example.com/jam", e.link);
        // Both sides are cut to whole minutes by integer division by 60000: 90000 and 119999 ms
        // both give 1.
        assertEquals(startMillis / 60000, e.start / 60000);
        assertTrue(e.address.startsWith("912 Red River St"));
        // The expected value is boxed so equals compares it with the Integer stored in the status
        // map.
        assertEquals(Integer.valueOf(20), e.status.get("u2"));
        // The picture URL's last path segment must be a key of the store's pictures, which shows
        // the photo reached the backend.
        assertTrue(backend.store.pictures.containsKey(e.picture.substring(e.picture.lastIndexOf('/') + 1)));

        waitFor("the SMS", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The SMS is sent on a later pass of the looper, so the recorded parameters stay
                // null until then.
                return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("512-555-0199", sent.getDestinationAddress());
        assertEquals("I invited you to Lorsato: https://www.appsite.example/download", sent.getText());
        // The sent PendingIntent wraps the intent the radio would broadcast once the send ends.
        Intent radio = shadowOf(sent.getSentIntent()).getSavedIntent();
        // Broadcast with RESULT_ERROR_NO_SERVICE as its result code, as if the send failed; the
        // app's receiver then asks the server to text the invitee instead.
        activity.sendOrderedBroadcast(radio, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        waitFor("server invite", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.texts.size() == 1;
            }
        });
        JSONObject text = backend.store.texts.get(0);
        // The server gets the phone number with digits only, its dashes removed.
        assertEquals("5125550199", text.getString("phone"));
    }

    @Test
    public void c1_doneListsWhatTheFormLacks() throws Exception {
        EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.create_event));
        CreateEventFragment create = fragment(activity.getSupportFragmentManager(), CreateEventFragment.TAG);
        View form = create.getView();
        // Turns the Facebook switch off; it starts on.
        click(form.findViewById(R.id.create_event_facebook).findViewById(R.id.create_event_switch));
        ((EditText) form.findViewById(R.id.create_event_description)).setText("Bring a guitar");
        click(form.findViewById(R.id.create_event_done));
        AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.check_your_details), String.valueOf(shadowOf(errors).getMessage()));
        // Each missing field gets its own line, indented by four spaces and ended by a newline, in
        // the order title, start time, location; the description is filled, so it adds no line.
        assertEquals("    " + activity.getString(R.string.title_error) + "\n    " + activity.getString(R.string.start_time_error)
                + "\n    " + activity.getString(R.string.location_error) + "\n",
                ((TextView) shadowOf(errors).getView()).getText().toString());
        assertEquals(activity.getString(R.string.dismiss), errors.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With the Facebook switch off, Done asked Facebook for nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void c1_invitePickerSelectionIsTheInvitedSet() throws Exception {
        EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.create_event));
        CreateEventFragment create = fragment(activity.getSupportFragmentManager(), CreateEventFragment.TAG);
        View form = create.getView();
        pickInvitees(activity, form, "Ben Carter", "Grandma");
        // Each invitee gets one face in the form's row of faces.
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.create_event_friends)).getChildCount());
        // Reopened, the picker shows both; un-ticking Ben leaves Grandma alone invited.
        pickInvitees(activity, form, "Ben Carter");
        assertEquals("1 " + activity.getString(R.string.friend_invited),
                text(form.findViewById(R.id.create_event_invite_friends), R.id.create_event_option));
        ViewGroup faces = (ViewGroup) form.findViewById(R.id.create_event_friends);
        assertEquals(1, faces.getChildCount());
        // The remaining face's first TextView holds the invitee's name.
        assertEquals("Grandma", find(faces.getChildAt(0), TextView.class).getText().toString());
    }

    @Test
    public void c1_cameraPhotoGoesToTheCrop() throws Exception {
        EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.create_event));
        CreateEventFragment create = fragment(activity.getSupportFragmentManager(), CreateEventFragment.TAG);
        click(create.getView().findViewById(R.id.create_event_image));
        // Registered after the image dialog opens but before capture, so the app's media store
        // call reaches it when it prepares the camera's output.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_image_capture));
        // The camera app writes the photo where it was told (the media store's entry for the app's file)
        // and returns no data of its own.
        ShadowActivity.IntentForResult camera = nextForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        // This is the content Uri built in MediaProvider.call, carrying the file path as its path
        // query parameter.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(output.getQueryParameter("path"));
        writeJpeg(Uri.fromFile(photo), 1600, 1200);
        // No data comes back, so the app must fall back on the output location it chose itself.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        ShadowActivity.IntentForResult crop = nextForResult(activity, "com.android.camera.action.CROP");
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        // The crop asks for a 640 pixel wide output whatever the source size, here 1600.
        assertEquals(640, crop.intent.getIntExtra("outputX", 0));
    }

    /** Opens the invite picker from the form, taps the named rows and Includes. */
    private static void pickInvitees(EventActivity activity, View form, String... names) throws Exception {
        // The picker toggles rows, so naming a person already ticked unticks them; the positive
        // button applies the selection.
        click(form.findViewById(R.id.create_event_invite_friends));
        DialogFragment friends = fragment(activity.getSupportFragmentManager(), "FriendsListFragment");
        // StickyListHeadersListView wraps a plain ListView, and the rows are clicked on that
        // wrapped list.
        ListView rows = ((StickyListHeadersListView) friends.getDialog().findViewById(R.id.friendsList_stickylist))
                .getWrappedList();
        for (String name : names) {
            clickPerson(rows, name);
        }
        click(((AlertDialog) friends.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void c2_interestsScreenSavesTheChoice() throws Exception {
        final EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.menu_interests));
        DialogFragment interests = fragment(activity.getSupportFragmentManager(), "interests");
        final GridView grid = (GridView) interests.getView().findViewById(R.id.interests_grid);
        waitFor("categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the categories and the user's saved interests, so the ticks read
                // below show the loaded choice.
                return grid.getAdapter().getCount() == 6 && InterestManager.hasInterests;
            }
        });
        List<String> shownChecked = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            String name = text(cell, R.id.interests_img_text);
            // Read before any click, so shownChecked records the state as loaded.
            if (((CheckBox) cell.findViewById(R.id.interests_status)).isChecked()) {
                shownChecked.add(name);
            }
            // Tapping the picture toggles the category: Music and Food & Drink start ticked,
            // Sports is turned on and Food & Drink off, so music and sports are saved.
            if (name.equals("Sports") || name.equals("Food & Drink")) {
                click(cell.findViewById(R.id.interests_img));
            }
        }
        assertEquals(Arrays.asList("Music", "Food & Drink"), shownChecked);
        click(interests.getView().findViewById(R.id.interests_save));
        waitFor("saved categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared as sets, so the order in which the categories are saved does not
                // matter.
                return new HashSet<String>(backend.store.users.get("u1").categories)
                        .equals(new HashSet<String>(Arrays.asList("music", "sports")));
            }
        });
        // Saving also removes the dialog.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("interests") == null);
    }

    /** Waits for the profile header, then returns the relation button. */
    private static FlatButton profile(final EventActivity activity, final String name) throws Exception {
        // Waits until the profile's header shows the given name, since the fragment exists before
        // its data arrive.
        waitFor(name + "'s profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UserFragment u = (UserFragment) activity.getSupportFragmentManager().findFragmentByTag(UserFragment.TAG);
                return u != null && u.getView() != null && text(u.getView(), R.id.user_name).equals(name);
            }
        });
        return (FlatButton) activity.getSupportFragmentManager().findFragmentByTag(UserFragment.TAG).getView()
                .findViewById(R.id.user_friendfollow);
    }

    private static void waitForLabel(final FlatButton button, final String label) throws Exception {
        waitFor("button " + label, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button's first TextView carries its label.
                return label.equals(find(button, TextView.class).getText().toString());
            }
        });
    }

    @Test
    public void c3_profileTabsAndAddFriend() throws Exception {
        final EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.menu_my_profile));
        FlatButton own = profile(activity, "Alice Walker");
        // On the user's own profile the relation button is hidden.
        assertEquals(View.GONE, own.getVisibility());
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.getSupportFragmentManager()
                .findFragmentByTag(UserFragment.TAG).getView().findViewById(R.id.sliding_tab);
        final ViewPager pager = (ViewPager) activity.getSupportFragmentManager()
                .findFragmentByTag(UserFragment.TAG).getView().findViewById(R.id.list_pager);
        waitFor("tab counts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Page titles carry their count in parentheses; pages 1 and 3 are Friends and
                // Followers.
                return ("(2) " + activity.getString(R.string.friends)).equals(pager.getAdapter().getPageTitle(1))
                        && ("(1) " + activity.getString(R.string.followers)).equals(pager.getAdapter().getPageTitle(3));
            }
        });
        // The Following tab lists Dan; his row opens his profile.
        click(((ViewGroup) tabs.getChildAt(0)).getChildAt(2));
        assertEquals(2, pager.getCurrentItem());
        idle();
        ListView following = find(((ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2)).getView(), ListView.class);
        // Taps the first row, the only one in the seed data.
        following.performItemClick(following.getAdapter().getView(0, null, following), 0, 0);
        idle();
        FlatButton dan = profile(activity, "Dan Evans");
        waitForLabel(dan, activity.getString(R.string.add_friend));
        click(dan);
        waitFor("Alice's request to Dan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both relations are compared exactly to these flag sets, so no other bit may be
                // set; the requesting side holds REQUESTS, the other side INVITES.
                return backend.store.users.get("u1").relation("u4") == (Store.REQUESTS | Store.FOLLOWS | Store.LEADS)
                        && backend.store.users.get("u4").relation("u1") == (Store.INVITES | Store.FOLLOWS | Store.LEADS);
            }
        });
        waitForLabel(dan, activity.getString(R.string.friend_requested));
    }

    @Test
    public void c3_relationButtonAcceptsAndUnfriends() throws Exception {
        // Erin has sent Alice a friend request: her profile (from a link) offers to accept it.
        EventActivity activity = openApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/users/u5")));
        FlatButton erin = profile(activity, "Erin Foster");
        waitForLabel(erin, activity.getString(R.string.accept_friend_request));
        click(erin);
        waitFor("Erin a friend", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the FRIENDS bit is tested.
                return (backend.store.users.get("u1").relation("u5") & Store.FRIENDS) != 0;
            }
        });
        waitForLabel(erin, activity.getString(R.string.friends));
        // The profile reloads: Alice is now among Erin's friends.
        final ViewPager pager = (ViewPager) activity.getSupportFragmentManager()
                .findFragmentByTag(UserFragment.TAG).getView().findViewById(R.id.list_pager);
        final String oneFriend = "(1) " + activity.getString(R.string.friends);
        waitFor("reloaded profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return oneFriend.equals(pager.getAdapter().getPageTitle(1));
            }
        });
        // Tapping Friends asks first; Yes ends the friendship.
        click(erin);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(activity.getString(R.string.remove_friend_confirmation), "Erin Foster"),
                String.valueOf(shadowOf(sure).getMessage()));
        click(sure.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor("Erin no friend", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ending the friendship must clear FOLLOWS as well as FRIENDS.
                return (backend.store.users.get("u1").relation("u5") & (Store.FRIENDS | Store.FOLLOWS)) == 0;
            }
        });
        waitForLabel(erin, activity.getString(R.string.follow));
    }

    @Test
    public void c4_notificationSettingSilencesThatKindOfPush() throws Exception {
        EventActivity activity = openApp();
        drawer(activity, activity.getString(R.string.menu_manage_notifications));
        Fragment settings = fragment(activity.getSupportFragmentManager(), ManageNotifFragment.TAG);
        SelectableSetting chat = (SelectableSetting) settings.getView().findViewById(R.id.setting_chat);
        // Chat notifications start on.
        assertTrue(chat.isChecked());
        click(chat);
        // The setting's callback writes straight to Preferences.
        assertTrue(!Preferences.get(activity).isNotificationChat());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        push(activity, "7", "New message", "chatMessage");
        // The notification is looked up under the same number as the push's type.
        Notification silent = shadowOf(nm).getNotification(7);
        assertEquals("New message", shadowOf(silent).getContentTitle().toString());
        // Silenced means posted with its title but with no sound and no vibration pattern.
        assertTrue(silent.sound == null && silent.vibrate == null);
        push(activity, "2", "Ben is going", "in");
        // A push of another kind keeps its sound.
        assertNotNull(shadowOf(nm).getNotification(2).sound);
    }

    /** A push as GCM delivers it: the receiver hands it to the service, which the host runs. */
    private static void push(Context context, String type, String alert, String kind) {
        // Addressed to the app's package, so only its own GCM receiver gets it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("type", type).putExtra("title", alert).putExtra("alert", alert).putExtra("kind", kind);
        context.sendBroadcast(gcm);
        idle();
        // Robolectric records the service start instead of running it, so the recorded intent is
        // taken here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The IntentService is built and run by hand with that intent, then the looper posts its
        // result.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        idle();
    }

    @Test
    public void c5_webPaneStepsBackThroughItsPages() throws Exception {
        // Alice hosts e2; its page (opened from a link) offers the analytics in the web pane.
        final EventActivity activity = openApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/events/e2")));
        final View[] analytics = new View[1];
        waitFor("host analytics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A details screen opened from a link is tagged with the event id and external.
                Fragment d = activity.getSupportFragmentManager().findFragmentByTag(DetailsFragment.TAG + "-e2-external");
                analytics[0] = d == null || d.getView() == null ? null : d.getView().findViewById(R.id.event_details_analytics);
                return analytics[0] != null && analytics[0].getVisibility() == View.VISIBLE;
            }
        });
        click(analytics[0].findViewById(R.id.event_details_analytics_webview));
        Fragment web = fragment(activity.getSupportFragmentManager(), WebFragment.TAG);
        WebView view = (WebView) web.getView().findViewById(R.id.webview);
        String first = shadowOf(view).getLastLoadedUrl();
        // The pane first loads the event's analytics page.
        assertTrue(first, first.endsWith("/www.appsite.example/events/e2/analytics"));
        // The user follows a link in the page.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Reporting the first page finished, then the link and the second page, gives the pane a
        // page to step back to.
        client.onPageFinished(view, first);
        String second = first.replace("/events/e2/analytics", "/events/e2");
        client.shouldOverrideUrlLoading(view, second);
        client.onPageFinished(view, second);
        // The first back returns to the earlier page inside the pane without closing it.
        activity.onBackPressed();
        idle();
        assertEquals(first, shadowOf(view).getLastLoadedUrl());
        assertTrue(web.isAdded());
        // With no earlier page left, the next back closes the pane.
        activity.onBackPressed();
        idle();
        assertTrue(!web.isAdded());
    }

    @Test
    public void c6_quickAddDialogHandsBackTheText() throws Exception {
        EventActivity activity = openApp();
        final List<String> got = new ArrayList<String>();
        StringCallback callback = new StringCallback() {
            @Override
            public void done(String text) {
                got.add(text);
            }
        };
        Utils.showQuickAddDialog(activity, "Name the group", callback);
        DialogFragment add = fragment(activity.getSupportFragmentManager(), "QuickAddDialog");
        assertEquals("Name the group", ((TextView) add.getDialog().findViewById(R.id.message)).getText().toString());
        ((EditText) add.getDialog().findViewById(R.id.text)).setText("Climbing crew");
        click(add.getDialog().findViewById(R.id.add));
        Utils.showQuickAddDialog(activity, "Name the group", callback);
        DialogFragment cancel = fragment(activity.getSupportFragmentManager(), "QuickAddDialog");
        click(cancel.getDialog().findViewById(R.id.cancel));
        // The typed text comes first, then null from the cancelled dialog.
        assertEquals(Arrays.asList("Climbing crew", null), got);
        // Both dialogs are removed once answered.
        assertTrue(!add.isAdded() && !cancel.isAdded());
    }

    private static void writeJpeg(Uri uri, int width, int height) throws Exception {
        // The stream is opened on uri.getPath(), so only file Uris work here.
        OutputStream out = new FileOutputStream(uri.getPath());
        // A new bitmap of the given size is written at JPEG quality 90.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void c2_interestsUnderTheOldKeyOutliveTheirFirstRead() {
        // Writes the interests straight into the preferences file under the key Interests,
        // bypassing Preferences.
        LorsaTo.theApp.getSharedPreferences("lorsato_prefs", 0).edit()
                .putStringSet("Interests", new HashSet<String>(Arrays.asList("music"))).commit();
        assertEquals(Arrays.asList("music"), Preferences.get(LorsaTo.theApp).getInterests());
        // A second read must give the same list, so reading once does not lose the interests.
        assertEquals(Arrays.asList("music"), Preferences.get(LorsaTo.theApp).getInterests());
    }

    @Test
    public void c1_refusedPhotoUploadCreatesNoEvent() throws Exception {
        loginWithFacebook("fb-alice");
        final List<String> got = new ArrayList<String>();
        // The event count before the call, to show no event was added.
        int events = backend.store.events.size();
        // Calls the API directly with a small 8 by 8 bitmap, without going through the form.
        LorsaTo.theApp.getApi().sendServerCreateEvent(new JSONObject("{\"event\":{\"name\":\"Rooftop Jam\",\"startTime\":\"2030-01-01T20:00:00Z\"}}"),
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new com.lorsato.events.api.APIResponse<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject reply) {
                        got.add("created");
                    }

                    @Override
                    public void onError(Exception e) {
                        got.add("failed");
                    }
                });
        // Polls up to 1500 times 10 ms, 15 s, for the backend to record the upload address.
        for (int i = 0; i < 1500 && backend.store.uploads.isEmpty(); i++) {
            Thread.sleep(10); // the reply is not handled yet: the main looper is not run here
        }
        synchronized (backend.store) {
            backend.store.uploads.clear(); // the signed address no longer takes the photo
        }
        waitFor("the upload answered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        // Waits and runs the looper once more, so a late success callback would also land and
        // break the list check.
        Thread.sleep(500);
        idle();
        assertEquals(Arrays.asList("failed"), got);
        // The refused upload leaves the backend's event count unchanged.
        assertEquals(events, backend.store.events.size());
    }

    @Test
    public void c3_pastEventCardShowsItsMonthAndDay() {
        // Fourteen days of 86400000 ms each, 1209600000 ms back.
        long twoWeeksAgo = System.currentTimeMillis() - 14 * 86400000L;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(twoWeeksAgo);
        // Month names come from the resource array, indexed by the zero-based Calendar.MONTH.
        String month = LorsaTo.theApp.getResources().getStringArray(R.array.month_array)[day.get(Calendar.MONTH)];
        String shown = FormatUtils.formatTimeForDisplay(twoWeeksAgo, true);
        // Expects the month name, the day and a comma: day 5 of month index 2 gives month_array[2]
        // followed by 5 and a comma.
        assertTrue(shown, shown.startsWith(month + " " + day.get(Calendar.DAY_OF_MONTH) + ", "));
    }

    @Test
    public void c1_pointPickedOnTheMapOutlivesAPause() throws Exception {
        loginWithFacebook("fb-alice");
        // The controller is kept so the lifecycle can be driven below.
        ActivityController<EventActivity> app = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = app.get();
        drawer(activity, activity.getString(R.string.create_event));
        CreateEventFragment create = fragment(activity.getSupportFragmentManager(), CreateEventFragment.TAG);
        click(create.getView().findViewById(R.id.create_event_location));
        EventMapFragment map = fragment(activity.getSupportFragmentManager(), EventMapFragment.TAG);
        tapMap((MapView) map.getView().findViewById(R.id.map), new LatLng(30.2701, -97.7361));
        // The screen goes off and on again before the user taps Done.
        app.pause().resume();
        click(map.getView().findViewById(R.id.map_done));
        // A delta of 0 requires the tapped point to come through exactly unchanged.
        assertEquals(30.2701, create.getMapLocation().latitude, 0);
        assertEquals(-97.7361, create.getMapLocation().longitude, 0);
    }

    @Test
    public void c5_backLeavesNormallyOnceTheWebPaneIsClosed() throws Exception {
        EventActivity activity = openApp();
        EventUtils.showWebFragment(activity, "https://deals.example/d1");
        Fragment web = fragment(activity.getSupportFragmentManager(), WebFragment.TAG);
        WebView view = (WebView) web.getView().findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "https://deals.example/d1");
        // One navigation inside the pane, so it has an earlier page that back could step to.
        client.shouldOverrideUrlLoading(view, "https://deals.example/d2");
        // Popular from the drawer closes the panes above the home feed, the web pane among them.
        drawer(activity, activity.getString(R.string.menu_popular));
        assertTrue(!web.isAdded());
        activity.onBackPressed();
        // With the pane gone, back no longer steps through its pages and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
