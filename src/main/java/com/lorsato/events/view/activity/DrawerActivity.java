/*
 * Hosts the event screens behind a left navigation drawer, a right notification drawer and an
 * action-bar list spinner. onCreate fills the spinner titles, then initDrawers inflates the
 * layout, builds the static menuItems map through createMenu and hands it with a drawer toggle to
 * NavigationDrawer. Drawer entries and spinner positions lead to the same click listeners. These
 * set the filter or start date on the EventHandler singleton, retitle the action bar through
 * refreshActionBarTitle, swap the spinner's first entry and show a fragment via EventUtils.
 * Spinner positions above 3 and the date sub-items share one day-offset scheme, so spinnerList and
 * the date group must keep their order.
 */
package com.lorsato.events.view.activity;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.AuthUpsell;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.menu.DrawerItem;
import com.lorsato.events.menu.DrawerItem.Type;
import com.lorsato.events.menu.MenuGroup;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.AppRater;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.InterestManager;
import com.lorsato.events.view.dialog.ABTestDialog;
import com.lorsato.events.view.fragment.DatePickerFragment;
import com.lorsato.events.view.fragment.InterestsFragment;
import com.lorsato.events.view.fragment.InviteFriendsFragment;
import com.lorsato.events.view.layout.NavigationDrawer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DrawerActivity extends HTFragmentActivity {

    public static final String TAG = DrawerActivity.class.getSimpleName();

    /**
     * Holds the text of the current search. refreshActionBarTitle shows it in quotes under the
     * SEARCH filter and replaces the whole object after every other filter, which clears the
     * query.
     */
    public class SearchInfo {
        String query;
    }

    public SearchInfo search;
    /**
     * Mirrors the last value passed to displayUpCaret, so other code can read it without asking
     * the drawer layout.
     */
    public boolean upCaretDisplayed = false;
    /**
     * Drawer entries keyed by the text of their string resource, in display order because a
     * LinkedHashMap keeps insertion order. It is static, so each createMenu call replaces the map
     * for every instance. The spinner listener looks groups up by the same resource strings.
     */
    public static LinkedHashMap<String, MenuGroup> menuItems;

    public NavigationDrawer drawerLayout;
    protected View notificationDrawer;
    protected ExpandableListView navigationDrawer;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * Created in onCreateOptionsMenu, so it is null until the options menu is first built;
     * swapSpinnerTitle checks for that.
     */
    ArrayAdapter<String> mSpinnerAdapter;

    /**
     * Spinner titles. Index 0 is the visible title slot, 1 to 3 are Popular, Friends' events and
     * My events, and 4 to 10 are the days from today to six days ahead. The date code maps a day
     * offset d to index d + 4, e.g. tomorrow (d = 1) to index 5.
     */
    List<String> spinnerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Index 0 starts as Popular or Today, depending on the POPULAR_VS_FRIENDS test. It is the
        // slot that swapSpinnerTitle later overwrites and the dropdown hides.
        spinnerList= new ArrayList<String>();

        if (Preferences.get(this).isATest(ABTest.POPULAR_VS_FRIENDS)){
            spinnerList.add(getString(R.string.menu_popular));
        }else{
            spinnerList.add(getString(R.string.menu_today));
        }

        // Fixed entries 1 to 5. onNavigationItemSelected and getDateClickListener both assume
        // these positions.
        spinnerList.add(getString(R.string.menu_popular));

        spinnerList.add(getString(R.string.menu_friends_events));

        spinnerList.add(getString(R.string.menu_my_events));

        spinnerList.add(getString(R.string.menu_today));

        spinnerList.add(getString(R.string.menu_tomorrow));

        String weekDays[] = getResources().getStringArray(R.array.week_array);
        // The calendar is moved to tomorrow first, and each of the five loop passes adds one more
        // day, so indices 6 to 10 get the weekday names for today + 2 through today + 6.
        // week_array is indexed by DAY_OF_WEEK - 1, and java.util.Calendar numbers Sunday as 1, so
        // the array needs seven names starting with Sunday.
        Calendar c = Calendar.getInstance();

        c.add(Calendar.DATE, 1);

        for (int i = 2; i < 7; i++) {

            c.add(Calendar.DATE, 1);
            String weekDay = weekDays[c.get(Calendar.DAY_OF_WEEK)-1];
            spinnerList.add(weekDay);
        }

        // initDrawers runs before search exists, but search is only read later, from click and
        // title callbacks.
        initDrawers();
        search = new SearchInfo();
    }

    /**
     * Inflates the layout, adds a version footer, builds the menu and wires a drawer toggle whose
     * open and close callbacks keep the navigation list current. createMenu must run before
     * setupDrawerConfiguration, which receives the menuItems map that createMenu fills.
     */
    private void initDrawers() {
        setContentView(R.layout.events);

        drawerLayout = (NavigationDrawer) findViewById(R.id.drawer_layout);
        notificationDrawer = findViewById(R.id.event_right_drawer);
        navigationDrawer = (ExpandableListView) findViewById(R.id.event_left_drawer);

        // Version footer of the navigation list; on staging builds it opens the A/B test dialog
        TextView version = new TextView(DrawerActivity.this);
        version.setTextColor(Color.WHITE);
        version.setTextSize(12);
        version.setBackgroundColor(getResources().getColor(R.color.drawer_header));
        version.setText("Version " + getString(R.string.version) + getString(R.string.build));

        // Only builds whose build string contains "staging" get a click handler on the footer;
        // other builds show plain text.
        if(getString(R.string.build).contains("staging")) {
            version.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ABTestDialog.show(DrawerActivity.this);
                }
            });
        }

        version.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        version.setPadding(10, 3, 10, 3);

        navigationDrawer.addFooterView(version);

        createMenu();

        drawerToggle = new ActionBarDrawerToggle(DrawerActivity.this, drawerLayout, R.drawable.ic_navigation_drawer, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                // Hides the soft keyboard when either drawer opens. getCurrentFocus can return
                // null when no view has focus; the resulting NullPointerException is caught and
                // only logged to Crashlytics, so the rest of the callback still runs.
                try {
                    InputMethodManager imm = (InputMethodManager) DrawerActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(DrawerActivity.this.getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch(NullPointerException e) {
                    Crashlytics.logException(e);
                }

                if(view.equals(navigationDrawer)) {

                    // openDrawer sets isShowingAnimation while an entry blinks. While it is set,
                    // the interest rebuild, collapse and refresh are skipped here and run in
                    // onDrawerClosed instead.
                    if (!NavigationDrawer.isShowingAnimation) {
                        updateInterestSubMenu(DrawerActivity.this);
                        drawerLayout.collapseAllExceptSelected();
                        drawerLayout.refreshData();
                    }
                }

                if (view.equals(notificationDrawer)) {
                    TrackingHelper.trackViewedPane("Notifications Pane", null);
                    LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.NOTIF_DRAWER_OPENED);
                }

                // Makes the framework call onCreateOptionsMenu again, which recreates the spinner
                // adapter over the same spinnerList.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {

                // On close, the weekday labels are recomputed from the current date and the
                // interests are rebuilt. The blink flag is also cleared before the list refreshes,
                // so the next open refreshes normally.
                if (view.equals(navigationDrawer)) {
                    drawerLayout.collapseAllExceptSelected();
                    refreshDateSubMenuWeekDays();
                    updateInterestSubMenu(DrawerActivity.this);
                    NavigationDrawer.isShowingAnimation = false;
                    drawerLayout.refreshData();
                }
                invalidateOptionsMenu();
            }
        };

        // Passes the fully built menuItems map and the toggle to the layout; the map must already
        // hold every group at this point.
        drawerLayout.setupDrawerConfiguration(navigationDrawer, menuItems, drawerToggle);
    }

    /**
     * Fills menuItems in display order: an events header, the date and interest groups with
     * sub-items, single filter entries, a friends section and a settings section. Login state is
     * read once here, so the settings header text and the presence of My profile stay fixed until
     * createMenu runs again.
     */
    private void createMenu() {

        menuItems = new LinkedHashMap<String, MenuGroup>();

        // EVENTS
        menuItems.put(getString(R.string.menu_events),
                new MenuGroup(new DrawerItem(Type.HEADER_ITEM, getString(R.string.menu_events), false, null)));

        // Date
        LinkedHashMap<String, DrawerItem> dateItems = new LinkedHashMap<String, DrawerItem>();
        // Sub-items 0 to 7 in order: today, tomorrow, the in-N-days entries for 2 to 6, and Choose
        // date. For the first seven, the listener's day offset equals the sub-item index, and
        // refreshDateSubMenuWeekDays relies on indices 2 to 6.
        dateItems.put(getString(R.string.menu_today),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_today), true, getDateClickListener(this, 0)));
        dateItems.put(getString(R.string.menu_tomorrow),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_tomorrow), true, getDateClickListener(this, 1)));

        dateItems.put(getString(R.string.menu_in_2_days),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_in_2_days), true, getDateClickListener(this, 2)));

        dateItems.put(getString(R.string.menu_in_3_days),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_in_3_days), true, getDateClickListener(this, 3)));

        dateItems.put(getString(R.string.menu_in_4_days),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_in_4_days), true, getDateClickListener(this, 4)));

        dateItems.put(getString(R.string.menu_in_5_days),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_in_5_days), true, getDateClickListener(this, 5)));

        dateItems.put(getString(R.string.menu_in_6_days),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_in_6_days), true, getDateClickListener(this, 6)));


        dateItems.put(getString(R.string.menu_choose_date),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_choose_date),
                        true, getChooseDateClickListener(this)));

        menuItems.put(getString(R.string.menu_date),
                new MenuGroup(new DrawerItem(Type.LIST_GROUP, getString(R.string.menu_date), true, null), dateItems));


        // Needs the date group already in menuItems, because it renames that group's sub-items 2
        // to 6 to weekday names. Their map keys keep the in-N-days strings.
        refreshDateSubMenuWeekDays();

        // Interest
        menuItems.put(getString(R.string.menu_interest),
                new MenuGroup(new DrawerItem(Type.LIST_GROUP, getString(R.string.menu_interest), true, null)));
        // Same ordering rule: the interest group must be in the map before its sub-items are
        // replaced.
        updateInterestSubMenu(this);

        // Captured so the anonymous listeners can pass the activity to EventUtils.
        final DrawerActivity activity = this;
        // Popular
        menuItems.put(getString(R.string.menu_popular),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_popular), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        refreshActionBarTitle(Filter.POPULAR);
                        swapSpinnerTitle(getString(R.string.menu_popular_short));
                        TrackingHelper.trackPaneAction("Navigation Drawer","Clicked Filter", "Popular", null);
                        EventUtils.showPopularFragment(activity);
                    }
                })));

        // Friends
        menuItems.put(getString(R.string.menu_friends_events),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_friends_events), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Friends' events requires a Facebook-linked user. Anyone else gets the
                        // sign-in upsell, and the filter stays unchanged.
                        if (!HTLoginManager.getInstance().isFacebookUser()) {

                            AuthUpsell.showDialog(DrawerActivity.this, R.string.friendsevents_connect_message);
                        }
                        else {
                            swapSpinnerTitle(getString(R.string.menu_friends_events_short));
                            refreshActionBarTitle(Filter.FRIENDS_EVENTS);
                            TrackingHelper.trackPaneAction("Navigation Drawer","Clicked Filter", "Friends", null);
                            EventUtils.showFriendsEventsFragment(activity);
                        }
                    }
                })));

        // Concerts
        menuItems.put(getString(R.string.menu_concerts),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_concerts), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        refreshActionBarTitle(Filter.CONCERTS);
                        swapSpinnerTitle(getString(R.string.menu_concerts));
                        TrackingHelper.trackPaneAction("Navigation Drawer","Clicked Filter", "Concerts", null);
                        EventUtils.showConcertsFragment(activity);
                    }
                })));

        // Sports
        menuItems.put(getString(R.string.menu_sports),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_sports), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        refreshActionBarTitle(Filter.SPORTS);
                        swapSpinnerTitle(getString(R.string.menu_sports));
                        TrackingHelper.trackPaneAction("Navigation Drawer","Clicked Filter", "Sports", null);
                        EventUtils.showSportsFragment(activity);
                    }
                })));

        // My Events
        menuItems.put(getString(R.string.menu_my_events),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_my_events), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // My events checks for a full login rather than a Facebook link.
                        if (!HTLoginManager.getInstance().isReallyLoggedIn()) {

                            AuthUpsell.showDialog(DrawerActivity.this, R.string.myevents_connect_message);
                        }
                        else {
                            swapSpinnerTitle(getString(R.string.menu_my_events));
                            refreshActionBarTitle(Filter.INTERESTED_EVENTS);
                            EventUtils.showMyEventsFragment(activity);
                        }
                    }
                })));


        // Create event
        menuItems.put(getString(R.string.create_event),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.create_event), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!HTLoginManager.getInstance().isReallyLoggedIn()) {

                            AuthUpsell.showDialog(activity, R.string.create_events_connect_message);
                        }
                        else {
                            // Create event leaves the filter as it is. It switches the action bar
                            // from the spinner to a plain title with an up caret, then opens the
                            // form.
                            setActionBarTitle(getString(R.string.create_event));
                            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            displayUpCaret(true);
                            EventUtils.showCreateEventFragment(activity, "Nav Drawer");
                        }
                    }
                })));

        //FRIENDS

        menuItems.put(getString(R.string.menu_friends),
                new MenuGroup(new DrawerItem(Type.HEADER_ITEM, getString(R.string.menu_friends), false, null)));

        // Opens the invite dialog for every user, with no login check.
        menuItems.put(getString(R.string.menu_friends_add),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_friends_add), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        InviteFriendsFragment inviteFragment = InviteFriendsFragment.newInstance("navPane");
                        inviteFragment.show(getSupportFragmentManager(), "inviteFriends");
                    }
                })));

        menuItems.put(getString(R.string.menu_friends_view),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_friends_view), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!HTLoginManager.getInstance().isFacebookUser()) {

                            AuthUpsell.showDialog(DrawerActivity.this, R.string.friends_connect_message);
                        }
                        else EventUtils.showFriendsPaneFragment(activity, "nav");
                    }
                })));


        //SETTINGS

        String menuHeader;
        // The settings header shows the signed-in user's full name, but the entry stays keyed by
        // the settings string, so lookups don't depend on the name.
        if (HTLoginManager.getInstance().isReallyLoggedIn()) {

            menuHeader = HTLoginManager.getInstance().getUser().firstName + " " + HTLoginManager.getInstance().getUser().lastName;
        }
        else
            menuHeader = getString(R.string.menu_settings);


        menuItems.put(getString(R.string.menu_settings),
                new MenuGroup(new DrawerItem(Type.HEADER_ITEM, menuHeader, false, null)));

        if (HTLoginManager.getInstance().isReallyLoggedIn()) {

            // Profile
            menuItems.put(getString(R.string.menu_my_profile),
                    new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_my_profile), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            setActionBarTitle(getString(R.string.menu_my_profile));
                            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                            displayUpCaret(true);
                            EventUtils.showUserFragment(activity, HTLoginManager.getInstance().getUserId());
                        }
                    })));
        }

        // Interests
        menuItems.put(getString(R.string.menu_interests),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_interests), false, getEditInterestsClickListener(this))));

        // Notifications
        if (Preferences.get(this).isATest(ABTest.NOTIF_SETTINGS)) {
            // Added only when the NOTIF_SETTINGS test is on, which shifts the position of every
            // entry after it.
            menuItems.put(getString(R.string.menu_manage_notifications),
                    new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_manage_notifications), false, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (!HTLoginManager.getInstance().isReallyLoggedIn()) {

                                AuthUpsell.showDialog(DrawerActivity.this, R.string.manage_notif_connect_message);
                            } else
                                EventUtils.showManageNotifFragment(activity, "nav");
                        }
                    })));
        }

        // Feedback
        menuItems.put(getString(R.string.menu_feedback),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_feedback), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppRater.showRateDialog(activity);
                    }
                })));

        // Login/logout
        menuItems.put(getString(R.string.menu_login_logout),
                new MenuGroup(new DrawerItem(Type.LIST_ITEM, getString(R.string.menu_login_logout), false, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(HTLoginManager.getInstance().isReallyLoggedIn()) {
                            EventUtils.showLogoutFragment(activity);
                        }
                        else {
                            HTLoginManager.getInstance().logoutUser(activity);
                        }
                    }
                })));
    }

    /**
     * Builds the listener for one day offset; both the date sub-items and spinner positions 4 to
     * 10 use it. It sets the start date to now plus daysFromNow days, keeping the time of day,
     * resets the filter to NONE, shows the date feed and copies the matching spinnerList entry
     * into slot 0. Example: daysFromNow 2 moves the date two days ahead and copies index 2 + 1 + 3
     * = 6, a weekday name, into the title.
     */
    protected OnClickListener getDateClickListener(final FragmentActivity activity, final int daysFromNow) {

        return new OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, daysFromNow);
                EventHandler.getInstance().setStartDate(c);

                DrawerActivity.this.refreshActionBarTitle(Filter.NONE);
                EventUtils.showDateFeedFragment(activity);
                DrawerActivity.this.swapSpinnerTitle(spinnerList.get(daysFromNow + 1 + 3));
                // The source label depends only on whether the drawer is open at click time, which
                // separates drawer taps from spinner picks that call onClick(null).
                TrackingHelper.trackPaneAction(drawerLayout.isDrawerOpen() ? "Navigation Drawer" : "Quick Nav","Clicked Day", ""+daysFromNow, null);
            }
        };
    }

    /**
     * Selects one interest as the feed filter. The interest object is captured when the submenu is
     * built, so newly followed interests appear only after updateInterestSubMenu runs again.
     */
    private OnClickListener getInterestClickListener(final FragmentActivity activity, final UserInterest interest) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventHandler.getInstance().setInterest(interest);
                refreshActionBarTitle(Filter.INTEREST);
                EventUtils.showInterestFeedFragment(activity);
                TrackingHelper.trackPaneAction("Navigation Drawer","Clicked Category", interest.displayName, null);
            }
        };
    }

    private OnClickListener getChooseDateClickListener(final FragmentActivity activity) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the start date EventHandler currently holds.
                DialogFragment dateFrag =
                        DatePickerFragment.newInstance(EventHandler.getInstance().getStartDate().getTimeInMillis(),
                                new DatePickerFragment.DatePickedListener() {
                                    @Override
                                    public void onDatePicked(Date d) {

                                        Calendar c = Calendar.getInstance();
                                        c.setTime(d);
                                        EventHandler.getInstance().setStartDate(c);
                                        DrawerActivity.this.refreshActionBarTitle(Filter.NONE);
                                        // Unlike the fixed offsets, this sets the spinner title to
                                        // the formatted picked date rather than to a spinnerList
                                        // entry.
                                        DrawerActivity.this.swapSpinnerTitle(EventHandler.getInstance().getFormattedStartDate());

                                        EventUtils.showDateFeedFragment(activity);

                                        // Counts whole days from the start of today to the picked
                                        // moment, for tracking only. A date three days ahead gives
                                        // 3, and a past date gives a negative number.
                                        int daysDifference = Days.daysBetween(DateTime.now().toLocalDate().toDateTimeAtStartOfDay(),
                                        new DateTime(d)).getDays();

                                        TrackingHelper.trackPaneAction(drawerLayout.isDrawerOpen()? "Navigation Drawer": "Quick Nav",
                                                "Clicked Day", "" + daysDifference, null);
                                    }
                                });
                dateFrag.show(getSupportFragmentManager(), "datePicker");
            }
        };
    }

    /**
     * Opens the interest editor as a dialog. It backs both the Interests settings entry and the
     * last sub-item of the interest group.
     */
    private OnClickListener getEditInterestsClickListener(final FragmentActivity activity) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                InterestsFragment frag =
                        InterestsFragment.newInstance(true, getString(R.string.done));
                TrackingHelper.trackViewedPane("Category Pane", null, "Navigation Drawer");
                frag.show(getSupportFragmentManager(), "interests");
            }
        };
    }

    /**
     * Renames date sub-items 2 to 6 to the weekday names of today + 2 through today + 6, using the
     * same calendar walk as onCreate. toArray returns the LinkedHashMap values in insertion order,
     * so index 2 is the in-2-days item. The date group must exist, or the lookup fails.
     */
    public void refreshDateSubMenuWeekDays() {
        String weekDays[] = getResources().getStringArray(R.array.week_array);
        Calendar c = Calendar.getInstance();

        c.add(Calendar.DATE, 1);

        Object[] subItems = menuItems.get(getString(R.string.menu_date)).getSubItems().values().toArray();

        for (int i = 2; i < 7; i++) {

            c.add(Calendar.DATE, 1);
            String weekDay = weekDays[c.get(Calendar.DAY_OF_WEEK)-1];
            ((DrawerItem) subItems[i]).setText(weekDay);
        }

    }

    /**
     * Rebuilds the interest group's sub-items from InterestManager: one item per followed key
     * found in the map, then a fixed Add interests item last. prepare is given a callback that
     * runs this method again when preparation is done, so the list is rebuilt from the prepared
     * data. When categories is null, the group holds only the Add item.
     */
    public void updateInterestSubMenu(final FragmentActivity activity) {
        InterestManager.prepare(this, new DoneCallback() {
            @Override
            public void done(Exception e) {

                updateInterestSubMenu(activity);
            }
        });

        LinkedHashMap<String, DrawerItem> interestSubMenu = new LinkedHashMap<String, DrawerItem>();

        UserInterest interest;

        if (InterestManager.categories != null) {

            for (String key : InterestManager.interested) {
                // Followed keys with no entry in the map are skipped.
                if (InterestManager.interested != null && InterestManager.map.containsKey(key)) {
                    interest = InterestManager.map.get(key);

                    interestSubMenu.put(key,
                            new DrawerItem(Type.SUB_LIST_ITEM, interest.displayName, true,
                                    getInterestClickListener(activity, interest)));
                }
            }
        }

        interestSubMenu.put(getString(R.string.menu_add_interests),
                new DrawerItem(Type.SUB_LIST_ITEM, getString(R.string.menu_add_interests),
                        false, getEditInterestsClickListener(activity)));

        // Replaces the whole sub-item map, so the listeners from the previous build are dropped.
        menuItems.get(getString(R.string.menu_interest)).setSubItems(interestSubMenu);
    }

    /**
     * A null title is ignored, and the current title stays. Any other title, including an empty
     * one, is drawn at 90% of normal size through a RelativeSizeSpan covering the whole text.
     */
    public void setActionBarTitle(String title) {
        if(title != null) {
            SpannableString s=new SpannableString(title);
            s.setSpan(new RelativeSizeSpan(.9f), 0, title.length(), 0);
            drawerLayout.setTitle(s);
        }
    }

    /**
     * Builds the action-bar list spinner over spinnerList. The adapter reads the live list, so
     * edits made by swapSpinnerTitle show after notifyDataSetChanged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        mSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, spinnerList)
        {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;

                // Position 0 is the title slot. In the dropdown it becomes an invisible
                // zero-height view, so only choices 1 to 10 are listed.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }

            // Shortens the long Popular and Friends' events labels for display. spinnerList keeps
            // the full strings because onNavigationItemSelected looks up menuItems by them.
            @Override
            public String getItem(int position) {
                String title = spinnerList.get(position);

                if (getString(R.string.menu_popular).equals(title)) {
                    title = getString(R.string.menu_popular_short);
                } else if (getString(R.string.menu_friends_events).equals(title)) {
                    title = getString(R.string.menu_friends_events_short);
                }

                return title;
            }
        };

        if(getActionBar() != null) {
            getActionBar().setListNavigationCallbacks(mSpinnerAdapter, new OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                    // Positions 4 to 10 become day offsets 0 to 6 (position minus 4, so 5 is
                    // tomorrow). Positions 1 to 3 run the click listener of the menu group keyed
                    // by the full string at that position. Position 0, the title slot, does
                    // nothing.
                    if (itemPosition > 0) {

                        if (itemPosition > 3) {
                            getDateClickListener(DrawerActivity.this, itemPosition - 1 - 3).onClick(null);
                        } else {
                            menuItems.get(spinnerList.get(itemPosition)).getTopItem().getClickListener().onClick(null);
                        }
                    }
                    // Returning false reports the selection as not consumed; the work is already
                    // done by the listeners above.
                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces slot 0 with a new title. It needs a non-empty list, which onCreate guarantees, and
     * skips the notify when the menu has not been built yet.
     */
    public void swapSpinnerTitle(String title) {

        spinnerList.remove(0);
        spinnerList.add(0,title);
        if(mSpinnerAdapter != null) mSpinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Stores newFilter on EventHandler when one is given, then reconfigures the action bar for the
     * current filter. SEARCH shows the query in quotes, e.g. "jazz", with an up caret, and returns
     * early so the query survives. Every other branch ends by replacing search, which clears the
     * query.
     */
    public void refreshActionBarTitle(Filter newFilter) {

        if(newFilter != null) EventHandler.getInstance().setCurrentFilter(newFilter);

        switch (EventHandler.getInstance().getCurrentFilter()) {

            // USER only hides the spinner and leaves the title and caret as they were.
            case USER:

                // User
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                break;

            case SEARCH:

                // Search
                setActionBarTitle("\"" + search.query + "\"");
                displayUpCaret(true);
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                return;

            case INTEREST:

                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                UserInterest currentInterest = EventHandler.getInstance().getInterest();
                if (currentInterest != null) {
                    setActionBarTitle(currentInterest.displayName);
                } else {
                    // Falls back to the group label when no interest is selected.
                    setActionBarTitle(getString(R.string.menu_interest));
                }
                break;

            // Every remaining filter, including NONE, shows the list spinner with an empty title
            // and no caret.
            default:
                // Deals with all other filters
                setActionBarTitle("");
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                displayUpCaret(false);
                break;
        }
        // Reset search
        search = new SearchInfo();
    }

    /**
     * Keeps the drawer's caret and the public flag in step.
     */
    public void displayUpCaret(boolean displayed) {

        drawerLayout.displayUpCaret(displayed);
        upCaretDisplayed = displayed;
    }

    /**
     * Reapplies the current filter without changing it.
     */
    public void refreshActionBarTitle() {

        refreshActionBarTitle(null);
    }

    /**
     * Opens the navigation drawer and makes one entry blink indefinitely: alpha fades from 1 to 0
     * over 500 ms and then reverses, giving a one-second cycle. Position 5 is used in popular mode
     * and 1 otherwise, both for the selection and for the child view that blinks. Does nothing
     * before the drawer views exist.
     */
    public void openDrawer(boolean popularMode) {
        if(drawerLayout != null && navigationDrawer != null) {
            drawerLayout.openDrawer(navigationDrawer);

            // Blink the selected entry
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            if (popularMode)
                navigationDrawer.setSelectedChild(5, 0, false);
            else
                navigationDrawer.setSelectedChild(1, 0, false);
            // Set right after the open starts, so the open callback skips its interest update,
            // collapse and refresh; onDrawerClosed clears it.
            NavigationDrawer.isShowingAnimation = true;
            View animationView = navigationDrawer.getChildAt(popularMode ? 5 : 1);
            animationView.startAnimation(alphaAnimation);
        }
    }
}
