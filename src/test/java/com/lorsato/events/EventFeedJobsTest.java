/*
 * Drives the app's event feed screen end to end under Robolectric: each test places the device at
 * a fixed last known location, logs in, builds the activity and then works its UI through drawer
 * taps, card buttons, menu items, dialogs and touch events. Server replies arrive asynchronously,
 * so the helpers poll a condition through waitFor and idle the main looper instead of asserting at
 * once. Results are checked both in the views (card titles read from each list's adapter, action
 * bar state, dialogs, toasts) and in the backend store, whose event maps record the values the app
 * sends. The controller field ties later steps such as new intents, pause and recreate to the
 * activity that openFeed built.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lorsato.events.adapter.FriendsListAdapter;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.dialog.SimpleListDialog;
import com.lorsato.events.view.fragment.CreateEventFragment;
import com.lorsato.events.view.fragment.DatePickerFragment;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.ErrorFragment;
import com.lorsato.events.view.fragment.EventListFragment;
import com.lorsato.events.view.fragment.FriendsListFragment;
import com.lorsato.events.view.fragment.InterestsFragment;
import com.lorsato.events.view.fragment.WebFragment;
import com.lorsato.events.view.layout.IButton;
import com.squareup.timessquare.CalendarCellView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/** Jobs E1-E12: the event feeds, the card actions and the details screen. */
public class EventFeedJobsTest extends AppTestCase {

    /**
     * Activities of earlier tests stay alive in this JVM: they must not hear this test's local
     * broadcasts, nor have their Facebook session closed under them (which logs the new user out).
     */
    private ActivityController<EventActivity> controller;

    /** Puts the device near the seed events (downtown Austin), logs in as Alice and opens the app's feed. */
    private EventActivity openFeed() throws Exception {
        // Both location permissions are granted before the activity is built, so the app can read
        // the location as soon as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow of the system LocationManager serves the fix below to any last known location
        // query for the GPS provider.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2672);
        here.setLongitude(-97.7431);
        // A Location has time zero unless set; stamping it with the current time keeps it from
        // looking old to any age check.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Login comes before the activity is built, so the feed opens as a logged-in user.
        loginWithFacebook("fb-alice");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).setAction(Intent.ACTION_VIEW);
        // setup() runs the activity through create, start and resume. The controller is kept in
        // the field because later steps need the same instance for newIntent, pause and recreate.
        controller = Robolectric.buildActivity(EventActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Each feed fragment is registered under EventListFragment.TAG with the filter appended by
     * string concatenation, so a filter whose fragment was never added gives null.
     */
    private static EventListFragment list(EventActivity activity, Filter filter) {
        return (EventListFragment) activity.getSupportFragmentManager().findFragmentByTag(EventListFragment.TAG + filter);
    }

    /** Waits until the list of the filter shows cards and returns the card titles. */
    private static List<String> cards(final EventActivity activity, final Filter filter) throws Exception {
        // The wait needs more than one adapter item because footer rows count too; a list with
        // only its footer has count 1 and does not pass, while one card plus one footer has count
        // 2 and does.
        waitFor("cards of " + filter, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                EventListFragment f = list(activity, filter);
                return f != null && f.listview != null && f.listview.getVisibility() == View.VISIBLE
                        && f.listview.getAdapter().getCount() > 1;
            }
        });
        // The fragment is looked up again after the wait, since the one seen inside the condition
        // is local to the callable.
        ListView lv = list(activity, filter).listview;
        List<String> titles = new ArrayList<String>();
        // Footer rows come after the cards in the adapter, so subtracting their count leaves only
        // card positions; with 5 items and 1 footer, positions 0 to 3 are read.
        for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
            // Each card is built anew through getView with no view to reuse, so the titles come
            // from freshly bound views rather than from rows on screen.
            View card = lv.getAdapter().getView(i, null, lv);
            titles.add(((TextView) card.findViewById(R.id.event_card_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void e1_homeFeedOpensOnPopular() throws Exception {
        EventActivity activity = openFeed();
        List<String> titles = cards(activity, Filter.POPULAR);
        assertTrue(titles.toString(), titles.contains("Indie Night at Mohawk"));
        assertTrue(titles.toString(), !titles.contains("Dance Hall Saturday"));
        // The home feed puts the action bar in list navigation; the dropdown count and the
        // drawer's group count are both checked against fixed sizes.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getActionBar().getNavigationMode());
        assertEquals(11, activity.getActionBar().getNavigationItemCount());
        ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.event_left_drawer);
        assertEquals(DrawerActivity.menuItems.size(), drawer.getExpandableListAdapter().getGroupCount());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_my_events));
    }

    /**
     * Drawer entries are keyed by their label text, so keys are resolved from the string resources
     * rather than written out.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the navigation drawer and taps the entry (a child of the group when childKey is given). */
    private static void drawerTap(EventActivity activity, String groupKey, String childKey) {
        ExpandableListView nav = (ExpandableListView) activity.findViewById(R.id.event_left_drawer);
        // Opening the drawer and idling first lets the drawer's open handling run before the tap.
        activity.drawerLayout.openDrawer(nav);
        shadowOf(Looper.getMainLooper()).idle();
        // The group index is the key's position in the iteration order of menuItems, which has to
        // match the order of the adapter's groups; an unknown key gives -1.
        int group = new ArrayList<String>(DrawerActivity.menuItems.keySet()).indexOf(groupKey);
        // A packed position holds group and child in one long; getFlatListPosition turns it into
        // the row index of the flattened list, which counts the expanded children of earlier
        // groups.
        long packed = ExpandableListView.getPackedPositionForGroup(group);
        if (childKey != null) {
            // The group is expanded first, because the children of a collapsed group have no rows
            // in the flattened list.
            nav.expandGroup(group);
            int child = new ArrayList<String>(DrawerActivity.menuItems.get(groupKey).getSubItems().keySet()).indexOf(childKey);
            packed = ExpandableListView.getPackedPositionForChild(group, child);
        }
        int flat = nav.getFlatListPosition(packed);
        // performItemClick needs a row view; a fresh one from the adapter is enough to reach the
        // click listener.
        View row = nav.getAdapter().getView(flat, null, nav);
        nav.performItemClick(row, flat, nav.getAdapter().getItemId(flat));
        // Idling runs the fragment transactions and the messages the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the class under root, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked before its children, so a matching root is returned without
        // descending; null means nothing in the tree matched.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void e2_dateFeedFromDrawerAndCalendar() throws Exception {
        // Every test starts by opening the feed; waiting for the Popular cards makes sure the
        // first load is done before the drawer is used.
        final EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        drawerTap(activity, str(R.string.menu_date), str(R.string.menu_tomorrow));
        // The date entries of the drawer show their cards under Filter.NONE.
        List<String> tomorrow = cards(activity, Filter.NONE);
        assertTrue(tomorrow.toString(), tomorrow.contains("Longhorns Basketball") && !tomorrow.contains("Taco Crawl"));

        drawerTap(activity, str(R.string.menu_date), str(R.string.menu_choose_date));
        // The calendar opens as a fragment under the tag "datePicker", and its cells live in the
        // latest dialog's window.
        DatePickerFragment picker = (DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertNotNull(picker);
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        assertTrue(tapDay(ShadowDialog.getLatestDialog().getWindow().getDecorView(), inThreeDays));
        // The list shows tomorrow's cards until the chosen day's reply is in.
        waitFor("the chosen day's cards", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // cards waits for a filled list and reads it, so calling it inside this wait
                // retries until the chosen day's titles have replaced tomorrow's.
                return cards(activity, Filter.NONE).contains("Greenbelt Morning Hike");
            }
        });
        List<String> chosen = cards(activity, Filter.NONE);
        assertTrue(chosen.toString(), chosen.contains("Greenbelt Morning Hike") && !chosen.contains("Longhorns Basketball"));
    }

    /** Taps the calendar cell of the day (the cells carry their day in the tag). */
    private static boolean tapDay(View root, Calendar day) throws Exception {
        // Only calendar cells carrying a tag are matched; other views are just searched through.
        if (root instanceof CalendarCellView && root.getTag() != null) {
            // The tag's getDate is looked up at run time; getMethod finds only public methods, but
            // invoking one declared in a non-public class still needs setAccessible.
            java.lang.reflect.Method getDate = root.getTag().getClass().getMethod("getDate");
            getDate.setAccessible(true);
            Calendar cell = Calendar.getInstance();
            cell.setTime((java.util.Date) getDate.invoke(root.getTag()));
            // Cells match on year and day of year, so the time of day in either calendar does not
            // matter; cells not shown on screen are passed over.
            if (cell.get(Calendar.YEAR) == day.get(Calendar.YEAR) && cell.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
                    && root.isShown()) {
                root.performClick();
                // Returning true at the first click stops the walk, so at most one cell is tapped.
                return true;
            }
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (tapDay(((android.view.ViewGroup) root).getChildAt(i), day)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void e11_detailsFromCardTap() throws Exception {
        EventActivity activity = openFeed();
        View v = openDetails(activity, "Indie Night at Mohawk", "e1");
        // The details screen is checked field by field against the event the feed's card opened.
        assertEquals("Three local bands on the outdoor stage.", text(v, R.id.eventDetails_textdetails));
        assertEquals("2 going, 1 interested", text(v, R.id.eventDetails_attendeesText));
        assertEquals(3, ((android.view.ViewGroup) v.findViewById(R.id.eventDetails_attendeesCont)).getChildCount());
        assertTrue(text(v, R.id.eventDetails_time), text(v, R.id.eventDetails_time).endsWith(", 8:00 PM - 12:00 AM"));
        assertEquals("Mohawk", text(v, R.id.eventDetails_location));
        assertEquals("Ben Carter", text(v, R.id.eventDetails_hostName));
        // The details were filled from the feed's copy and again from GET /events/e1: one photo, not two.
        assertEquals(2, ((android.view.ViewGroup) v.findViewById(R.id.eventDetails_photoscont)).getChildCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.event_details_floating_header).getVisibility());

        // Back returns to the feed, so the next card tap can open another event's details.
        activity.onBackPressed();
        v = openDetails(activity, "Taco Crawl", "e2");
        // The second event's details show one row in its deals list.
        assertEquals(1, ((android.view.ViewGroup) v.findViewById(R.id.eventDetails_deals_list)).getChildCount());
    }

    /** On a 360 dp screen the card and details buttons show icon and label on one line, one height, in both states. */
    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void e11_cardAndDetailsButtonsFitOneLine() throws Exception {
        EventActivity activity = openFeed();
        View card = card(activity, Filter.POPULAR, "Indie Night at Mohawk");
        View details = openDetails(activity, "Indie Night at Mohawk", "e1");
        // The same three button ids are used inside the card row and the details row, so one loop
        // covers both.
        for (View row : new View[] {card.findViewById(R.id.event_card_buttons), details.findViewById(R.id.eventDetails_buttons)}) {
            // Each row is checked with all buttons unclicked and again with all clicked, since the
            // label and colours can change with the state.
            for (boolean clicked : new boolean[] {false, true}) {
                int[] ids = {R.id.event_card_interested, R.id.event_card_in, R.id.event_card_here};
                for (int id : ids) {
                    ((IButton) row.findViewById(id)).setIsClicked(clicked);
                }
                // The row is measured exactly at the window's width with an unspecified height,
                // then laid out, so line counts and heights reflect the buttons' natural size at
                // that width.
                row.measure(View.MeasureSpec.makeMeasureSpec(activity.getWindow().getDecorView().getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
                for (int id : ids) {
                    IButton b = (IButton) row.findViewById(id);
                    assertEquals(b.getText().toString(), 1, b.getLineCount());
                    // Every button's height is compared with the first button's, so all three must
                    // match one another.
                    assertEquals(b.getText().toString(), row.findViewById(ids[0]).getHeight(), b.getHeight());
                    // The background must be a plain ColorDrawable for the cast; any other
                    // drawable throws here.
                    float text = Color.luminance(b.getCurrentTextColor()), back = Color.luminance(((ColorDrawable) b.getBackground()).getColor());
                    // The ratio of the lighter luminance plus 0.05 to the darker plus 0.05 must
                    // reach 3; white text (1.0) on a background of 0.2 gives 1.05 / 0.25 = 4.2 and
                    // passes.
                    assertTrue(b.getText().toString(), (Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05) >= 3);
                }
            }
        }
    }

    /**
     * A missing id or a view that is not a TextView fails here with an exception instead of an
     * assertion message.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The card view the list shows for the event, as its adapter builds it. */
    private static View card(EventActivity activity, Filter filter, String title) throws Exception {
        // Waiting for replies first keeps the position found next valid for the view built from
        // it, since a late reload could change the list in between.
        repliesIn();
        int pos = cards(activity, filter).indexOf(title);
        // indexOf gives -1 for a title not in the feed, which fails with the title as the message.
        assertTrue(title, pos >= 0);
        ListView lv = list(activity, filter).listview;
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Waits until every request sent so far has had its reply handled (Volley drops it from the
     * queue then): the first resume reloads the feed for the location, and a reload still in
     * flight would put back a card a test has just hidden.
     */
    private static void repliesIn() throws Exception {
        // Volley keeps the requests in flight in a private set, reached through reflection; the
        // set is read once and then polled.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        final Set<?> requests = (Set<?>) current.get(NetworkManager.getInstance(LorsaTo.theApp).getRequestQueue());
        waitFor("replies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Volley adds and removes requests while holding this set's lock, so isEmpty is
                // read under the same lock.
                synchronized (requests) {
                    return requests.isEmpty();
                }
            }
        });
    }

    private static void waitForFragment(final EventActivity activity, final Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isInstance also accepts subclasses of the type, and a container with no fragment
                // gives null, which does not match.
                return type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.events_base_content));
            }
        });
    }

    @Test
    public void e3_interestFeedFromDrawer() throws Exception {
        final EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        // Opening the drawer rebuilds its interest entries from the categories the app has fetched.
        waitFor("Alice's interests in the drawer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The submenu is rebuilt on every try, because the categories it is built from may
                // not have arrived yet.
                activity.updateInterestSubMenu(activity);
                return DrawerActivity.menuItems.get(str(R.string.menu_interest)).getSubItems().containsKey("music");
            }
        });
        drawerTap(activity, str(R.string.menu_interest), "music");
        // An interest entry shows its cards under Filter.INTEREST, and the action bar title takes
        // the capitalized interest name.
        List<String> music = cards(activity, Filter.INTEREST);
        assertTrue(music.toString(), music.contains("Jazz Jam Session") && !music.contains("Taco Crawl"));
        assertEquals("Music", activity.getActionBar().getTitle().toString());

        drawerTap(activity, str(R.string.menu_interest), str(R.string.menu_add_interests));
        // The add-interests entry shows the InterestsFragment under the tag "interests".
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("interests") instanceof InterestsFragment);
    }

    @Test
    public void e4_popularConcertsSportsAndFriendsFeeds() throws Exception {
        EventActivity activity = openFeed();
        // Comparing with false checks that the title is absent from the Popular feed.
        assertTrue(cards(activity, Filter.POPULAR).contains("Food Truck Rodeo") == false);
        drawerTap(activity, str(R.string.menu_concerts), null);
        // Titles are sorted before comparing, so only the set of cards matters, not their order in
        // the feed.
        assertEquals("[Indie Night at Mohawk, Jazz Jam Session]", sorted(cards(activity, Filter.CONCERTS)));
        drawerTap(activity, str(R.string.menu_sports), null);
        assertEquals("[Longhorns Basketball]", sorted(cards(activity, Filter.SPORTS)));
        drawerTap(activity, str(R.string.menu_friends_events), null);
        List<String> friends = cards(activity, Filter.FRIENDS_EVENTS);
        assertTrue(friends.toString(), friends.contains("Indie Night at Mohawk") && !friends.contains("Jazz Jam Session"));
        // Going back to Popular must show a title the friends feed left out, so that feed's cards
        // are back in place.
        drawerTap(activity, str(R.string.menu_popular), null);
        assertTrue(cards(activity, Filter.POPULAR).contains("Jazz Jam Session"));
    }

    /**
     * Sorting a copy leaves the caller's list as it was; toString gives the "[a, b]" form the
     * assertions compare with.
     */
    private static String sorted(List<String> titles) {
        List<String> copy = new ArrayList<String>(titles);
        java.util.Collections.sort(copy);
        return copy.toString();
    }

    @Test
    public void e5_myEventsFromBadgeAndEmptyState() throws Exception {
        final EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        final android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        final View badge = menu.findItem(R.id.action_my_events).getActionView();
        // onPrepareOptionsMenu is called on each try so the badge text is refreshed until it shows
        // the count.
        waitFor("badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                activity.onPrepareOptionsMenu(menu);
                return "2".equals(text(badge, R.id.my_events_count));
            }
        });
        // Tapping the badge icon opens the list under Filter.INTERESTED_EVENTS.
        badge.findViewById(R.id.my_events_icon).performClick();
        assertEquals("[Greenbelt Morning Hike, Taco Crawl]", sorted(cards(activity, Filter.INTERESTED_EVENTS)));

        // Removing both events from the store means the next load of that list comes back empty.
        backend.store.events.remove("e2");
        backend.store.events.remove("e5");
        drawerTap(activity, str(R.string.menu_my_events), null);
        final EventListFragment mine = list(activity, Filter.INTERESTED_EVENTS);
        waitFor("empty state", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mine.getView().findViewById(R.id.empty_myevents).getVisibility() == View.VISIBLE;
            }
        });
        // The list's "Add Friends" footer shows below the empty state, not under it.
        shadowOf(Looper.getMainLooper()).idle();
        // getLocationOnScreen fills [x, y]; the footer's top must be at or below the empty state's
        // bottom, e.g. an empty state at y 100 and 200 high needs the footer at 300 or more.
        int[] empty = new int[2], footer = new int[2];
        mine.getView().findViewById(R.id.empty_myevents).getLocationOnScreen(empty);
        mine.getView().findViewById(R.id.event_add_friends_buttom).getLocationOnScreen(footer);
        assertTrue(footer[1] >= empty[1] + mine.getView().findViewById(R.id.empty_myevents).getHeight());
        // The empty state's create button must lead to the create-event screen.
        mine.getView().findViewById(R.id.empty_myevents_create).performClick();
        waitForFragment(activity, CreateEventFragment.class);
    }

    @Test
    public void e6_searchFromActionBar() throws Exception {
        EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_bar_search).getActionView();
        // Submitting the query from the search view is not enough here, so the search intent is
        // delivered to the controller as well.
        search.setQuery("taco", true);
        // The platform turns the submitted query into this intent (the host's SearchManager knows no
        // searchable activities, so it is delivered here as the system would).
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "taco"));
        // Search results show under Filter.SEARCH, and the title shows the query in quotes.
        assertEquals("[Taco Crawl]", cards(activity, Filter.SEARCH).toString());
        assertEquals("\"taco\"", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void e7_pullToRefresh() throws Exception {
        EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        // Renaming the event in the store makes the refresh visible: the new name can only come
        // from a fresh request.
        backend.store.events.get("e6").name = "Jazz Jam Session (moved)";
        View ptr = list(activity, Filter.POPULAR).getView().findViewById(R.id.ptr_layout);
        long t = SystemClock.uptimeMillis();
        // A slow pull: the list sees every small step and would take the drag at the touch slop.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // The finger moves 2 px per event, 10 ms apart in event time, down to half the layout's
        // height; a height of 800 gives 200 moves ending at y 420.
        for (int dy = 2; dy <= ptr.getHeight() / 2; dy += 2) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + dy * 10, MotionEvent.ACTION_MOVE, 50, 20 + dy, 0));
        }
        // The finger is lifted at the last point reached, with an event time well after the moves.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, 50, 20 + ptr.getHeight() / 2, 0));
        // The activity is copied into a final local so the anonymous callable can use it.
        final EventActivity a = activity;
        waitFor("refreshed card", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return cards(a, Filter.POPULAR).contains("Jazz Jam Session (moved)");
            }
        });
    }

    @Test
    public void e8_hideEventFromCard() throws Exception {
        final EventActivity activity = openFeed();
        card(activity, Filter.POPULAR, "Jazz Jam Session").findViewById(R.id.event_card_hide_button).performClick();
        // The toast is shown at once, before any reply from the server.
        assertEquals(str(R.string.not_interested), ShadowToast.getTextOfLatestToast());
        waitFor("card gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !cards(activity, Filter.POPULAR).contains("Jazz Jam Session");
            }
        });
        waitFor("hidden in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The store must record the value 5 for user u1 on this event once the hide
                // request is handled.
                return Integer.valueOf(5).equals(backend.store.events.get("e6").interests.get("u1"));
            }
        });
    }

    /** Waits for the include-friends dialog, ticks the friends named and taps Include. */
    private static void includeFriends(EventActivity activity, String... names) throws Exception {
        // Idling lets the friends dialog fragment, opened by the card tap, be added and shown.
        shadowOf(Looper.getMainLooper()).idle();
        final FriendsListFragment dialog = (FriendsListFragment) activity.getSupportFragmentManager().findFragmentByTag("Friends_list");
        assertNotNull(dialog);
        // The friends list is searched within the dialog's window; item clicks go to the list it
        // wraps.
        final StickyListHeadersListView sticky = find(dialog.getDialog().getWindow().getDecorView(), StickyListHeadersListView.class);
        final ListView rows = sticky.getWrappedList();
        for (final String name : names) {
            // The position lives in a one-element array because the anonymous callable can write
            // to it but not to a local variable.
            final int[] pos = {-1};
            waitFor("friend " + name, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    FriendsListAdapter friends = (FriendsListAdapter) sticky.getAdapter();
                    for (int i = 0; i < friends.mFriends.size(); i++) {
                        if (name.equals(friends.mFriends.get(i).name)) {
                            // Rows for groups come before the friends, so a friend's row is the
                            // group count plus its index; with 2 groups the first friend is at 2.
                            // A repeated name gives the last match.
                            pos[0] = friends.mGroups.size() + i;
                        }
                    }
                    return pos[0] >= 0;
                }
            });
            rows.performItemClick(rows.getAdapter().getView(pos[0], null, rows), pos[0], rows.getAdapter().getItemId(pos[0]));
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void e9_interestedWithFriendsCreatesChat() throws Exception {
        final EventActivity activity = openFeed();
        card(activity, Filter.POPULAR, "Jazz Jam Session").findViewById(R.id.event_card_interested).performClick();
        // Including a friend after the interested tap is what leads to the chat message in the
        // action bar.
        includeFriends(activity, "Ben Carter");
        waitFor("chat toaster", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View bar = activity.findViewById(R.id.actionbar);
                // The message appears in the activity's own action bar view, which must be visible
                // and hold the text.
                return bar.getVisibility() == View.VISIBLE && "Chat created.".equals(text(bar, R.id.actionbar_message));
            }
        });
        // The store then holds 45 for user u1 on this event and 20 for user u2.
        assertEquals(Integer.valueOf(45), backend.store.events.get("e6").interests.get("u1"));
        assertEquals(Integer.valueOf(20), backend.store.events.get("e6").status.get("u2"));
    }

    @Test
    public void e10_hostInviteAndShareWithFriends() throws Exception {
        final EventActivity activity = openFeed();
        // The invite button of one card and the here button of another both open the same friends
        // dialog.
        card(activity, Filter.POPULAR, "Taco Crawl").findViewById(R.id.event_card_invite_friends).performClick();
        includeFriends(activity, "Ben Carter");
        waitFor("invite in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Integer.valueOf(20).equals(backend.store.events.get("e2").status.get("u2"));
            }
        });
        card(activity, Filter.POPULAR, "Jazz Jam Session").findViewById(R.id.event_card_here).performClick();
        includeFriends(activity, "Ben Carter");
        waitFor("share in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both values must be in the store together before the share counts as done.
                return Integer.valueOf(45).equals(backend.store.events.get("e6").interests.get("u1"))
                        && Integer.valueOf(20).equals(backend.store.events.get("e6").status.get("u2"));
            }
        });
    }

    /** Taps the card of the event in the Popular feed and waits until its details are filled from the server. */
    private static View openDetails(final EventActivity activity, String title, final String eventId) throws Exception {
        List<String> titles = cards(activity, Filter.POPULAR);
        ListView lv = list(activity, Filter.POPULAR).listview;
        int pos = titles.indexOf(title);
        // The card tap ignores taps within a second of the last one; the host's clock starts near zero.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The card is tapped through the list, which is what opens the details screen.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        final View[] view = new View[1];
        waitFor("details of " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.events_base_content);
                // The view is kept only while the content container holds a DetailsFragment, so an
                // earlier fragment's view is never returned.
                view[0] = f instanceof DetailsFragment ? f.getView() : null;
                // The wait ends only once the cached event's data state is FULL, after the server
                // reply filled it, not just the feed's copy.
                return view[0] != null && EventHandler.getInstance().getEventFromCache(eventId).dataState == Event.DataState.FULL;
            }
        });
        return view[0];
    }

    @Test
    public void e12_getTicketsOneSellerAndSeveral() throws Exception {
        final EventActivity activity = openFeed();
        // An event with one seller opens the web screen directly from the tickets button.
        openDetails(activity, "Indie Night at Mohawk", "e1")
                .findViewById(R.id.event_details_tickets).performClick();
        waitForFragment(activity, WebFragment.class);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // An event with several sellers shows a SimpleListDialog instead, whose second entry is
        // tapped.
        openDetails(activity, "Longhorns Basketball", "e3").findViewById(R.id.event_details_tickets).performClick();
        Dialog sellers = ShadowDialog.getLatestDialog();
        assertTrue(sellers instanceof SimpleListDialog);
        ListView choices = (ListView) sellers.findViewById(R.id.listview);
        assertEquals("StubHub", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        waitForFragment(activity, WebFragment.class);
        // Pausing the activity comes before the wait for the store's action log to record the
        // chosen seller.
        controller.pause();
        waitFor("ticket tracking", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.actions.toString().contains("\"source\":\"StubHub\"");
            }
        });
    }

    @Test
    public void hiddenEventStaysOutOfFeedsButNotOutOfFriendsEvents() throws Exception {
        EventActivity activity = openFeed();
        card(activity, Filter.POPULAR, "Indie Night at Mohawk").findViewById(R.id.event_card_hide_button).performClick();
        waitFor("hidden in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The store must record the hide before the other feeds are opened, so they load
                // with the event hidden.
                return Integer.valueOf(5).equals(backend.store.events.get("e1").interests.get("u1"));
            }
        });
        // The friends feed still lists the hidden event.
        drawerTap(activity, str(R.string.menu_friends_events), null);
        assertTrue(cards(activity, Filter.FRIENDS_EVENTS).contains("Indie Night at Mohawk"));
        // The date feed is always fetched anew; the server still lists the hidden event there.
        drawerTap(activity, str(R.string.menu_date), str(R.string.menu_today));
        List<String> today = cards(activity, Filter.NONE);
        assertTrue(today.toString(), today.contains("Taco Crawl") && !today.contains("Indie Night at Mohawk"));
    }

    @Test
    public void interestedTwiceWithdrawsTheInterest() throws Exception {
        final EventActivity activity = openFeed();
        // The first interested tap opens the friends dialog; the negative button closes it without
        // including anyone.
        card(activity, Filter.POPULAR, "Jazz Jam Session").findViewById(R.id.event_card_interested).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FriendsListFragment dialog = (FriendsListFragment) activity.getSupportFragmentManager().findFragmentByTag("Friends_list");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Both the stored interest and the toast text must be in place before the count is read.
        waitFor("interest in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Integer.valueOf(45).equals(backend.store.events.get("e6").interests.get("u1"))
                        && str(R.string.interest_click).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The interested list grows to 3 after the first tap and is back to 2 after the second.
        assertEquals(3, EventHandler.getInstance().getDataSource(Filter.INTERESTED_EVENTS).size());

        // The second tap on the same card is not followed by any dialog handling.
        card(activity, Filter.POPULAR, "Jazz Jam Session").findViewById(R.id.event_card_interested).performClick();
        waitFor("interest withdrawn in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !backend.store.events.get("e6").interests.containsKey("u1");
            }
        });
        assertEquals(2, EventHandler.getInstance().getDataSource(Filter.INTERESTED_EVENTS).size());
    }

    @Test
    public void detailsOfAVanishedEventRetryThenShowTheLoadError() throws Exception {
        final EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        // The event is removed from the store after the first load, so the feed keeps its card
        // while the details request fails.
        backend.store.events.remove("e6");
        List<String> titles = cards(activity, Filter.POPULAR);
        ListView lv = list(activity, Filter.POPULAR).listview;
        int pos = titles.indexOf("Jazz Jam Session");
        // Two seconds of looper time pass first so the card tap is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        waitForFragment(activity, DetailsFragment.class);
        final View details = activity.getSupportFragmentManager().findFragmentById(R.id.events_base_content).getView();
        // The feed's copy fills the screen at once; the failed GET /events/e6 is retried once after 5 s.
        assertEquals("Jazz Jam Session", text(details, R.id.eventDetails_title));
        // The start is taken on the looper's clock, which idleFor moves forward, while the
        // deadline below is in real time.
        long start = SystemClock.uptimeMillis();
        long end = System.currentTimeMillis() + 15000;
        while (!(activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAG") instanceof ErrorFragment)) {
            assertTrue("timed out waiting for the load error", System.currentTimeMillis() < end);
            // Each pass moves looper time by 500 ms; the short real sleep gives the network
            // threads time to deliver their replies.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // At least 5000 ms of looper time must have passed, showing that the retry delay came
        // before the error.
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);
        ErrorFragment error = (ErrorFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_FRAG");
        assertEquals(str(R.string.error_load_event_title), text(error.getDialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void e2_calendarOpensOnceTheChosenDayHasPassed() throws Exception {
        EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        // The day picked yesterday, the app left open past midnight.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The start date is set to the day before, as if the app had been left open past midnight.
        EventHandler.getInstance().setStartDate(yesterday);
        drawerTap(activity, str(R.string.menu_date), str(R.string.menu_choose_date));
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        // Tapping a day three days ahead must still work although the stored start date has
        // passed.
        assertTrue(tapDay(ShadowDialog.getLatestDialog().getWindow().getDecorView(), inThreeDays));
        assertTrue(cards(activity, Filter.NONE).contains("Greenbelt Morning Hike"));
    }

    @Test
    public void e4_closedFeedsLeaveNoLoginReceiverBehind() throws Exception {
        EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        // LocalBroadcastManager keeps a private map from action to the receivers registered for
        // it, read through reflection.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> byAction = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(activity));
        // A missing entry for the login action would throw here, so at least one receiver must
        // already be registered.
        int before = ((List<?>) byAction.get(BroadcastMessage.HT_LOGIN.toString())).size();
        drawerTap(activity, str(R.string.menu_concerts), null);
        cards(activity, Filter.CONCERTS);
        // Popular again: the Concerts feed closes and Popular's view is built anew.
        drawerTap(activity, str(R.string.menu_popular), null);
        cards(activity, Filter.POPULAR);
        // The count is the same after switching feeds and back, so each closed feed has removed
        // its login receiver.
        assertEquals(before, ((List<?>) byAction.get(BroadcastMessage.HT_LOGIN.toString())).size());
    }

    @Test
    public void e1_homeFeedKeepsItsFilterWhenRecreated() throws Exception {
        openFeed();
        // recreate destroys the activity and builds a new one from saved state; the Popular
        // fragment must come back with its filter.
        EventActivity activity = controller.recreate().get();
        assertEquals(Filter.POPULAR, list(activity, Filter.POPULAR).getFilter());
        assertTrue(cards(activity, Filter.POPULAR).contains("Jazz Jam Session"));
    }

    @Test
    public void e1_userFilterTitleAndScreenOnBroadcastKeepTheScreen() throws Exception {
        EventActivity activity = openFeed();
        cards(activity, Filter.POPULAR);
        // The screen turns on: the activity registered for that action, which is no app message.
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The user filter: standard navigation, but no search title and no up caret.
        activity.refreshActionBarTitle(Filter.USER);
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
        assertTrue(!activity.upCaretDisplayed && !String.valueOf(activity.getActionBar().getTitle()).contains("null"));
    }
}
