/*
 * Shows the user's friends in tabbed lists with a search bar. updateFriends refreshes the data
 * through UserHandler, and getRelations then sorts the friends map into five lists in peopleList
 * by each person's relation mask. Four FriendPaneAdapters copy from those lists whenever they
 * load. A relation change in any adapter runs relationCallback, which refreshes again. getTitles
 * and getAdapters add a leading Pending tab only when someone is pending, and the first pending
 * person to arrive rebuilds the tabs.
 */
package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SearchView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.friends.FriendBaseAdapter;
import com.lorsato.events.adapter.friends.FriendLoader;
import com.lorsato.events.adapter.friends.FriendPaneAdapter;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.CountCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewFriendsFragment extends AbstractFriendListFragment {

    public static final String TAG = ViewFriendsFragment.class.getSimpleName();

    /**
     * Set in onAttach, so the host must be a FragmentActivity; onResume and onPause also cast it
     * to DrawerActivity and EventActivity.
     */
    FragmentActivity fragmentActivity;

    private SearchView search;

    /**
     * The group numbers 0 to 4 are contiguous, and the clearing loop in getRelations depends on
     * that range.
     */
    public static final int PENDING = 0;
    public static final int FRIENDS = 1;
    public static final int SUGGESTED = 2;
    public static final int FOLLOWS = 3;
    public static final int CONTACTS = 4;

    FriendPaneAdapter pending;
    /**
     * Loaded with friends first, then follows.
     */
    FriendPaneAdapter lorsato; // Friends + Follows
    FriendPaneAdapter suggested;
    FriendPaneAdapter contacts;

    /**
     * Maps a group to its key in the friends map; getRelations looks up only the suggested,
     * follows and contacts keys.
     */
    SparseArray<String> keys = new SparseArray<String>() { {
        put(PENDING, "invites");
        put(FRIENDS, "friends");
        put(SUGGESTED, "rankedfriends");
        put(FOLLOWS, "unrankedfriends");
        put(CONTACTS, "contacts");
    } };

    /**
     * The five lists are cleared and refilled in place, so the loaders always copy their current
     * contents.
     */
    SparseArray<List<Person>> peopleList = new SparseArray<List<Person>>() { {
        put(PENDING, new ArrayList<Person>());
        put(FRIENDS, new ArrayList<Person>());
        put(SUGGESTED, new ArrayList<Person>());
        put(FOLLOWS, new ArrayList<Person>());
        put(CONTACTS, new ArrayList<Person>());
    } };

    /**
     * Passed to every adapter so a relation change leads to a fresh fetch and re-sort.
     */
    Runnable relationCallback = new Runnable() {
        @Override
        public void run() {
            updateFriends();
        }
    };

    public static ViewFriendsFragment newInstance(String src) {
        ViewFriendsFragment fragment = new ViewFriendsFragment();

        Bundle args = new Bundle();
        args.putString("src", src);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Set activity so it can be used
        fragmentActivity = (FragmentActivity) activity;

        // The fetch starts before the adapters are built; its callback uses them only when it
        // completes.
        updateFriends();

        pending = new FriendPaneAdapter(fragmentActivity, new FriendLoader() {
            @Override
            public void loadFriends(List<Person> people_empty, Runnable done) {
                // Each loader clears the adapter's list before copying, so a reload replaces the
                // list instead of appending, then runs done to finish the load.
                people_empty.clear();
                people_empty.addAll(peopleList.get(PENDING));
                done.run();
            }
        }, relationCallback);

        lorsato = new FriendPaneAdapter(fragmentActivity, new FriendLoader() {
            @Override
            public void loadFriends(List<Person> people_empty, Runnable done) {
                people_empty.clear();
                people_empty.addAll(peopleList.get(FRIENDS));
                people_empty.addAll(peopleList.get(FOLLOWS));
                done.run();
            }
        }, relationCallback);
        suggested = new FriendPaneAdapter(fragmentActivity, new FriendLoader() {
            @Override
            public void loadFriends(List<Person> people_empty, Runnable done) {
                people_empty.clear();
                people_empty.addAll(peopleList.get(SUGGESTED));
                done.run();
            }
        }, relationCallback);
        contacts = new FriendPaneAdapter(fragmentActivity, new FriendLoader() {
            @Override
            public void loadFriends(List<Person> people_empty, Runnable done) {
                people_empty.clear();
                people_empty.addAll(peopleList.get(CONTACTS));
                done.run();
            }
        }, relationCallback);

        pending.setGroup(PENDING);
        suggested.setGroup(SUGGESTED);
        contacts.setGroup(CONTACTS);
        // The combined friends and follows adapter is tagged as FOLLOWS.
        lorsato.setGroup(FOLLOWS);

        super.onAttach(activity);
    }

    public void updateFriends() {
        // Retrieve friend list
        UserHandler.updateFriends(new DoneCallback() {
            @Override
            public void done(Exception e) {
                getRelations();
                // The tabs were chosen before the friends came in; someone pending adds the
                // Pending tab now.
                if (!peopleList.get(PENDING).isEmpty() && adapters[0] != pending) {
                    titles = getTitles();
                    adapters = getAdapters();
                    curAdapter = pending;
                    if (getView() != null)
                        onViewCreated(getView(), null);
                }

                // Errors are reported after the lists are processed, and only while an activity is
                // attached.
                if (e != null && fragmentActivity != null) {
                    String titleString = fragmentActivity.getResources().getString(R.string.error_load_friends_title);
                    String messageString = fragmentActivity.getResources().getString(R.string.error_load_friends_message);
                    Utils.showErrorDialog(fragmentActivity, titleString, messageString, null);
                }
            }
        });
    }

    public void getRelations() {

        Map<String, List<? extends Person>> relationsMap = UserHandler.getFriendsMap();

        // Clear the lists
        int i;

        // All five lists are emptied even when the map is null, which leaves every tab empty.
        for (i = PENDING; i <= CONTACTS; i++) {
            peopleList.get(i).clear();
        }

        int curRelation;
        List<? extends Person> currentPeople;

        if (relationsMap != null) {
            // Sort suggested and follows into pending, friends, suggested and follows
            int[] groups = { SUGGESTED, FOLLOWS };
            for (int each_group : groups) {
                if (relationsMap.containsKey(keys.get(each_group))) {

                    currentPeople = relationsMap.get(keys.get(each_group));

                    for (Person p : currentPeople) {
                        curRelation = ((Friend) p).relationMask;
                        if (Relation.isFriendInviting(curRelation)) {
                            p.group = PENDING;
                            peopleList.get(PENDING).add(p);
                        } else if (Relation.isStrictlyHTFriend(curRelation)) {
                            p.group = FRIENDS;
                            peopleList.get(FRIENDS).add(p);
                        } else if (each_group == SUGGESTED) {
                            p.group = SUGGESTED;
                            peopleList.get(SUGGESTED).add(p);
                        } else {
                            p.group = FOLLOWS;
                            peopleList.get(FOLLOWS).add(p);
                        }
                    }
                }
            }

            // if relationsMap has a contacts key, copy its contacts
            if (relationsMap.containsKey(keys.get(CONTACTS))) {
                // Contacts are copied as they are, without a relation check or group change.
                peopleList.get(CONTACTS).addAll(relationsMap.get(keys.get(CONTACTS)));
            }
        }

        // Only the visible adapter reloads here; the others reload when paged to through
        // viewPagerCallback.
        curAdapter.load();
        curAdapter.notifyDataSetChanged();
    }

    @Override
    public CountCallback viewPagerCallback() {
        return new CountCallback() {
            @Override
            public void done(int page, Exception e) {
                // page indexes the current adapters array, so page 0 is pending when that tab
                // exists and the friends list otherwise.
                adapters[page].load();
                adapters[page].notifyDataSetChanged();
            }
        };
    }

    @Override
    public FriendBaseAdapter[] getAdapters() {
        FriendBaseAdapter[] adap;

        // getTitles branches on the same test, so title i always names adapter i; with nobody
        // pending "Facebook" pairs with lorsato at index 0.
        if (peopleList.get(PENDING).isEmpty()) {
            adap = new FriendBaseAdapter[]{ lorsato, suggested, contacts };
        } else {
            adap = new FriendBaseAdapter[] {pending, lorsato, suggested, contacts};
        }

        return adap;
    }

    @Override
    public String[] getTitles() {
        String[] names;

        if (peopleList.get(PENDING).isEmpty()) {
            names = new String[]{"Facebook", "Suggested", "Contacts"};
        } else {
            names = new String[]{"Pending", "Facebook", "Suggested", "Contacts"};
        }

        return names;
    }

    @Override
    public String getDialogTitle() {
        return "View Friends";
    }

    @Override
    public AdapterView.OnItemClickListener clickListener() {
        // go to profile on click
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows in the contacts tab open nothing; rows in other tabs open that person's
                // profile by userId.
                if (!curAdapter.equals(contacts)) {
                    EventUtils.showUserFragment(fragmentActivity, curAdapter.getItem(position).userId);
                }
            }
        };
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean showDoneButtons() {
        return false;
    }

    @Override
    public void populateView(View rootView) {
        search = (SearchView) rootView.findViewById(R.id.friendsList_search);
        search.setOnQueryTextListener(searchTextWatcher);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Tracking
        TrackingHelper.trackViewedPane("Friends Pane", null);
    }

    @Override
    public void onResume() {
        // Set up action bar and selected item
        fragmentActivity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        fragmentActivity.invalidateOptionsMenu();

        // Set actionbar title and up caret
        ((DrawerActivity) fragmentActivity).setActionBarTitle(getString(R.string.friends));
        ((EventActivity) fragmentActivity).displayUpCaret(true);
        // The action bar is set up before the superclass resumes.
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hide up caret
        ((EventActivity) fragmentActivity).displayUpCaret(false);

        // On leaving, the rendered rows of the visible adapter are sent to the tracking API.
        if (curAdapter != null) {
            LorsaTo.theApp.getApi().sendFriendTracking(
                    curAdapter.getRendered(), "friendpane", "friendRendered", "null"
            );
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hide the search, share and map items, we use our own search bar
        menu.findItem(R.id.action_bar_search).setVisible(false).setEnabled(false);
        menu.findItem(R.id.action_bar_share).setVisible(false).setEnabled(false);
        menu.findItem(R.id.action_map).setVisible(false).setEnabled(false);
        // Add Friends stays visible and opens the invite dialog in place of the hidden items.
        menu.findItem(R.id.action_bar_addFriends).setVisible(true);

        menu.findItem(R.id.action_bar_addFriends).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        InviteFriendsFragment.newInstance("Friends Pane").show(fragmentActivity.getSupportFragmentManager(), "inviteFriends");
                        return true;
                    }
                }
        );
    }

    private SearchView.OnQueryTextListener searchTextWatcher = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting only hides the keyboard; returning false leaves the default submit
            // handling in place.
            InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filter the current adapter
            curAdapter.getFilter().filter(s);
            // Filtering runs on each change and affects only the visible tab's adapter.
            return false;
        }
    };
}
