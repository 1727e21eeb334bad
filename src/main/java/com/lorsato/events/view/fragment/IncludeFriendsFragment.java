/*
 * Shows a dialog with three tabbed friend lists (suggested, Facebook, contacts) where the user
 * picks people to include in an event, and reports the choice through a PersonsCallback. A tap
 * adds or removes a person in selectedPersons, a set shared with all three adapters, and picked
 * contacts also go into selectedContacts. Done may first text the picked contacts from the device
 * and hand any failures to the server. Then checkXMPPAndConfirm either asks Facebook for the
 * xmpp_login permission, which resumes in onActivityResult, or calls confirmInterestForEvent at
 * once. Skip and Back confirm an empty selection, and onDestroy sends tracking for rendered and
 * selected friends.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SearchView;

import com.facebook.Session;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.friends.ContactsFriendLoader;
import com.lorsato.events.adapter.friends.FriendsAdapter;
import com.lorsato.events.adapter.friends.LorsatoFriendLoader;
import com.lorsato.events.adapter.friends.SuggestedFriendsLoader;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.SmsHelper;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.interfaces.CountCallback;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IncludeFriendsFragment extends AbstractFriendListFragment {
	static final String TAG = IncludeFriendsFragment.class.getSimpleName();

	private FragmentActivity activity;
	private SearchView searchEdit;

	private String eventId;

	FriendsAdapter suggested;
	FriendsAdapter facebook;
	FriendsAdapter contacts;

	FriendsAdapter[] adapters;

	/**
	 * Passed by reference to each adapter built in getAdapters; Skip and Back replace it with a
	 * fresh empty set rather than clearing it.
	 */
	public Set<Person> selectedPersons = new HashSet<Person>(25);
	public Set<Contact> selectedContacts = new HashSet<Contact>(25);
	/**
	 * Set from the client-side SMS A/B test in onAttach unless the forceServerSms argument turns
	 * it off; when true, Done texts the picked contacts from the device.
	 */
	public boolean clientSideSms = false;

	/**
	 * Rebuilt on each checkXMPPAndConfirm call from the selected people found in the suggested
	 * list; if xmpp_login is then refused, only these people are confirmed.
	 */
	private Set<Person> NOT_XMPPfriends;

	private PersonsCallback callback;

	EventHandler eventHandler = EventHandler.getInstance();

	/**
	 * Reloads the contacts list when the "contacts-finished-loading" local broadcast arrives;
	 * before getAdapters has run, contacts is null and the broadcast is ignored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (contacts != null)
				contacts.load();
		}

	};
	/**
	 * Filled asynchronously in onAttach, so it can still be null when invites are confirmed;
	 * tracking then leaves out the event fields.
	 */
	private Event event = null;
	private Button doneButton;
	/**
	 * Records whether the done button shows the neutral background, so a tap switches it to
	 * positive only on the first selection.
	 */
	private boolean selectionIsEmpty = true;

	public static IncludeFriendsFragment newInstance(String eventId,
			String source) {
		return newInstance(eventId, source, false);
	}

	/**
	 * The arguments go in the bundle, and onAttach reads all three of them from there.
	 */
	public static IncludeFriendsFragment newInstance(String eventId,
			String source, boolean forceServerSms) {
		IncludeFriendsFragment fragment = new IncludeFriendsFragment();
		Bundle args = new Bundle();
		args.putString("eventId", eventId);
		args.putString("source", source);
		args.putBoolean("forceServerSms", forceServerSms);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = (FragmentActivity) activity;
		// The forceServerSms check below runs after this line, so it overrides the A/B test
		// result.
		clientSideSms = Preferences.get(activity).isATest(
				ABTest.CLIENT_SIDE_SMS_INCLUDE_FRIENDS);
		TrackingHelper.trackViewedPane("Include Friends Pane", null,
				getArguments().getString("source"));
		eventId = getArguments().getString("eventId");
		if (eventId != null) {
			// The lookup is asynchronous; on error the event stays null and only a log line is
			// written.
			eventHandler.getEvent(eventId, new EventCallback() {

				@Override
				public void done(Event retrievedEvent, Exception e) {
					if (e == null)
						event = retrievedEvent;
					else
						Log.e(TAG, "Failed to retrieve event.", e);
				}
			});
		}
		if (getArguments().getBoolean("forceServerSms", false)) {
			clientSideSms = false;
		}
		// Paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
				new IntentFilter("contacts-finished-loading"));
		super.onAttach(activity);
	}

	@Override
	public AdapterView.OnItemClickListener clickListener() {
		// Each tap toggles one person: Set.add returns false when the person is already selected,
		// and the tap then deselects that person.
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos,
					long id) {
				if (doneButton != null && selectionIsEmpty) {
					doneButton.setBackgroundResource(R.drawable.dialog_positive_button);
					selectionIsEmpty = false;
				}
				if (searchEdit != null)
					closeKeyboard(searchEdit);

				FriendsAdapter.ItemHolder holder = (FriendsAdapter.ItemHolder) view.getTag();

				Person clickedPerson = (Person) holder.name.getTag();

				// if the person is not already in the selected list..
				if (selectedPersons.add(clickedPerson)) {
					// Only taps on the contacts tab add to selectedContacts, which is why the cast
					// to Contact is made here; removal below needs no such check, since removing
					// an absent element does nothing.
					if (curAdapter.equals(contacts))
						selectedContacts.add((Contact) clickedPerson);
					holder.check.setVisibility(View.VISIBLE);
				} else {
					holder.check.setVisibility(View.INVISIBLE);
					selectedPersons.remove(clickedPerson);
					selectedContacts.remove(clickedPerson);
					curAdapter.notifyDataSetChanged();
				}
				// Once the last person is deselected, the done button goes back to neutral.
				if (selectedPersons.isEmpty()) {
					doneButton.setBackgroundResource(R.drawable.dialog_neutral_button);
					selectionIsEmpty = true;
				}
			}
		};
	}

	@Override
	public CountCallback viewPagerCallback() {
		return new CountCallback() {

			@Override
			public void done(int page, Exception e) {
				// page indexes adapters, in the order of getTitles. On error curAdapter stays as
				// it was.
				if (e == null)
					curAdapter = adapters[page];
				else {
					// On an error the current tab is kept, and only the done button's background
					// is brought back in line with the selection.
					if (selectedPersons.size() > 0)
						doneButton.setBackgroundResource(R.drawable.dialog_positive_button);
					else
						doneButton
								.setBackgroundResource(R.drawable.dialog_neutral_button);
				}

				// Filters belong to each adapter, so clearing the query and filtering with ""
				// shows the full list of the new tab.
				searchEdit.setQuery("", false);
				searchEdit.clearFocus();
				curAdapter.getFilter().filter("");
			}
		};
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public String getDialogTitle() {
		return "Include Friends";
	}

	@Override
	public boolean showDoneButtons() {
		return true;
	}

	/**
	 * Hides the soft keyboard for the view's window and drops focus.
	 */
	private void closeKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
	}

	public void setCallback(PersonsCallback callback) {
		this.callback = callback;
	}

	/**
	 * Adds to the existing selection rather than replacing it; the adapters hold this same set, so
	 * the refresh shows the new check marks.
	 */
	public void setSelected(Set<Person> people) {
		selectedPersons.addAll(people);
		if (curAdapter != null)
			curAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 42 is the request code sent with the xmpp_login request in checkXMPPAndConfirm, so this
		// branch handles the answer to that request; the one-argument confirm used here reports
		// zero SMS counts.
		if (requestCode == 42) {
			// if we got the permission, we don't care how many were filtered of
			if (Session.getActiveSession().getPermissions()
					.contains("xmpp_login"))
				confirmInterestForEvent(selectedPersons);

			// if we don't get the permission, remove facebook friends
			// from payload to server
			else
				confirmInterestForEvent(NOT_XMPPfriends);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getTitles() {
		return new String[] { "Suggested", "Facebook", "Contacts" };
	}

	@Override
	public FriendsAdapter[] getAdapters() {
		// Each adapter gets the shared selectedPersons set; the array order must match getTitles,
		// since viewPagerCallback indexes adapters by page.
		suggested = new FriendsAdapter(activity, true,
				new SuggestedFriendsLoader(), selectedPersons);
		facebook = new FriendsAdapter(activity, true,
				new LorsatoFriendLoader(), selectedPersons);
		contacts = new FriendsAdapter(activity, false,
				new ContactsFriendLoader(), selectedPersons);

		adapters = new FriendsAdapter[] { suggested, facebook, contacts };
		return adapters;
	}

	@Override
	public void populateView(View rootView) {
		// Done starts neutral and turns positive on the first selection in clickListener.
		doneButton = (Button) rootView.findViewById(R.id.positive_button);
		Button skipButton = (Button) rootView.findViewById(R.id.negative_button);
		doneButton.setBackgroundResource(R.drawable.dialog_neutral_button);
		doneButton.setTextColor(getResources().getColor(R.color.white));
		skipButton.setBackgroundResource(R.drawable.dialog_neutral_button);
		skipButton.setTextColor(getResources().getColor(R.color.white));

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The device sends SMS only when the A/B test allows it and at least one contact
				// was picked; otherwise the code goes straight to the permission check with zero
				// SMS counts.
				if (clientSideSms && selectedContacts.size() > 0) {
					if (LorsaTo.theApp.getSettings().smsShowConfirmation) {
						// The confirmation text is a format string that receives the number of
						// picked contacts, for example 3.
						String messageString = String.format(
								LorsaTo.theApp.getSettings()
										.smsConfirmationText,
								selectedContacts.size());
						Utils.showYesNoDialog(activity, messageString,
								new YesNoDialogListener() {

									@Override
									public void onConfirm() {
										// Back is pressed before sending. The SMS callback then
										// confirms with the failed count, zero canceled and the
										// attempted count: 5 contacts with 2 failures give (2, 0,
										// 5), and the 2 failed contacts go to the server invite
										// call.
										activity.onBackPressed();
										TrackingHelper
												.trackModalAction(
														"Include Friends Client SMS Confirmation",
														"Send", null);
										SmsHelper.sendSmsToContacts(
												new ArrayList<Contact>(
														selectedContacts),
												event, new ContactsCallback() {

													@Override
													public void done(
															List<Contact> failedContacts,
															Exception e) {
														if (failedContacts
																.size() > 0)
															LorsaTo.theApp
																	.getApi()
																	.inviteContacts(
																			failedContacts,
																			null);

														checkXMPPAndConfirm(
																failedContacts
																		.size(),
																0,
																selectedContacts
																		.size());
													}

												});
									}

									@Override
									public void onClose() {
										TrackingHelper
												.trackModalAction(
														"Include Friends Client SMS Confirmation",
														"Cancel", null);
										// Cancel sends nothing, so every contact counts as
										// canceled: 4 contacts give (0, 4, 4).
										checkXMPPAndConfirm(
												0,
												selectedContacts.size(),
												selectedContacts.size());
									}

								});
						TrackingHelper
								.trackViewedModal("Include Friends Client SMS Confirmation");
					} else {
						SmsHelper.sendSmsToContacts(new ArrayList<Contact>(
								selectedContacts), event,
								new ContactsCallback() {

									@Override
									public void done(
											List<Contact> failedContacts,
											Exception e) {
										if (failedContacts.size() > 0)
											LorsaTo.theApp
													.getApi()
													.inviteContacts(
															failedContacts,
															null);

										checkXMPPAndConfirm(
												failedContacts.size(), 0,
												selectedContacts.size());
									}

								});
					}
				} else
					checkXMPPAndConfirm(eventId);

				// Runs right after the dialog is shown or sending starts, so the confirmations
				// inside the callbacks above happen after dismissal.
				dismiss();
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skip confirms an empty selection: the callback gets an empty set and no invite
				// tracking is sent.
				selectedPersons = new HashSet<Person>();
				checkXMPPAndConfirm(eventId);
				dismiss();
			}
		});

		searchEdit = (SearchView) rootView.findViewById(R.id.friendsList_search);

		searchEdit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				closeKeyboard(searchEdit);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Filters only the current tab's adapter.
				curAdapter.getFilter().filter(s);
				return false;
			}
		});

		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key down acts, so one press does not confirm twice (down and up).
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					selectedPersons = new HashSet<Person>();
					checkXMPPAndConfirm(eventId);
					dismiss();
				}
				return false;
			}
		});
	}

	public void checkXMPPAndConfirm(int failedSms, int canceledSms,
			int attemptedSmsCount) {
		// Example: with three people picked, two from the suggested list and one Facebook friend,
		// this set holds 2 and the sizes differ, so the permission is requested when xmpp_login is
		// missing; if all three are suggested, or the permission is held, confirmation runs at
		// once.
		NOT_XMPPfriends = new HashSet<Person>();
		for (Person person : selectedPersons)
			if (suggested.contains(person))
				NOT_XMPPfriends.add(person);

		// if we have selected any facebook friends and do not have xmpp perms,
		// then request
		if (NOT_XMPPfriends.size() != selectedPersons.size()
				&& !Session.getActiveSession().getPermissions()
						.contains("xmpp_login")) {
			// The answer arrives in onActivityResult under request code 42, where confirmation
			// finishes without SMS counts.
			Session.getActiveSession().requestNewPublishPermissions(
					new Session.NewPermissionsRequest(activity, Arrays
							.asList("xmpp_login")).setRequestCode(42));
		} else
			confirmInterestForEvent(selectedPersons, failedSms, canceledSms,
					attemptedSmsCount);
	}

	/**
	 * Confirms with every SMS count at zero, for paths that sent no device SMS.
	 */
	public void checkXMPPAndConfirm(String eventId) {
		checkXMPPAndConfirm(0, 0, 0);
	}

	@Override
	public void onDestroy() {
		// The receiver was registered in onAttach; it is unregistered only when contacts exists,
		// that is, after getAdapters has run.
		if (contacts != null)
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(
					receiver);
		// Rendered people are reported minus the selected ones, so each person appears in at most
		// one of the two tracking calls.
		if (adapters != null && adapters.length != 0 && adapters[0] != null) {
			Set<Person> rendered = new HashSet<Person>();
			for (FriendsAdapter a : adapters)
				for (Person person : a.getRendered())
					if (!selectedPersons.contains(person))
						rendered.add(person);
			LorsaTo.theApp.getApi().sendFriendTracking(rendered,
					"includeFriends", "friendRendered", eventId);
			LorsaTo.theApp.getApi().sendFriendTracking(selectedPersons,
					"includeFriends", "friendSelected", eventId);
		}
		super.onDestroy();
	}

	private void confirmInterestForEvent(Set<Person> selectedPersons) {
		confirmInterestForEvent(selectedPersons, 0, 0, 0);
	}

	private void confirmInterestForEvent(Set<Person> selectedPersons,
			int failedSms, int canceledSms, int attemptedSmsCount) {
		// Tracking is sent only for a non-empty selection, but the callback below runs even when
		// the selection is empty.
		if (selectedPersons.size() > 0) {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Invite Count", selectedPersons.size());
			args.put("Source", getArguments().getString("source"));
			args.put("Kind", "includeFriend");
			// Friend Count is the sum of the three lists' counts, so a person shown on two lists
			// counts twice.
			args.put("Friend Count",
					suggested.getCount() + contacts.getCount()
							+ facebook.getCount());
			args.put("Attempted SMS Count", attemptedSmsCount);
			args.put("Failed SMS Count", failedSms);
			args.put("Canceled SMS Count", canceledSms);
			if (event != null) {
				args.put("Event ID", event.eventId);
				args.put("Public",
						event.isPrivate() ? "False" : "True");
			}
			TrackingHelper.trackEvent("Invites Sent", args);
		}
		if (callback != null)
			callback.done(selectedPersons);
	}

}
