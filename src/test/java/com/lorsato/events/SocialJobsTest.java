/*
 * End-to-end tests of chat, notifications, friend pickers, contacts and SMS invites, run in
 * Robolectric against the test backend, whose in-memory store the tests read and write under its
 * own lock. Helpers act as a user would: they open event details, tap list rows and drawer items,
 * and draw frames so drawers can slide. Each step then waits for a condition on the screen or in
 * the store. Pushes go in as broadcasts, and the service they start is run by hand, while a fake
 * contacts provider serves the phone's address book. Tests keep their EventActivity controller in
 * a field, so that the @After step can destroy it and shut down the shared PubNub client.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorsato.backend.Store;
import com.lorsato.events.adapter.FriendsListAdapter;
import com.lorsato.events.api.API;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.db.ChatsDatasource;
import com.lorsato.events.db.NotificationsDbAdapter;
import com.lorsato.events.gcm.GcmIntentService;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.menu.DrawerItem;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.ChatMessage;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.activity.MainFragmentActivity;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.UserFragment;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SocialJobsTest extends AppTestCase {

    /**
     * Set by start() and by the tests that build EventActivity themselves; closeActivity tears
     * down whatever it holds after each test.
     */
    private ActivityController<EventActivity> controller;

    /**
     * Logs in before building the activity, so the activity is created with the user already
     * logged in.
     */
    private EventActivity start() throws Exception {
        loginWithFacebook("fb-alice");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        return controller.get();
    }

    /**
     * An activity left running keeps its Facebook session listener and would answer the next
     * test's login; the app's shared PubNub client keeps long-polling.
     */
    @After
    public void closeActivity() throws Exception {
        // Skips an activity the test has already destroyed, and tests that never built one through
        // this field.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The client sits in a private field of the ChatHandler singleton, so it is read by
        // reflection. It stays null when no chat was opened, and then there is nothing to shut
        // down.
        Field f = ChatHandler.class.getDeclaredField("pubnub");
        f.setAccessible(true);
        Pubnub pubnub = (Pubnub) f.get(ChatHandler.getInstance());
        if (pubnub != null) {
            pubnub.shutdown();
        }
    }

    /** A second PubNub client, as another user's phone would have, on the replacement server. */
    private static Pubnub otherClient() {
        return new Pubnub("pub-c-lorsato-local", "sub-c-lorsato-local") {
            @Override
            protected String getPubnubUrl() {
                // API.rebase moves the library's default URL onto the server the app under test
                // uses, so both clients share the same channels.
                return API.rebase(super.getPubnubUrl());
            }
        };
    }

    private DetailsFragment openDetails(final EventActivity activity, final String eventId) throws Exception {
        EventUtils.showDetailsFragment(activity, eventId, "listActivity");
        // The tag must be built as TAG-eventId-origin, the same way the app tags the fragment, or
        // the lookup below never finds it.
        final String tag = DetailsFragment.TAG + "-" + eventId + "-listActivity";
        waitFor("details of " + eventId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                // The condition waits for a non-empty title, not just an added fragment, because
                // the title fills in only once the event's data has loaded.
                return f != null && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.eventDetails_title)).getText().length() > 0;
            }
        });
        return (DetailsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Event details of e1, then a tap on its chat's thumbnail. */
    private void openChatFromEvent(final EventActivity activity) throws Exception {
        DetailsFragment details = openDetails(activity, "e1");
        final ViewGroup chats = (ViewGroup) details.getView().findViewById(R.id.eventDetails_view_chat_container);
        waitFor("chat thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chats.getChildCount() > 0;
            }
        });
        // Thumbnails are filled in from the chat list the app loads, so the first child can only
        // be tapped after the wait above.
        chats.getChildAt(0).performClick();
        // The chat counts as open only once the server's existing message shows in the list.
        waitFor("server messages", listShows(activity, "Me! Meet at 8?"));
    }

    /** Taps the row of a friend picker that shows this name, as the list hands the tap on. */
    private static void tapRow(StickyListHeadersListView sticky, String name) {
        ListView list = sticky.getWrappedList();
        int i = rowIndex(list, name);
        if (i < 0) {
            throw new AssertionError("no row " + name);
        }
        // The row comes from getView rather than from the list's children, so the tap works
        // whether or not the list has laid out its rows.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    private static int rowIndex(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows without a friend-name view are skipped, so only rows that show a person can
            // match.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.friendsList_friendname);
            if (text != null && name.equals(text.getText().toString())) {
                return i;
            }
        }
        // -1 means no row shows the name; tapRow turns that into an AssertionError, and rowShown
        // turns it into false.
        return -1;
    }

    private static Callable<Boolean> rowShown(final StickyListHeadersListView sticky, final String name) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowIndex(sticky.getWrappedList(), name) >= 0;
            }
        };
    }

    private static Integer memberStatus(String chatId, String userId) {
        // Server threads change the store, so every read here takes the store's lock. The value is
        // the member's status code, or null if the user is not a member.
        synchronized (backend.store) {
            return backend.store.chats.get(chatId).members.get(userId);
        }
    }

    /** Taps the notification icon in the action bar and lets the drawer slide open. */
    private static void openNotificationDrawer(EventActivity activity) {
        // Frames are drawn first so the action bar's view is in place before its icon is tapped,
        // and again after the tap so the drawer can finish sliding.
        drawFrames(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.findItem(R.id.action_notification).getActionView().findViewById(R.id.notification_icon).performClick();
        drawFrames(activity);
        assertTrue(activity.drawerLayout.isNotifDrawerOpen());
    }

    /** Draws the window frame by frame for most of a second, as the screen would while a drawer slides. */
    private static void drawFrames(EventActivity activity) {
        View window = activity.getWindow().getDecorView();
        // One bitmap the size of the window takes every frame; the pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 50 frames of 16 ms each move the main looper's clock 800 ms, with a draw before each
        // step.
        for (int i = 0; i < 50; i++) {
            window.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Taps a row of a plain list the way the list hands the tap on. */
    private static void tapListRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /**
     * A push as Google's push service delivers it to the app's receiver; the service it starts is
     * then run as the device would run it.
     */
    static void push(String... extras) {
        // The action and category are the ones a push broadcast carries for this app's package.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lorsato.events");
        // Extras come in key, value pairs, so an odd count throws on the last key, which has no
        // value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LorsaTo.theApp.sendBroadcast(intent);
        // Idling lets the receiver run, and the receiver starts the push service instead of
        // handling the push itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(LorsaTo.theApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services, so the service is created and given its start
        // command here with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    static Notification postedNotification(final int id) throws Exception {
        final NotificationManager nm = (NotificationManager) LorsaTo.theApp.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A notification counts once the shadow NotificationManager holds one under this
                // id. The tests use id 0.
                return shadowOf(nm).getNotification(id) != null;
            }
        });
        return shadowOf(nm).getNotification(id);
    }

    /** The phone's address book, served as the contacts provider serves Phone rows. */
    public static class DeviceContacts extends DeviceProvider {
        static final Object[][] ROWS = {
                // name, number, starred, times contacted
                {"Zoe Park", "512-555-0177", 1, 2},
                {"Grandma", "(512) 555-0199", 0, 40},
                {"Erin F", "512 555 0105", 0, 5},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The rows are copied so the sort leaves ROWS in declared order for the next query.
            List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(ROWS));
            // Only a sort order that begins with the starred column ranks the rows; any other
            // sort, and the selection and its arguments, are ignored, so every query returns all
            // three rows.
            final boolean ranked = sortOrder != null && sortOrder.startsWith(Phone.STARRED);
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    // Ranked order puts starred rows first, then rows with more contacts, and
                    // breaks ties by name. That gives "Zoe Park" (starred), "Grandma" (40
                    // contacts), "Erin F" (5). Unranked order is by name alone: "Erin F",
                    // "Grandma", "Zoe Park".
                    if (ranked && !a[2].equals(b[2])) {
                        return (Integer) b[2] - (Integer) a[2];
                    }
                    if (ranked && !a[3].equals(b[3])) {
                        return (Integer) b[3] - (Integer) a[3];
                    }
                    return ((String) a[0]).compareTo((String) b[0]);
                }
            });
            List<String> columns = Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.STARRED, Phone.TIMES_CONTACTED);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Each requested column is mapped to its slot in the row. The projection must
                    // be non-null and ask only for these four columns, because an unknown column
                    // has index -1 and throws.
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    /** Logs in as Alice with the address book on the phone and the server's settings in. */
    private static void loginWithContacts() throws Exception {
        // The provider is registered before login so that the app's first reads of contacts
        // already find the address book.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        loginWithFacebook("fb-alice");
        waitFor("settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // smsConfirmationText is set only once the server's settings have been fetched,
                // and the SMS tests need those settings.
                return LorsaTo.theApp.getSettings().smsConfirmationText != null;
            }
        });
    }

    /** The radio's answer to the text the app just sent; returns that text's parameters. */
    private static ShadowSmsManager.TextSmsParams radioAnswers(int result) throws Exception {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("a text sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        // Clearing the last text means the next call waits for a new send rather than finding this
        // one again.
        sms.clearLastSentTextMessageParams();
        // The sent PendingIntent is fired with the given result code, as the radio would report
        // it, so the app's delivery handling runs with that code.
        sent.getSentIntent().send(LorsaTo.theApp, result, null);
        return sent;
    }

    private static DialogFragment dialogShown(final EventActivity activity, final String tag) throws Exception {
        waitFor("dialog " + tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps an item of the navigation drawer, as a finger on its row would. */
    private static void tapDrawerItem(EventActivity activity, String text) {
        ExpandableListView nav = (ExpandableListView) activity.findViewById(R.id.event_left_drawer);
        ExpandableListAdapter menu = nav.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (text.equals(((DrawerItem) menu.getGroup(g)).getText())) {
                // performItemClick takes the flat position, which counts the children of expanded
                // groups. With group 0 open and two children shown, group 1 sits at flat position
                // 3.
                int flat = nav.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                nav.performItemClick(menu.getGroupView(g, false, null, nav), flat, menu.getGroupId(g));
                return;
            }
        }
        throw new AssertionError("no drawer item " + text);
    }

    /** The list on the friends pane's current tab, once it shows this name. */
    private static ListView friendsTab(final EventActivity activity, final String name) throws Exception {
        // The callable cannot assign a local variable, so it hands the matching list out through
        // this one-slot array.
        final ListView[] found = new ListView[1];
        waitFor(name + " on the current tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager pager = (ViewPager) activity.findViewById(R.id.list_pager);
                // The adapter is asked for the current page's fragment; until that page has
                // created its view the list is null and the check keeps waiting.
                Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
                ListView list = page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.friend_layout_listview);
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    // Rows are matched by their Person item's name, not by the text on screen.
                    if (name.equals(((Person) list.getAdapter().getItem(i)).name)) {
                        found[0] = list;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Unlike rowIndex, this reads the adapter's Person items and throws when the name is missing
     * instead of returning -1.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Person) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static Callable<Boolean> listShows(final EventActivity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.chat_message_list);
                // The list is null while no chat pane is shown, so the condition stays false until
                // the chat opens.
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    if (text.equals(((ChatMessage) list.getAdapter().getItem(i)).getContent())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void s4_chatLoadsLiveMessagesAndSends() throws Exception {
        final EventActivity activity = start();
        openChatFromEvent(activity);

        // Carla writes from her phone: the message arrives live over PubNub.
        JSONObject carla = new ChatMessage("Carla", "u3", "Running late", new Date()).toJSON();
        // A separate client publishes on channel c1 as another device would, so the message
        // reaches the app only through its live subscription.
        Pubnub carlasPhone = otherClient();
        carlasPhone.publish("c1", carla, new Callback() {
        });
        waitFor("live message", listShows(activity, "Running late"));
        // The extra client is shut down here so its polling does not outlive the test; the app's
        // own client is shut down in closeActivity.
        carlasPhone.shutdown();

        EditText box = (EditText) activity.findViewById(R.id.chat_write_message);
        box.setText("On my way");
        activity.findViewById(R.id.chat_send_message).performClick();
        waitFor("own message back from PubNub", listShows(activity, "On my way"));
        waitFor("box cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) activity.findViewById(R.id.chat_write_message)).getText().length() == 0;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.chat_message_list);
        // The last row should be the message just sent, and own messages use the right-hand
        // bubble.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_message_right).getVisibility());
        assertEquals("On my way", ((TextView) row.findViewById(R.id.chat_message_right_text)).getText().toString());
        waitFor("message stored on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (backend.store) {
                    Store.Chat c = backend.store.chats.get("c1");
                    // The newest message stored on the server must carry this text and sender u1,
                    // which shows that the app also posted it to the backend.
                    JSONObject last = c.messages.get(c.messages.size() - 1);
                    return "On my way".equals(last.optString("text"))
                            && "u1".equals(last.getJSONObject("sender").optString("userId"));
                }
            }
        });

        // Read while on screen: the read time is kept on the device and nothing counts as unread.
        ChatsDatasource db = new ChatsDatasource(activity);
        db.open();
        Map<String, Long> read = db.getAllChatsLastRead();
        db.close();
        // The read time stored on the device must fall within the last 60000 ms, that is, one
        // minute.
        assertTrue(read.get("c1") > System.currentTimeMillis() - 60000);
        assertEquals(0, ChatHandler.getInstance().getSpecificChat("e1", "c1").getUnreadCount());

        // The event link goes back to the event the chat was opened from.
        activity.findViewById(R.id.chat_event_link).performClick();
        waitFor("back on the event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.chat_message_list) == null
                        && activity.findViewById(R.id.eventDetails_title) != null;
            }
        });
    }
    @Test
    public void s5_chatMembersAddAndRemove() throws Exception {
        final EventActivity activity = start();
        openChatFromEvent(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared first so that its items match the open chat before the add-friends
        // action is fired.
        activity.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_addFriends, 0);
        // Idling shows the members dialog that the action opens.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment members = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Members_list");
        AlertDialog dialog = (AlertDialog) members.getDialog();
        final StickyListHeadersListView list = (StickyListHeadersListView) dialog.findViewById(R.id.friendsList_stickylist);
        // Waiting for a friend row first ensures the friend list has loaded before any row is
        // tapped.
        waitFor("friends in the members list", rowShown(list, "Dan Evans"));
        // Tapping toggles membership: u3 starts as a member and is taken out, and u4 is added.
        tapRow(list, "Carla Diaz");
        tapRow(list, "Dan Evans");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("members changed on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // u4 must end with the same code u1 holds as a member (checked below), and u3 with
                // the code s4_chatMissingFromTheChatListStillSends sets for a user who left.
                return Integer.valueOf(10).equals(memberStatus("c1", "u4")) && Integer.valueOf(20).equals(memberStatus("c1", "u3"));
            }
        });
        assertEquals(Integer.valueOf(10), memberStatus("c1", "u1"));
    }

    @Test
    public void s6_startChatFromEventDetails() throws Exception {
        final EventActivity activity = start();
        // e1 shows Alice's chat with Ben and Carla: its last message and two unread.
        DetailsFragment e1 = openDetails(activity, "e1");
        final ViewGroup chats = (ViewGroup) e1.getView().findViewById(R.id.eventDetails_view_chat_container);
        waitFor("chat thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chats.getChildCount() > 0;
            }
        });
        assertEquals("Me! Meet at 8?", ((TextView) chats.getChildAt(0).findViewById(R.id.view_chat_message)).getText().toString());
        // The thumbnail shows the chat's unread message count.
        assertEquals("2", ((TextView) chats.getChildAt(0).findViewById(R.id.view_chat_unread_count)).getText().toString());

        // e2 (Alice hosts it) has no chat yet: start one.
        DetailsFragment e2 = openDetails(activity, "e2");
        View create = e2.getView().findViewById(R.id.eventDetails_create_chat);
        // The create button is shown for e2 because e2 has no chat yet.
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        waitFor("chat pane with its members dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Creating a chat opens its pane and, at the same time, the members dialog for
                // choosing who joins.
                return activity.findViewById(R.id.chat_message_list) != null
                        && activity.getSupportFragmentManager().findFragmentByTag("Members_list") != null;
            }
        });
        synchronized (backend.store) {
            boolean found = false;
            for (Store.Chat c : backend.store.chats.values()) {
                // The loop checks every chat without stopping early; found ends true if any chat
                // belongs to e2 and was created by u1.
                found |= c.eventId.equals("e2") && c.creatorId.equals("u1");
            }
            assertTrue(found);
        }
    }
    @Test
    public void s7_chatListAndUnreadBadgeInDrawer() throws Exception {
        final EventActivity activity = start();
        openNotificationDrawer(activity);
        final ListView chats = (ListView) activity.findViewById(R.id.notifications_chat_list);
        waitFor("chat list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one chat should be listed for this user.
                return chats.getAdapter().getCount() == 1;
            }
        });
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("Indie Night at Mohawk", ((TextView) row.findViewById(R.id.chat_event_name)).getText().toString());
        assertEquals("Me! Meet at 8?", ((TextView) row.findViewById(R.id.chat_last_message)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.chat_unread_count)).getText().toString());
        TextView badge = (TextView) activity.findViewById(R.id.chat_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows "1" while that chat holds 2 unread messages, so it counts chats with
        // unread messages, not messages.
        assertEquals("1", badge.getText().toString());

        tapListRow(chats, 0);
        waitFor("chat opened from the drawer", listShows(activity, "Me! Meet at 8?"));
        // Opening the chat from the drawer marks it read, so no chat counts as unread afterwards.
        assertEquals(0, ChatHandler.getInstance().getUnreadChats());
    }
    @Test
    public void s9_pushIsStoredAndShownInStatusBar() throws Exception {
        loginWithFacebook("fb-alice");
        // "kind" and "chat" let the stored row link back to chat c1.
        push("type", "0", "title", "Ben", "alert", "? Ben wrote in Indie Night at Mohawk", "event", "e1", "chat", "c1",
                "kind", "chatMessage");
        Notification n = postedNotification(0);
        assertEquals("Ben", shadowOf(n).getContentTitle().toString());
        // The expected content text is the alert without its first two characters, and the stored
        // alert column holds the same shortened text.
        assertEquals("Ben wrote in Indie Night at Mohawk", shadowOf(n).getContentText().toString());
        assertNotNull(n.vibrate);
        // The notification must also be written to the app's notifications database, not just
        // posted to the status bar.
        Cursor rows = LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor();
        assertTrue(rows.moveToFirst());
        assertEquals("c1", rows.getString(rows.getColumnIndex(NotificationsDbAdapter.COL_CHATID)));
        assertEquals("Ben wrote in Indie Night at Mohawk", rows.getString(rows.getColumnIndex(NotificationsDbAdapter.COL_ALERT)));
        rows.close();
    }
    @Test
    public void s10_tapOnNotificationOpensEvent() throws Exception {
        loginWithFacebook("fb-alice");
        push("type", "0", "title", "Ben", "alert", "Ben is going to Indie Night at Mohawk", "event", "e1", "kind", "in");
        // Sending the notification's PendingIntent acts as a tap; the idle lets the activity start
        // be recorded.
        postedNotification(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(LorsaTo.theApp).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the intent the tap started and kept in controller so that
        // cleanup destroys it.
        controller = Robolectric.buildActivity(EventActivity.class, open).setup();
        final EventActivity activity = controller.get();
        waitFor("event details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The origin part of the tag is "notification", which shows the details pane was
                // opened from the notification.
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(DetailsFragment.TAG + "-e1-notification");
                return f != null && f.getView() != null && "Indie Night at Mohawk".equals(
                        ((TextView) f.getView().findViewById(R.id.eventDetails_title)).getText().toString());
            }
        });
    }
    @Test
    public void s8_notificationCentreOpensAndClears() throws Exception {
        loginWithFacebook("fb-alice");
        push("type", "0", "title", "Carla", "alert", "Carla invited you to Modern Prints Opening", "event", "e4", "kind", "share");
        // The second push has a different type and carries a user instead of an event.
        push("type", "1", "title", "Erin", "alert", "Erin sent you a friend request", "user", "u5", "kind", "friend");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        final EventActivity activity = controller.get();
        openNotificationDrawer(activity);
        final ListView list = (ListView) activity.findViewById(R.id.notifications_list);
        waitFor("stored notifications", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // Newest first.
        assertEquals("Erin sent you a friend request",
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.notif_title)).getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared so the notification count in the action bar is current before it is
        // read.
        activity.onPrepareOptionsMenu(menu);
        assertEquals("2", ((TextView) menu.findItem(R.id.action_notification).getActionView()
                .findViewById(R.id.notification_count)).getText().toString());

        tapListRow(list, 0);
        waitFor("Erin's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(UserFragment.TAG);
                return f != null && f.isVisible();
            }
        });
        // Opening a notification takes it off the list, so the count drops from 2 to 1.
        assertEquals(1, list.getAdapter().getCount());

        // The drawer is opened again before the trash button is used.
        openNotificationDrawer(activity);
        activity.findViewById(R.id.delete_trash).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing empties both the list on screen and the rows stored in the database.
        assertEquals(0, list.getAdapter().getCount());
        Cursor rows = LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor();
        assertEquals(0, rows.getCount());
        rows.close();
    }
    @Test
    public void s11_pushRegistrationThenDeviceRegisteredAfterLogin() throws Exception {
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        waitFor("push registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The start activity registers for pushes on its own, and the registration id
                // stored in preferences shows that it finished.
                return Preferences.get(LorsaTo.theApp).getGCMRegistrationId() != null;
            }
        });
        final String regid = Preferences.get(LorsaTo.theApp).getGCMRegistrationId();
        // The backend holds no device for u1 before login, so the later check can only pass
        // through the login.
        assertTrue(backend.store.users.get("u1").devices.isEmpty());
        // The login pane stands aside while the test logs in with a Facebook token.
        main.pause().stop().destroy();
        loginWithFacebook("fb-alice");
        // After login the app sends the stored registration id to the backend as one of u1's
        // devices.
        waitFor("device registered with the backend", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    return backend.store.users.get("u1").devices.contains(regid);
                }
            }
        });
    }
    @Test
    public void s1_includeFriendsTextsContactsAndSendsInterest() throws Exception {
        loginWithContacts();
        // The "client" arm makes the app try to send the SMS from the phone itself before anything
        // else.
        Preferences.get(LorsaTo.theApp).setABTestMode(ABTest.CLIENT_SIDE_SMS_INCLUDE_FRIENDS, "client");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        final EventActivity activity = controller.get();
        DetailsFragment details = openDetails(activity, "e6");
        details.getView().findViewById(R.id.event_card_interested).performClick();
        AlertDialog dialog = (AlertDialog) dialogShown(activity, "Friends_list").getDialog();
        final StickyListHeadersListView list = (StickyListHeadersListView) dialog.findViewById(R.id.friendsList_stickylist);
        // The picker lists phone contacts alongside app friends; the contact row shows up last, so
        // it is the one waited for.
        waitFor("friends and contacts", rowShown(list, "Grandma"));
        assertTrue(rowShown(list, "Ben Carter").call());

        SearchView search = (SearchView) dialog.findViewById(R.id.friendsList_search);
        // Submit is false, so the query only filters the list. "gra" leaves a single row.
        search.setQuery("gra", false);
        waitFor("search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getWrappedList().getAdapter().getCount() == 1;
            }
        });
        tapRow(list, "Grandma");
        // Clearing the query brings back the whole list, and the contact picked while filtered
        // stays picked.
        search.setQuery("", false);
        waitFor("whole list again", rowShown(list, "Ben Carter"));
        tapRow(list, "Ben Carter");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Settings ask to confirm the text; the radio then fails to send it, so the server texts.
        DialogFragment confirm = dialogShown(activity, "YesNoDialog");
        // Only the phone contact is texted, so the confirmation counts 1 SMS; the friend picked
        // with it goes out through the interest request.
        assertEquals("Send 1 SMS?", ((TextView) confirm.getDialog().findViewById(R.id.message)).getText().toString());
        confirm.getDialog().findViewById(R.id.yes).performClick();
        // The radio answers RESULT_ERROR_NO_SERVICE, so the app falls back to asking the server to
        // send the text.
        ShadowSmsManager.TextSmsParams text = radioAnswers(SmsManager.RESULT_ERROR_NO_SERVICE);
        // The phone is given the number as stored in contacts, "(512) 555-0199", while the server
        // receives only its digits, "5125550199".
        assertEquals("(512) 555-0199", text.getDestinationAddress());
        assertTrue(text.getText().startsWith("Join me at Jazz Jam Session"));
        waitFor("interest sent with Ben, and the server texting Grandma", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    Store.Event e6 = backend.store.events.get("e6");
                    // The codes for u1 and u2 show the interest reached the server with the friend
                    // included, and texts holds one entry from the server-side fallback.
                    return Integer.valueOf(30).equals(e6.status.get("u1")) && Integer.valueOf(20).equals(e6.status.get("u2"))
                            && backend.store.texts.size() == 1;
                }
            }
        });
        assertEquals("5125550199", backend.store.texts.get(0).getString("phone"));
    }
    @Test
    public void s1_serverArmHandsPickedContactToTheServerToText() throws Exception {
        loginWithContacts();
        // The "server" arm skips the phone's radio and hands picked contacts straight to the
        // server.
        Preferences.get(LorsaTo.theApp).setABTestMode(ABTest.CLIENT_SIDE_SMS_INCLUDE_FRIENDS, "server");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        DetailsFragment details = openDetails(controller.get(), "e6");
        details.getView().findViewById(R.id.event_card_interested).performClick();
        AlertDialog dialog = (AlertDialog) dialogShown(controller.get(), "Friends_list").getDialog();
        StickyListHeadersListView list = (StickyListHeadersListView) dialog.findViewById(R.id.friendsList_stickylist);
        waitFor("contacts", rowShown(list, "Grandma"));
        tapRow(list, "Grandma");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the server texting Grandma", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    return backend.store.texts.size() == 1;
                }
            }
        });
        assertEquals("5125550199", backend.store.texts.get(0).getString("phone"));
        // No SMS was sent from the phone in this arm.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
    @Test
    public void s1_declinedFacebookPermissionLeavesOutFacebookOnlyFriend() throws Exception {
        loginWithFacebook("fb-alice");
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        final EventActivity activity = controller.get();
        DetailsFragment details = openDetails(activity, "e6");
        details.getView().findViewById(R.id.event_card_interested).performClick();
        AlertDialog dialog = (AlertDialog) dialogShown(activity, "Friends_list").getDialog();
        final StickyListHeadersListView list = (StickyListHeadersListView) dialog.findViewById(R.id.friendsList_stickylist);
        waitFor("Carla known as a Facebook-only friend", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // u3 is in the adapter's set of Facebook-only friends, which is what makes the app
                // ask Facebook for a further permission before including that friend.
                return ((FriendsListAdapter) list.getAdapter()).mStrictlyFBFriends.contains("u3")
                        && rowShown(list, "Carla Diaz").call();
            }
        });
        tapRow(list, "Carla Diaz");
        tapRow(list, "Ben Carter");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the app start the Facebook permission screen after the picker closes.
        shadowOf(Looper.getMainLooper()).idle();

        // Facebook's screen asks for xmpp_login; Alice says no.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The permission screen is started for result with request code 42; handing back
        // RESULT_CANCELED acts as the user declining.
        assertEquals(42, ask.requestCode);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        waitFor("interest sent with Ben only", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    Store.Event e6 = backend.store.events.get("e6");
                    return Integer.valueOf(30).equals(e6.status.get("u1")) && Integer.valueOf(20).equals(e6.status.get("u2"));
                }
            }
        });
        // With the permission declined, the Facebook-only friend u3 gets no status on e6 while u2
        // is still included.
        assertFalse(backend.store.events.get("e6").status.containsKey("u3"));
    }
    @Test
    public void s3_friendsPaneShowsPendingTabAndConfirms() throws Exception {
        loginWithContacts();
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        final EventActivity activity = controller.get();
        tapDrawerItem(activity, activity.getString(R.string.menu_friends_view));
        ListView pending = friendsTab(activity, "Erin Foster");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.list_pager);
        // The pane has four tabs, and the first is titled "Pending".
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Pending", pager.getAdapter().getPageTitle(0));

        View row = pending.getAdapter().getView(rowOf(pending, "Erin Foster"), null, pending);
        row.findViewById(R.id.friend_pane_confirm).performClick();
        waitFor("Erin and Alice friends on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    // relation returns a bitmask, so friendship is tested with the FRIENDS bit
                    // rather than by equality.
                    return (backend.store.users.get("u1").relation("u5") & Store.FRIENDS) != 0;
                }
            }
        });

        // Tab 1 is opened and waited on until it shows a known friend before the search runs.
        pager.setCurrentItem(1);
        final ListView friends = friendsTab(activity, "Ben Carter");
        SearchView search = (SearchView) activity.findViewById(R.id.friendsList_search);
        search.setQuery("ben", false);
        waitFor("search on the Facebook tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "ben" leaves one row on this tab; the row is then found by name, not by a fixed
                // position.
                return friends.getAdapter().getCount() == 1;
            }
        });
        tapListRow(friends, rowOf(friends, "Ben Carter"));
        waitFor("Ben's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(UserFragment.TAG);
                return f != null && f.isVisible();
            }
        });
    }
    @Test
    public void s2_inviteFriendsTextsSuggestedAndOtherContacts() throws Exception {
        loginWithContacts();
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        final EventActivity activity = controller.get();
        tapDrawerItem(activity, activity.getString(R.string.menu_friends_add));
        final View modal = dialogShown(activity, "inviteFriends").getView();
        final StickyListHeadersListView list = (StickyListHeadersListView) modal.findViewById(R.id.inviteFriends_stickylist);
        waitFor("suggested contacts and contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Six rows means three suggested contacts plus all three contacts, and the send
                // button is enabled once every row is ticked.
                return list.getWrappedList().getAdapter().getCount() == 6 && modal.findViewById(R.id.inviteFriends_send).isEnabled();
            }
        });
        // Everyone starts ticked: suggested contacts (most contacted first), then all contacts by
        // name. Alice unticks Zoe among the suggested, and Erin in both sections.
        ListView rows = list.getWrappedList();
        // The suggested rows are "Zoe Park", "Grandma", "Erin F" (ranked), then the contact rows
        // "Erin F", "Grandma", "Zoe Park" (by name), so row 2 is the third suggested contact.
        assertEquals("Erin F", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.friendsList_friendname)).getText().toString());
        tapListRow(rows, 0);
        tapListRow(rows, 2);
        // Tapping rows 0, 2 and 3 unticks the suggested "Zoe Park", the suggested "Erin F" and the
        // contact "Erin F". Still ticked are the suggested "Grandma", the contact "Grandma" and
        // the contact "Zoe Park".
        tapListRow(rows, 3);
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.friendsList_checkmark).getVisibility());
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(3, null, rows).findViewById(R.id.friendsList_checkmark).getVisibility());

        modal.findViewById(R.id.inviteFriends_send).performClick();
        waitFor("server texting the suggested contact and the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    return backend.store.texts.size() == 3;
                }
            }
        });
        List<String> phones = new ArrayList<String>();
        for (JSONObject text : backend.store.texts) {
            phones.add(text.getString("phone"));
        }
        Collections.sort(phones);
        // The three ticked rows give the digit-only numbers of "Grandma" twice and "Zoe Park"
        // once. Sorted, they read 5125550177, 5125550199, 5125550199.
        assertEquals(Arrays.asList("5125550177", "5125550199", "5125550199"), phones);
    }
    @Test
    public void s12_deviceContactsInPagesSuggestedAndSynced() throws Exception {
        loginWithContacts();
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        waitFor("address book synced to the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    // The server keys the synced contacts by digit-only number, so "512-555-0177"
                    // is stored as 5125550177.
                    return "Zoe Park".equals(backend.store.users.get("u1").contacts.get("5125550177"));
                }
            }
        });

        // A first page of two contacts by name, then the rest.
        final List<List<Contact>> pages = new ArrayList<List<Contact>>();
        TaskHandler<List<Contact>> pageHandler = new TaskHandler<List<Contact>>() {
            @Override
            public void handleSuccess(List<Contact> page) {
                pages.add(page);
            }
        };
        // Asking for 2 gives the first two contacts by name, "Erin F" and "Grandma", and leaves
        // hasMoreContacts true.
        ContactHandler.getInstance().retrieveContacts(LorsaTo.theApp, 2, pageHandler);
        waitFor("first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.size() == 1;
            }
        });
        assertEquals(Arrays.asList("Erin F", "Grandma"), names(pages.get(0)));
        assertTrue(ContactHandler.getInstance().hasMoreContacts());
        // Asking for 0 gives all three contacts again, not only the remaining one, and then
        // nothing is left to load.
        ContactHandler.getInstance().retrieveContacts(LorsaTo.theApp, 0, pageHandler);
        waitFor("all contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.size() == 2;
            }
        });
        assertEquals(3, pages.get(1).size());
        assertFalse(ContactHandler.getInstance().hasMoreContacts());

        // Suggested: starred first, then the most contacted.
        final List<List<Contact>> suggested = new ArrayList<List<Contact>>();
        // With a limit of 2, the ranked order keeps the starred "Zoe Park" and "Grandma" (40
        // contacts) and drops "Erin F" (5 contacts).
        ContactHandler.getInstance().getSuggestedContactsInBackground(2, new ContactsCallback() {
            @Override
            public void done(List<Contact> list, Exception error) {
                suggested.add(list);
            }
        });
        waitFor("suggested contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggested.size() == 1;
            }
        });
        assertEquals(Arrays.asList("Zoe Park", "Grandma"), names(suggested.get(0)));
    }

    private static List<String> names(List<? extends Person> people) {
        List<String> names = new ArrayList<String>();
        for (Person p : people) {
            names.add(p.name);
        }
        return names;
    }

    @Test
    public void s9_pushWithoutAlertIsStillStoredAndShown() throws Exception {
        loginWithFacebook("fb-alice");
        // The push has no alert extra, yet it is still posted with its title and stored as one
        // row.
        push("type", "0", "title", "Ben", "event", "e1", "kind", "in");
        assertEquals("Ben", shadowOf(postedNotification(0)).getContentTitle().toString());
        Cursor rows = LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor();
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void s1_textToAnEmptyNumberStillReportsItsFailure() throws Exception {
        loginWithContacts();
        final List<List<Contact>> failed = new ArrayList<List<Contact>>();
        // A contact with an empty number is reported back through the callback as one failed
        // contact, rather than being dropped without a report.
        com.lorsato.events.helper.SmsHelper.sendSmsToContacts(Arrays.asList(new Contact("Gil", "")), null, new ContactsCallback() {
            @Override
            public void done(List<Contact> failedContacts, Exception e) {
                failed.add(failedContacts);
            }
        });
        waitFor("the failed text reported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.size() == 1 && failed.get(0).size() == 1;
            }
        });
    }

    @Test
    public void s1_userIsNotEqualToAnotherKindOfPerson() {
        // A User and a Contact built from the same kind of data must not compare equal.
        assertFalse(new com.lorsato.events.model.User().equals(new Contact("Gil", "512-555-0199")));
    }

    private static int rowsNamed(StickyListHeadersListView sticky, String name) {
        ListView list = sticky.getWrappedList();
        int n = 0;
        // Rows are counted rather than found, so a name listed twice shows up as 2.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += name.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.friendsList_friendname)).getText().toString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void s5_membersSearchedAndClearedWhileContactsLoadListEachPersonOnce() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        final EventActivity activity = start();
        openChatFromEvent(activity);
        // The phone is still reading its contacts when the members dialog opens.
        Field reader = ContactHandler.class.getDeclaredField("instance");
        reader.setAccessible(true);
        reader.set(null, null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(R.id.action_bar_addFriends, 0);
        AlertDialog dialog = (AlertDialog) dialogShown(activity, "Members_list").getDialog();
        final StickyListHeadersListView list = (StickyListHeadersListView) dialog.findViewById(R.id.friendsList_stickylist);
        waitFor("friends", rowShown(list, "Dan Evans"));
        SearchView search = (SearchView) dialog.findViewById(R.id.friendsList_search);
        search.setQuery("ben", false);
        waitFor("search", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Searching "ben" hides the Dan Evans row; clearing the query must bring it back.
                return !rowShown(list, "Dan Evans").call();
            }
        });
        search.setQuery("", false);
        waitFor("whole list", rowShown(list, "Dan Evans"));

        ContactHandler.getInstance().getAllContactsInBackground(activity);
        waitFor("contacts and all friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once the contacts have merged in and Ben Carter appears in more
                // than one row.
                return rowsNamed(list, "Grandma") > 0 && rowsNamed(list, "Ben Carter") > 1;
            }
        });
        // After the merge, the phone contact appears in one row only.
        assertEquals(1, rowsNamed(list, "Grandma"));
        search.setQuery("dan", false);
        waitFor("search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The "dan" search hides the contact, and Dan Evans then appears exactly once.
                return rowsNamed(list, "Grandma") == 0;
            }
        });
        assertEquals(1, rowsNamed(list, "Dan Evans"));
    }

    /** How many global layout listeners the window holds; each runs on every layout pass. */
    private static int layoutListeners(Activity activity) throws Exception {
        // The window's listener list is a private field, so it is read by reflection; it is null
        // until a listener has been added.
        Field f = android.view.ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        f.setAccessible(true);
        Object listeners = f.get(activity.getWindow().getDecorView().getViewTreeObserver());
        if (listeners == null) {
            return 0;
        }
        // The list's own class is private too, so its size method is also called by reflection.
        java.lang.reflect.Method size = listeners.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (Integer) size.invoke(listeners);
    }

    @Test
    public void s4_chatRowsLeaveNoLayoutListenerBehindOnceClosed() throws Exception {
        final EventActivity activity = start();
        openChatFromEvent(activity);
        drawFrames(activity);
        // The count with one chat pane open is the baseline; reopening the chat must come back to
        // the same number, so the closed pane's rows leave no listener behind.
        int open = layoutListeners(activity);
        // Back to the event and into the chat again: the first pane's rows are gone.
        activity.findViewById(R.id.chat_event_link).performClick();
        waitFor("back on the event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.chat_message_list) == null;
            }
        });
        openChatFromEvent(activity);
        drawFrames(activity);
        assertEquals(open, layoutListeners(activity));
    }

    @Test
    public void s4_chatOpenedAgainGetsLiveMessages() throws Exception {
        final EventActivity activity = start();
        openChatFromEvent(activity);
        // Going back and idling closes the chat pane before showChatFragment opens the same chat
        // again directly.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        EventUtils.showChatFragment(activity, "Event Pane", "e1", "c1", false, true);
        waitFor("server messages", listShows(activity, "Me! Meet at 8?"));
        Pubnub carlasPhone = otherClient();
        carlasPhone.publish("c1", new ChatMessage("Carla", "u3", "Parking is full", new Date()).toJSON(), new Callback() {
        });
        // The reopened chat must still receive live messages published on c1.
        waitFor("live message on the chat opened again", listShows(activity, "Parking is full"));
        carlasPhone.shutdown();
    }

    @Test
    public void s4_chatMissingFromTheChatListStillSends() throws Exception {
        // Alice left c1, so her chat list lacks it; she opens it again from a notification.
        backend.store.chats.get("c1").members.put("u1", 20);
        final EventActivity activity = start();
        EventUtils.showChatFragment(activity, "Notification Pane", "e1", "c1", false, false);
        waitFor("server messages and PubNub", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Field f = ChatHandler.class.getDeclaredField("pubnub");
                f.setAccessible(true);
                // The send is tried only after the messages have loaded and ChatHandler has
                // created its PubNub client.
                return listShows(activity, "Me! Meet at 8?").call() && f.get(ChatHandler.getInstance()) != null;
            }
        });
        ((EditText) activity.findViewById(R.id.chat_write_message)).setText("Still coming");
        activity.findViewById(R.id.chat_send_message).performClick();
        waitFor("message stored on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend.store) {
                    List<JSONObject> m = backend.store.chats.get("c1").messages;
                    // The newest message stored for c1 must be the one just sent, even though the
                    // chat is missing from the user's chat list.
                    return "Still coming".equals(m.get(m.size() - 1).optString("text"));
                }
            }
        });
    }
}
