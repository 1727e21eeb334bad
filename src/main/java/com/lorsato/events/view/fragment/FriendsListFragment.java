/*
 * Shows a dialog with a searchable, sectioned list of friends and contacts, where the user picks
 * single people or whole groups, then reports the pick to a PersonsCallback. The click listener
 * changes three public selection sets (persons, contacts, groups), and the button and back-key
 * handlers read them. Include, Skip and back all end in checkXMPPAndConfirm. When any selected
 * person's userId is in the adapter's mStrictlyFBFriends, that method may first request the
 * xmpp_login permission and finish in onActivityResult. If client-side SMS is on, Include first
 * texts the selected contacts from the device and passes the SMS counts on for tracking. onDestroy
 * sends the rendered and selected people to the tracking API.
 */
package com.lorsato.events.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SearchView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.FriendsListAdapter;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.SmsHelper;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.interfaces.EventCallback;
import com.lorsato.events.interfaces.PersonsCallback;
import com.lorsato.events.listener.YesNoDialogListener;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FriendsListFragment extends DialogFragment {

	/**
	 * Log tag for this class.
	 */
	static final String TAG = FriendsListFragment.class.getSimpleName();

	private FriendsListAdapter friendsAdapter;
	private FragmentActivity activity;
	private String eventId;
	private Button doneButton;
	private SearchView searchEdit;
	private PersonsCallback callback;
	/**
	 * Selected persons whose userId is not in mStrictlyFBFriends. It is rebuilt on each
	 * checkXMPPAndConfirm call, and onActivityResult confirms only this subset when the permission
	 * is not granted.
	 */
	private Set<Person> NOT_XMPPfriends;
	/**
	 * The adapter is built with this fragment as an argument, and the click listener and the
	 * confirm path share these sets.
	 */
	public Set<Person> selectedPersons = new HashSet<Person>(25);
	public Set<Contact> selectedContacts = new HashSet<Contact>(25);
	public Set<FriendsListAdapter.Group> selectedGroups = new HashSet<FriendsListAdapter.Group>(4);
	EventHandler eventHandler = EventHandler.getInstance();
	private Event event = null;
	/**
	 * True while the Done button shows the neutral background. The click listener sets it after
	 * the first pick and resets it when both persons and groups are empty again.
	 */
	private boolean selectionIsEmpty = true;

	/**
	 * When true, Include sends SMS to the selected contacts from the device. onAttach sets it from
	 * an A/B test, and onCreateDialog may force it off.
	 */
	public boolean clientSideSms = false;

	/**
	 * The values go into the arguments bundle, which the framework restores when it recreates the
	 * fragment. onCreateDialog and confirmInterestForEvent read them back under the same keys.
	 */
	public static FriendsListFragment newInstance(String eventId, String source, boolean forceServerSms) {
		FriendsListFragment frag = new FriendsListFragment();
        Bundle args = new Bundle();
        args.putString("eventId", eventId);
        args.putString("source", source);
        args.putBoolean("forceServerSms", forceServerSms);
        frag.setArguments(args);
        return frag;
	}

	/**
	 * Stores type under the "source" key and does not force server SMS.
	 */
	public static FriendsListFragment newInstance(String eventId, String type) {
		return newInstance(eventId, type, false);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a FragmentActivity, or this cast throws ClassCastException.
		this.activity = (FragmentActivity) activity;
		clientSideSms = Preferences.get(activity).isATest(ABTest.CLIENT_SIDE_SMS_INCLUDE_FRIENDS);
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		TrackingHelper.trackViewedPane("Include Friends Pane", null, getArguments().getString("source"));
		eventId = getArguments().getString("eventId");
		// The event loads asynchronously and stays null until it arrives or if loading fails.
		// Until then, the LOCAL group selects nobody, SMS gets a null event and tracking omits the
		// event fields.
		if (eventId != null)
	    	eventHandler.getEvent(eventId, new EventCallback(){
				@Override
				public void done(Event retrievedEvent, Exception e) {
					if (e == null)
						event = retrievedEvent;
					else
						Log.e(TAG, "Failed to retrieve event.", e);
				}
			});

		// Runs after onAttach, so this argument overrides the A/B test value.
		if (getArguments().getBoolean("forceServerSms", false)) {
			clientSideSms = false;
		}

        friendsAdapter = new FriendsListAdapter(getActivity(), R.layout.friends_list_row, this);
        // Paired with the unregister in onDestroy.
        friendsAdapter.registerContactsLoadedReceiver(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle("Include Friends")
				.setPositiveButton(R.string.button_include, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Needs client-side SMS and at least one picked Contact. Otherwise
								// people are confirmed with all SMS counts at zero.
								if (clientSideSms && selectedContacts.size() > 0) {
									if (LorsaTo.theApp.getSettings().smsShowConfirmation) {
										// The configured text is a format string that gets the
										// number of selected contacts as its only argument.
										String messageString = String.format(LorsaTo.theApp.getSettings().smsConfirmationText, selectedContacts.size());

										Utils.showYesNoDialog(activity, messageString, new YesNoDialogListener() {
											@Override
											public void onConfirm() {
												dismiss();

												TrackingHelper.trackModalAction("Include Friends Client SMS Confirmation", "Send", null);
												// Contacts whose SMS failed are handed to the server
												// invite API instead. With 5 contacts and 2
												// failures, the confirm call gets failed 2, canceled
												// 0, attempted 5.
												SmsHelper.sendSmsToContacts(new ArrayList<Contact>(selectedContacts), event, new ContactsCallback() {
													@Override
													public void done(final List<Contact> failedContacts, Exception e) {
														if (failedContacts.size() > 0) {
															LorsaTo.theApp.getApi().inviteContacts(failedContacts, null);
														}

														checkXMPPAndConfirm(eventId, failedContacts.size(), 0, selectedContacts.size());
													}
												});
											}

											@Override
											public void onClose() {
												TrackingHelper.trackModalAction("Include Friends Client SMS Confirmation", "Cancel", null);
												// Declining the SMS counts every contact as
												// canceled, so 5 contacts give failed 0, canceled 5,
												// attempted 5. The selected persons are still
												// confirmed.
												checkXMPPAndConfirm(eventId, 0, selectedContacts.size(), selectedContacts.size());
											}
										});
										TrackingHelper.trackViewedModal("Include Friends Client SMS Confirmation");
									}
									else {
										// Same flow without asking first. The AlertDialog closes
										// itself after the positive click.
										SmsHelper.sendSmsToContacts(new ArrayList<Contact>(selectedContacts), event, new ContactsCallback() {
											@Override
											public void done(final List<Contact> failedContacts, Exception e) {
												if (failedContacts.size() > 0) {
													LorsaTo.theApp.getApi().inviteContacts(failedContacts, null);
												}

												checkXMPPAndConfirm(eventId, failedContacts.size(), 0, selectedContacts.size());
											}
										});
									}
								}
								else {
									checkXMPPAndConfirm(eventId);
								}
							}
						})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back acts like Skip: the callback receives an empty set. Returning false
						// lets the default back handling continue. Only the key down acts, so one
						// press does not confirm twice (down and up).
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
							selectedPersons = new HashSet<Person>();
							checkXMPPAndConfirm(eventId);
							dismiss();
						}
						return false;
					}
				})
				.setNegativeButton(R.string.button_skip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// With the selection replaced by an empty set, confirmInterestForEvent
						// skips the Invites Sent tracking and the callback receives nothing.
						selectedPersons = new HashSet<Person>();
						checkXMPPAndConfirm(eventId);
					}
				});

		View v = initializeListOfFriends();
		builder.setView(v);
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

        // AlertDialog buttons exist only after the dialog is shown, which super.onStart does.
        // doneButton is kept so the click listener can restyle it.
        doneButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		Button skipButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);

		doneButton.setBackgroundResource(R.drawable.dialog_positive_button);
		doneButton.setTextColor(getResources().getColor(R.color.white));
		skipButton.setBackgroundResource(R.drawable.dialog_neutral_button);
		skipButton.setTextColor(getResources().getColor(R.color.white));
	}

    /**
     * Confirms with all SMS counts at zero.
     */
    public void checkXMPPAndConfirm(final String eventId) {
        checkXMPPAndConfirm(eventId, 0, 0, 0);
    }

    public void checkXMPPAndConfirm(final String eventId, int failedSms, int canceledSms, int attemptedSmsCount) {

        NOT_XMPPfriends = new HashSet<Person>();

        // Membership is checked by userId against the adapter's mStrictlyFBFriends.
        for (Person person : selectedPersons) {
            if ( ! friendsAdapter.mStrictlyFBFriends.contains(person.userId))
                NOT_XMPPfriends.add(person);
        }

        // The sizes differ only when at least one selected person is in mStrictlyFBFriends. For
        // example, 3 selected with 1 such person gives a subset of 2, so the permission path runs.
        if (NOT_XMPPfriends.size() != selectedPersons.size()) {

            // When the permission is asked for, the SMS counts are not carried over, and
            // onActivityResult confirms with zeros.
            if (! Session.getActiveSession().getPermissions().contains("xmpp_login"))
                // The result goes to the activity and this dialog is gone by then, so the session
                // hands its answer to onActivityResult here.
                Session.getActiveSession().requestNewPublishPermissions(
                        new Session.NewPermissionsRequest(this.activity, Arrays.asList("xmpp_login")).setRequestCode(42)
                                .setCallback(new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        session.removeCallback(this);
                                        onActivityResult(42, Activity.RESULT_OK, null);
                                    }
                                }));

            else
                confirmInterestForEvent(selectedPersons, failedSms, canceledSms, attemptedSmsCount);
        }
        else
            confirmInterestForEvent(selectedPersons, failedSms, canceledSms, attemptedSmsCount);


	}

	@SuppressLint("InflateParams")
    private View initializeListOfFriends() {

		// Inflated with no parent because AlertDialog.setView attaches it, which is why the lint
		// warning is suppressed.
		View v = getActivity().getLayoutInflater().inflate(R.layout.friends_list_layout, null, false);

		searchEdit =  (SearchView) v.findViewById(R.id.friendsList_search);
		StickyListHeadersListView friendslist = (StickyListHeadersListView) v.findViewById(R.id.friendsList_stickylist);

        // Each keystroke filters the adapter. Submitting only hides the keyboard. Returning false
        // keeps the SearchView's default handling.
        searchEdit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                closeKeyboard(searchEdit);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                friendsAdapter.getFilter().filter(s);
                return false;
            }
        });

		friendslist.setAdapter(friendsAdapter);
		friendslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The first pick after an empty selection switches Done to the positive
				// background. The check at the end of this listener switches it back.
				if (selectionIsEmpty) {
					doneButton.setBackgroundResource(R.drawable.dialog_positive_button);
					selectionIsEmpty = false;
				}

				if (searchEdit != null)
					closeKeyboard(searchEdit);		// TODO: Only close the keyboard if there is one open...

				// The row holder's name view carries a tag, which is a Group on group rows and a
				// Person on person rows.
				FriendsListAdapter.ItemHolder holder = (FriendsListAdapter.ItemHolder) view.getTag();

					// Rows below mGroups.size() are treated as group rows, and all later rows as
					// people.
					if (pos < friendsAdapter.mGroups.size()) {
						FriendsListAdapter.Group clickedGroup = (FriendsListAdapter.Group) holder.name.getTag();
						if (clickedGroup != null) {
							switch (clickedGroup.id) {

							// all friends
							case FriendsListAdapter.Group.ALL:
								// Set.add returns false when the group is already selected, so a
								// second click deselects. ALL selects every group and friend.
								// Deselecting it clears all persons and groups, including single
								// picks.
								if (selectedGroups.add(clickedGroup)) {
									selectedGroups.addAll(friendsAdapter.mGroups);
									selectedPersons.addAll(friendsAdapter.mFriends);
								} else {
									selectedGroups.clear();
									selectedPersons.clear();
								}
								break;

							// friends close to the event venue
							case FriendsListAdapter.Group.LOCAL:
								if (selectedGroups.add(clickedGroup)) {
									// Marks friends within radius 80 of the venue, as judged by
									// Utils.locationsAreWithinRadius, with closeToEvent.
									// Deselection removes people by that flag.
									if (event != null && event.venue != null)
										for (Person person : friendsAdapter.mFriends) {
											if (Utils.locationsAreWithinRadius(80,
													person.location, event.venue.location)) {
												person.closeToEvent = true;
												selectedPersons.add(person);
											}
										}
								} else {
									// Deselecting also drops ALL and removes every person flagged
									// closeToEvent, even people who were picked one by one.
									selectedGroups.remove(clickedGroup);
									unselectGroup(FriendsListAdapter.Group.ALL);
									// Iterator.remove avoids the ConcurrentModificationException
									// that removing inside a for-each loop would throw.
									Iterator<Person> person = selectedPersons.iterator();
									while (person.hasNext())
										if (person.next().closeToEvent)
											person.remove();
								}
								break;

							// LorsaTo members
							case FriendsListAdapter.Group.LORSATO:
								// Selects friends flagged lorsatoMember. Deselection mirrors the
								// LOCAL case.
								if (selectedGroups.add(clickedGroup)) {
									for (Person person : friendsAdapter.mFriends) {
										if (person.lorsatoMember)
											selectedPersons.add(person);
									}
								} else {
									selectedGroups.remove(clickedGroup);
									unselectGroup(FriendsListAdapter.Group.ALL);
									Iterator<Person> person = selectedPersons.iterator();
									while (person.hasNext())
										if (person.next().lorsatoMember)
											person.remove();
								}
								break;

							// suggested people
							case FriendsListAdapter.Group.SUGGESTED:
								// Selects friends flagged suggested. Deselection mirrors the LOCAL
								// case.
								if (selectedGroups.add(clickedGroup)) {
									for (Person person : friendsAdapter.mFriends) {
										if (person.suggested)
											selectedPersons.add(person);
									}
								} else {
									selectedGroups.remove(clickedGroup);
									unselectGroup(FriendsListAdapter.Group.ALL);
									Iterator<Person> person = selectedPersons.iterator();
									while (person.hasNext())
										if (person.next().suggested)
											person.remove();
								}
								break;
							}
							// Redraws all rows so their check marks follow the group change.
							friendsAdapter.notifyDataSetChanged();
						}
					} else {
						Person clickedPerson = (Person) holder.name.getTag();
						// A true result means the person was newly selected. Contacts also join
						// selectedContacts for SMS. Only this row's check mark changes, with no
						// full refresh.
						if (selectedPersons.add(clickedPerson)) {
							addContactForSms(clickedPerson);
							holder.check.setVisibility(View.VISIBLE);
						}
						else {
							// Deselecting a person also drops the ALL group and refreshes the list
							// so its row updates.
							holder.check.setVisibility(View.INVISIBLE);
							selectedPersons.remove(clickedPerson);
							selectedContacts.remove(clickedPerson);
							unselectGroup(FriendsListAdapter.Group.ALL);
							friendsAdapter.notifyDataSetChanged();
						}
					}
					// Nothing is selected any more, so Done goes back to the neutral background.
					if (selectedPersons.isEmpty() && selectedGroups.isEmpty()) {
						doneButton.setBackgroundResource(R.drawable.dialog_neutral_button);
						selectionIsEmpty = true;
					}
			}
		});

		return v;
	}

	public void setCallback(PersonsCallback callback) {
		this.callback = callback;
	}

	/**
	 * Adds to the current selection rather than replacing it. The refresh runs only once
	 * onCreateDialog has built the adapter.
	 */
	public void setSelected(Set<Person> people) {
		selectedPersons.addAll(people);
		if (friendsAdapter != null)
			friendsAdapter.notifyDataSetChanged();
	}

	private void confirmInterestForEvent(Set<Person> selectedPersons) {
		confirmInterestForEvent(selectedPersons, 0, 0, 0);
	}

	/**
	 * Sends Invites Sent tracking only for a non-empty set, with Friend Count taken from the
	 * adapter's getCount. The Public field is "True" when the event is not private. The callback
	 * runs in every case, even with an empty set.
	 */
	private void confirmInterestForEvent(Set<Person> selectedPersons, int failedSms, int canceledSms, int attemptedSmsCount) {
		if (selectedPersons.size() > 0) {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Invite Count", selectedPersons.size());
			args.put("Source", getArguments().getString("source"));
			args.put("Kind", "includeFriend");
			args.put("Friend Count", friendsAdapter.getCount());
			args.put("Attempted SMS Count", attemptedSmsCount);
			args.put("Failed SMS Count", failedSms);
			args.put("Canceled SMS Count", canceledSms);
			if (event != null) {
				args.put("Event ID", event.eventId);
				args.put("Public", (event.isPrivate()) ? "False" : "True");
			}
			TrackingHelper.trackEvent("Invites Sent", args);
		}

		if (callback != null)
			callback.done(selectedPersons);
	}

	private void closeKeyboard(View view) {
			// Uses the activity saved in onAttach.
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Clearing focus stops the SearchView from reopening the keyboard.
            view.clearFocus();
	}

	/**
	 * Matches groups by id. Breaking right after remove stops the loop before the changed set is
	 * iterated again.
	 */
	private void unselectGroup(int id) {
		for (FriendsListAdapter.Group group : selectedGroups)
			if (group.id == id) {
				selectedGroups.remove(group);
				break;
			}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reached from the framework and from the session callback. With xmpp_login granted all
		// selected persons are confirmed, otherwise only NOT_XMPPfriends.
		if (requestCode == 42) {

			if (Session.getActiveSession().getPermissions().contains("xmpp_login"))
				confirmInterestForEvent(selectedPersons);
			else
			    confirmInterestForEvent(NOT_XMPPfriends);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog opens, even though it holds a SearchView.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
    public void onDestroy() {
        // The adapter is null only if onCreateDialog never ran. In that case nothing was
        // registered or rendered.
        if (friendsAdapter != null) {
            friendsAdapter.unregisterContactsLoadedReceiver(getActivity());

            // Rendered people minus selected people are reported as friendRendered, and selected
            // people as friendSelected, both under this eventId.
            Set<Person> rendered = new HashSet<Person>();
            for (Person person : friendsAdapter.getRendered()) {
                if ( ! selectedPersons.contains(person)) {
                    rendered.add(person);
                }
            }

            LorsaTo.theApp.getApi().sendFriendTracking(rendered, "includeFriends", "friendRendered", eventId);
            LorsaTo.theApp.getApi().sendFriendTracking(selectedPersons, "includeFriends", "friendSelected", eventId);
        }
        super.onDestroy();
    }


	// SMS stuff

	private void addContactForSms(Person person) {
		// Only Contact instances can receive SMS, so other people are ignored here.
		if (person instanceof Contact)
			selectedContacts.add((Contact) person);
	}
}
