/*
 * Shows a dialog for picking chat members from three sources: people already in the chat, preset
 * friend groups and single friends. On confirm, it passes the union of the chosen members and
 * friends to a PersonsCallback. onCreateDialog starts an async fetch of the event and builds the
 * adapter and dialog. onStart captures the positive button so the list click handler can restyle
 * it. The selection lives in three sets: selectedMembers (filled by setMembers), selectedGroups
 * and selectedPersons. onDestroy reports which friends were shown and which were chosen.
 * setCallback must be called before the positive button is pressed, because the result goes
 * straight to that callback.
 */
package com.lorsato.events.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SearchView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.ChatMembersAdapter;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.EventCallback;
import com.lorsato.events.interfaces.PersonsCallback;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChatMembersFragment extends DialogFragment {
    static final String TAG = ChatMembersFragment.class.getSimpleName();
    private Activity activity;
    private PersonsCallback callback;
    private Button doneButton;
    private SearchView searchEdit;
    private ChatMembersAdapter friendsAdapter;
    private String eventId;

    public Person chatCreator;
    /**
     * Friends chosen one at a time or through a group; group deselection removes entries by the
     * flag that put them here.
     */
    public Set<Person> selectedPersons = new HashSet<Person>(25);
    public Set<ChatMembersAdapter.Group> selectedGroups = new HashSet<ChatMembersAdapter.Group>(4);
    /**
     * Existing members still kept; setMembers fills it with every member, so each member row
     * starts checked and the first click unchecks it.
     */
    public Set<Person> selectedMembers = new HashSet<Person>(10);
    EventHandler eventHandler = EventHandler.getInstance();
    /**
     * Its size fixes how many rows after position 0 are member rows, so it must be filled before
     * clicks are handled.
     */
    public List<Person> mMembers = new ArrayList<Person>(10);

    private Event event = null;
    /**
     * True when the last click left the selection as it started; the first click after that
     * restores the done button's positive style.
     */
    private boolean selectionIsEmpty = true;


    /**
     * The event id goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static ChatMembersFragment newInstance(String eventId) {
        ChatMembersFragment frag = new ChatMembersFragment();
        Bundle args = new Bundle();
        args.putString("eventId", eventId);
        frag.setArguments(args);
        return frag;
    }


    /**
     * Keeps the host activity, which is used to build the adapter and dialog and to reach the
     * keyboard service.
     */
    @Override
    public void onAttach (Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TrackingHelper.trackViewedPane("Chat Member", null);
        // eventId can be null; then event stays null and choosing the local group selects nobody.
        eventId = getArguments().getString("eventId");
        if (eventId != null) {
            // The result may arrive after the dialog is shown, so event can still be null when the
            // user first taps a group.
            eventHandler.getEvent(eventId, new EventCallback() {
                @Override
                public void done(Event retrievedEvent, Exception e) {
                    if (e == null) {
                        event = retrievedEvent;
                    } else {
                        Log.e(TAG, "Failed to retrieve event.", e);
                    }
                }
            });

        }
        friendsAdapter = new ChatMembersAdapter(this.activity, R.layout.friends_list_row, this);
        // Paired with the unregister call in onDestroy.
        friendsAdapter.registerContactsLoadedReceiver(this.activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                .setTitle(activity.getString(R.string.chat_members))
                .setPositiveButton(R.string.button_include, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Merges members and friends into a fresh set, so the fragment's own sets
                        // are not handed to the callback.
                        Set<Person> selected = new HashSet<Person>();
                        selected.addAll(selectedMembers);
                        selected.addAll(selectedPersons);
                        confirmMembersForEvent(selected);
                    }
                })
                .setNegativeButton(R.string.button_skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        // The adapter must already exist here because initializeListOfFriends attaches it to the
        // list.
        View view = initializeListOfFriends();
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // AlertDialog buttons exist only once the dialog is shown, so they are styled here rather
        // than in onCreateDialog; the click handler reuses doneButton.
        doneButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Button skipButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        doneButton.setBackgroundResource(R.drawable.dialog_positive_button);
        doneButton.setTextColor(getResources().getColor(R.color.white));
        skipButton.setBackgroundResource(R.drawable.dialog_neutral_button);
        skipButton.setTextColor(getResources().getColor(R.color.white));
    }

    @SuppressLint("InflateParams")
    private View initializeListOfFriends() {
        // A null root is fine because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.friends_list_layout, null, false);

        searchEdit = (SearchView) view.findViewById(R.id.friendsList_search);
        StickyListHeadersListView friendslist = (StickyListHeadersListView) view.findViewById(R.id.friendsList_stickylist);

        searchEdit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                closeKeyboard(searchEdit);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                friendsAdapter.getFilter().filter(query);
                return false;
            }
        });


        friendslist.setAdapter(friendsAdapter);
        friendslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The first click after an empty state turns the done button back to its positive
                // style.
                if (selectionIsEmpty) {
                    doneButton.setBackgroundResource(R.drawable.dialog_positive_button);
                    selectionIsEmpty = false;
                }
                if (searchEdit != null) {
                    closeKeyboard(searchEdit);
                }

                // The adapter puts an ItemHolder on each row view; holder.name carries that row's
                // Person or Group.
                ChatMembersAdapter.ItemHolder holder = (ChatMembersAdapter.ItemHolder) view.getTag();
                // Clicking position 0 only runs the styling and keyboard steps above and the empty
                // check below.
                if (pos != 0) {
                    // Rows come in three bands. For example, with 2 members and 4 groups,
                    // positions 1–2 are members, 3–6 are groups and 7 onward are friends.
                    if (pos < mMembers.size() + 1) {
                        Person clickedPerson = (Person) holder.name.getTag();
                        // add returns false when the person is already selected, so the same click
                        // toggles them off. Only unchecking triggers a full refresh.
                        if (selectedMembers.add(clickedPerson)) {
                            holder.check.setVisibility(View.VISIBLE);
                        } else {
                            holder.check.setVisibility(View.INVISIBLE);
                            selectedMembers.remove(clickedPerson);
                            friendsAdapter.notifyDataSetChanged();
                        }
                    } else if (pos < friendsAdapter.mGroups.size() + mMembers.size() + 1) {
                        ChatMembersAdapter.Group clickedGroup = (ChatMembersAdapter.Group) holder.name.getTag();
                        if (clickedGroup != null) {
                            // Group ids: 1 selects every group and every friend, 2 friends near
                            // the venue, 3 friends with lorsatoMember set, 4 suggested friends.
                            switch (clickedGroup.id) {
                                case ChatMembersAdapter.Group.ALL:
                                    // Choosing ALL marks every group and every friend. Deselecting
                                    // it clears both sets, including friends picked one by one,
                                    // but leaves selectedMembers alone.
                                    if (selectedGroups.add(clickedGroup)) {
                                        selectedGroups.addAll(friendsAdapter.mGroups);
                                        selectedPersons.addAll(friendsAdapter.mFriends);
                                    } else {
                                        selectedGroups.clear();
                                        selectedPersons.clear();
                                    }
                                    break;
                                case ChatMembersAdapter.Group.LOCAL:
                                    // Each friend within radius 80 of the venue gets the
                                    // closeToEvent flag, so deselecting can find exactly those
                                    // people again.
                                    if (selectedGroups.add(clickedGroup)) {
                                        if (event != null && event.venue != null) {
                                            for (Person person : friendsAdapter.mFriends) {
                                                if (Utils.locationsAreWithinRadius(80, person.location, event.venue.location)) {
                                                    person.closeToEvent = true;
                                                    selectedPersons.add(person);
                                                }
                                            }
                                        }
                                    } else {
                                        selectedGroups.remove(clickedGroup);
                                        // Once part of the friends is removed, ALL no longer
                                        // holds, so it is dropped too.
                                        unselectGroup(ChatMembersAdapter.Group.ALL);
                                        // Uses the iterator's remove so entries can be dropped
                                        // while walking the set. Any selected person with the flag
                                        // goes, even one picked individually.
                                        for (Iterator<Person> person = selectedPersons.iterator(); person.hasNext();) {
                                            if (person.next().closeToEvent) {
                                                person.remove();
                                            }
                                        }
                                    }
                                    break;
                                case ChatMembersAdapter.Group.LORSATO:
                                    // Adds every friend whose lorsatoMember flag is set.
                                    // Deselecting removes every selected person with that flag and
                                    // also drops ALL.
                                    if (selectedGroups.add(clickedGroup)) {
                                        for (Person person : friendsAdapter.mFriends) {
                                            if (person.lorsatoMember) {
                                                selectedPersons.add(person);
                                            }
                                        }
                                    } else {
                                        selectedGroups.remove(clickedGroup);
                                        unselectGroup(ChatMembersAdapter.Group.ALL);
                                        for (Iterator<Person> person = selectedPersons.iterator(); person.hasNext();) {
                                            if (person.next().lorsatoMember) {
                                                person.remove();
                                            }
                                        }
                                    }
                                    break;
                                case ChatMembersAdapter.Group.SUGGESTED:
                                    // Adds every friend whose suggested flag is set. Deselecting
                                    // removes every selected person with that flag and also drops
                                    // ALL.
                                    if (selectedGroups.add(clickedGroup)) {
                                        for (Person person : friendsAdapter.mFriends) {
                                            if (person.suggested) {
                                                selectedPersons.add(person);
                                            }
                                        }
                                    } else {
                                        selectedGroups.remove(clickedGroup);
                                        unselectGroup(ChatMembersAdapter.Group.ALL);
                                        for (Iterator<Person> person = selectedPersons.iterator(); person.hasNext();) {
                                            if (person.next().suggested) {
                                                person.remove();
                                            }
                                        }
                                    }
                            }

                            // Group clicks change many friend rows whose holders were not touched,
                            // so the whole list is redrawn.
                            friendsAdapter.notifyDataSetChanged();

                        }
                    } else {
                        // Friend rows are toggled the same way as member rows, but they use
                        // selectedPersons.
                        Person clickedPerson = (Person) holder.name.getTag();
                        if (selectedPersons.add(clickedPerson)) {
                            holder.check.setVisibility(View.VISIBLE);
                        } else {
                            holder.check.setVisibility(View.INVISIBLE);
                            selectedPersons.remove(clickedPerson);
                            // Unchecking any single friend means not everyone is selected, so ALL
                            // is dropped.
                            unselectGroup(ChatMembersAdapter.Group.ALL);
                            friendsAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // This counts as empty when no friends or groups are picked and every original
                // member is still kept. For example, with 3 members, unchecking one and checking
                // it again makes the sizes equal, so the button turns neutral.
                if (selectedPersons.isEmpty()
                        && selectedGroups.isEmpty()
                        && selectedMembers.size() == mMembers.size()) {
                    doneButton.setBackgroundResource(R.drawable.dialog_neutral_button);
                    selectionIsEmpty = true;
                }
            }
        });
        return view;
    }

    public void setCallback(PersonsCallback callback) {
        this.callback = callback;
    }

    /**
     * May be called before the dialog exists; the adapter is refreshed only if it has been built.
     */
    public void setChatCreator(Person person) {
        this.chatCreator = person;
        if (this.friendsAdapter != null) {
            this.friendsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds to the current members rather than replacing them, and marks every given person as
     * selected.
     */
    public void setMembers(Set<Person> people) {
        this.selectedMembers.addAll(people);
        this.mMembers.addAll(people);
        if (this.friendsAdapter != null) {
            this.friendsAdapter.notifyDataSetChanged();
        }
    }

    private void confirmMembersForEvent(Set<Person> selectedPersons) {
        // Tracking is sent only for a non-empty selection. The callback is called either way, even
        // with an empty set.
        if (selectedPersons.size() > 0) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("Invite Count", selectedPersons.size());
            args.put("Source", args.get("source"));
            args.put("Kind", "chatInvite");
            args.put("Friend Count", friendsAdapter.getCount());
            if (event != null) {
                args.put("Event ID", event.eventId);
                // isPrivate is inverted so the tracked value says whether the event is public.
                args.put("Public", event.isPrivate() ? "False" : "True");
            }
            TrackingHelper.trackEvent("Invites Sent", args);
        }
        callback.done(selectedPersons);
    }

    /**
     * Hides the soft keyboard, then clears focus so the search view does not immediately take it
     * back.
     */
    private void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Breaks right after removing, because continuing a for-each over a set just changed would
     * throw ConcurrentModificationException.
     */
    private void unselectGroup(int id) {
        for (ChatMembersAdapter.Group group : selectedGroups) {
            if (group.id == id) {
                selectedGroups.remove(group);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog first opens, even though the search view
        // is on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The adapter is null if the dialog was never created; then no receiver is unregistered
        // and no tracking is sent.
        if (friendsAdapter != null) {
            friendsAdapter.unregisterContactsLoadedReceiver(getActivity());

            // Shown-but-not-chosen friends. For example, if A, B and C were shown and B was
            // selected, {A, C} is sent as friendRendered and {B} as friendSelected. Existing
            // members are not reported.
            Set<Person> rendered = new HashSet<Person>();
            for (Person person : friendsAdapter.getRendered()) {
                if (!selectedPersons.contains(person)) {
                    rendered.add(person);
                }
            }

            LorsaTo.theApp.getApi().sendFriendTracking(rendered, "chatInvite", "friendRendered", eventId);
            LorsaTo.theApp.getApi().sendFriendTracking(selectedPersons, "chatInvite", "friendSelected", eventId);
        }

        super.onDestroy();
    }
}
