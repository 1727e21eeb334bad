/*
 * Click handler that sets or clears the user's interest (interested, in or here) in an event, or
 * shares it or invites friends to it. A click on an interest the user already holds clears it: the
 * event leaves my events, the server gets a NEGATIVE update and an uninterested broadcast goes
 * out. Otherwise the listener either sends interest at once or first opens a friends dialog, whose
 * callback may add invitees before calling sendInterest. Both paths go through updateServer, which
 * picks the API call from the interest field and updates the event's local counts and status
 * straight away; a share first switches that field to INTERESTED.
 */
package com.lorsato.events.listener;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.PersonsCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.FacebookUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.FriendsListFragment;
import com.lorsato.events.view.layout.ActionToaster;
import com.lorsato.events.view.layout.IButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InterestListener implements View.OnClickListener {
	public final String TAG = InterestListener.class.getSimpleName();
	String type;
	Interest interest;
	FragmentActivity activity;
	Event event; 
	BaseAdapter adapter;
	DetailsFragment fragment;
	String source;
	/**
	 * Fixed at construction: true only when the user is not the host and the click is not a share,
	 * so host or share clicks always open the friends dialog.
	 */
	boolean isInterestClick;
	
	public InterestListener(FragmentActivity context,Event event,Interest i,DetailsFragment fragment,BaseAdapter baseAdapter, String type, String source) {
		this.activity=context;
		this.event=event;
		this.interest=i;
		this.adapter=baseAdapter;
		// type may be null only when interest is not null, since the interest's string form stands
		// in for it.
		this.type = type == null ? interest.toString() : type;
		// For example, a host pressing Interested gives false, and a guest pressing Share also
		// gives false.
		isInterestClick = !event.isHost() && !this.type.equals("Share");
		this.fragment=fragment;
		this.source = source;
	}
	
	/**
	 * Marks the user positively for the current interest and passes along any selected friends; a
	 * null or empty selection includes no friends and never shows the chat toaster.
	 */
	private void sendInterest(Set<Person> selectedPersons) {
		APIResponse<Chat> response = new APIResponse<Chat>() {
			@Override
			public void onSuccess(final Chat relatedChat) {
				UserHandler.getFriendsInBackground();
				// The return value decides whether the plain toast is shown below when the chat
				// toaster is not used.
				boolean shouldToast = EventHandler.getInstance().setIsInMyEvents(event, true);
				Bundle extra = new Bundle();
				extra.putString("eventId", event.eventId);
				LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_EVENT_INTERESTED, extra);
				
				// The chat toaster is used only when friends were selected, no chat for this event
				// and user is known locally, and the server returned a chat; that chat is stored
				// locally before the toaster can open it.
				if (selectedPersons != null && selectedPersons.size() > 0 && ChatHandler.getInstance().getSpecificChat(event.eventId, HTLoginManager.getInstance().getUser()) == null && relatedChat != null) {
					ChatHandler.getInstance().addChat(relatedChat);
					//Use the ActionToaster to directly open the chat that was just created
					TrackingHelper.trackChatAction("Include Friends", null, "Create", selectedPersons.size());
					
					ActionToaster.ActionListener listener = new ActionToaster.ActionListener() {
						@Override
						public void onAction(String messageId) {
							EventUtils.showChatFragment(activity, "Autocreated Chat Toaster", event.eventId, relatedChat.getId(), false, false);
						}
					};
					// This branch needs the activity to be a DrawerActivity, since its action bar
					// view anchors the toaster.
					ActionToaster toaster = new ActionToaster(((DrawerActivity) activity).findViewById(R.id.actionbar), listener);
					toaster.showActionBar(false, "View", "Chat created.", relatedChat.getId());
				} else if (shouldToast) {
					Utils.showToast(activity, R.string.interest_click);
				}
				
				// Second refresh after the server answers, following the one made right after the
				// request.
				if (adapter != null) adapter.notifyDataSetChanged();
				if (fragment != null) {
					//We changed the interest, so refresh the chats
					fragment.setupChats();
				}
			}
	
			@Override
			public void onError(Exception ex) {
				// Failure is only logged; the local status and counts that updateServer set stay
				// as they are.
				Log.e(TAG, "IN error ", ex);
			}
		};

		//Inform the server
		updateServer(selectedPersons, response, Interest.State.POSITIVE);
		
		// Refreshes at once because updateServer has already changed the event's local status.
		if (adapter != null) adapter.notifyDataSetChanged();
		if (activity != null) {
			AppEventsLogger logger = AppEventsLogger.newLogger(activity);
			logger.logEvent("Clicked Interested");
			
			// The friend count is logged as a string parameter, for example three friends gives
			// "3".
			if (selectedPersons != null && selectedPersons.size() > 0) {
				Bundle eventVariables = new Bundle();
				eventVariables.putString("Friends included", Integer.toString(selectedPersons.size()));
				logger.logEvent("Included Friends", eventVariables);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// A non-null view must be an IButton or the cast fails; a null view skips the button
		// feedback.
		if(v!=null) {
			((IButton)v).click();
		}

		//Toggle the InterestStatus
		if (isInterestClick && event.isInterestState(interest)) {
			
			//We reset our own attendance
			TrackingHelper.trackInterestedEvent(source,
					Interest.NONE.toString(), interest, event);
			
			EventHandler.getInstance().setIsInMyEvents(event, false); //Done before the server is informed
			
			//Inform the server
			updateServer(null, null, Interest.State.NEGATIVE);
			
			//Update view
			event.setUserInterestStatus(Interest.NONE);
			// The eventId extra lets receivers of the uninterested broadcast tell which event
			// changed.
			Bundle extra = new Bundle();
			extra.putString("eventId", event.eventId);
			LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_EVENT_UNINTERESTED, extra);
			if (adapter != null) adapter.notifyDataSetChanged();
		} else {
			//We have to set our own attendance
			if(isInterestClick && (event.isPrivate() || Preferences.get(activity).isBTest(ABTest.INCLUDE_FRIENDS_ON_INTEREST))) { //Don't show dialog
				sendInterest(null);
			} else { //Show the friends dialog
				// Runs with the dialog's selection. For a host it first adds the newly picked
				// persons as invited attendees, then it sends interest unless a share has nothing
				// selected.
				PersonsCallback personCallback = new PersonsCallback() {
					@Override
					public void done(Set<Person> selectedPersons) {
						//Now add all invited persons as invited attendees
						if (event.isHost()) {
							List<Attendee> invitedNewAttendees = new ArrayList<Attendee>(selectedPersons.size());
							for (Person invitedPerson : selectedPersons) {
								// Persons already in attendeesIds are skipped, and each new id is
								// added at once, so a duplicate never creates two attendees.
								if (!event.attendeesIds.contains(invitedPerson.userId)) {
									Attendee newInvitedAttendee = new Attendee();
									newInvitedAttendee.userId = invitedPerson.userId;
									newInvitedAttendee.relationMask = Relation.FRIENDS.getMask(); //Persons invited with this dialog are always friends
									newInvitedAttendee.status = Attendance.INVITED;
									newInvitedAttendee.name = invitedPerson.name;
									invitedNewAttendees.add(newInvitedAttendee);
									//Remember that the person already attends
									event.attendeesIds.add(newInvitedAttendee.userId);
									event.friendAttendeeIDs.add(newInvitedAttendee.userId);
								}
							}
							//Add them to the event
							event.friends.addAll(invitedNewAttendees);
							// The INVITED entry must already exist in the map. Example: an INVITED
							// count of 5 and three selected persons, one of whom already attends,
							// gives two new attendees and a count of 7; the first analytics entry
							// also rises by 2.
							event.attendanceCountMap.put(Attendance.INVITED, event.attendanceCountMap.get(Attendance.INVITED) + invitedNewAttendees.size());
							event.friendAttendees.get(Attendance.INVITED).addAll(invitedNewAttendees);
							event.analytics[0] += invitedNewAttendees.size();
						}
						
						//When sharing, only go further if persons were actually selected
						if (!type.equals("Share") || (selectedPersons != null && selectedPersons.size() > 0)) {
							//Sharing sets the interest status to interested
							if (type.equals("Share")) interest = Interest.INTERESTED;
							
							// Non-share clicks always get here, but a share gets here only with at
							// least one person, and it has already switched interest to INTERESTED
							// so that updateServer calls interestEvent.
							sendInterest(selectedPersons);
						}
						// Refills the details so the host's new invitees and the new status
						// appear.
						if (fragment != null) fragment.fillDetails(event);
						if (adapter != null) adapter.notifyDataSetChanged();
					}  
				};
				
				FriendsListFragment thediag=FriendsListFragment.newInstance(event.eventId, type);
				thediag.setCallback(personCallback);
				if (event.isHost()) {
					// A host sees the current attendees already selected in the dialog.
					thediag.setSelected(new HashSet<Person>(event.getOrderedAttendees()));
				}
				thediag.show(activity.getSupportFragmentManager(), "Friends_list");

			}
			// On the direct path sendInterest has already run, so the tracked status is already
			// the new interest.
			TrackingHelper.trackInterestedEvent(source, type, event.getUserInterestStatus(), event);
		}
	}
	
	/**
	 * Sends the given state for the current interest to the API, with the optional friends and
	 * response listener, then applies the change locally; with no interest it only invites the
	 * selected friends.
	 */
	private void updateServer(Set<Person> selectedPersons,
			APIResponse<Chat> listener, Interest.State state) {
		if (interest != null) {
			// SMS for included friends is sent by the server unless the client-side SMS A test is
			// active.
			boolean sendSMSServerSide = !Preferences.get(activity).isATest(ABTest.CLIENT_SIDE_SMS_INCLUDE_FRIENDS) ? true : false; 
			
			//Call the specific interest method
			switch (interest) {
				case INTERESTED: LorsaTo.theApp.getApi().interestEvent(event, state, selectedPersons, sendSMSServerSide, listener); break;
				case IN: LorsaTo.theApp.getApi().inEvent(event, state, selectedPersons, sendSMSServerSide, listener); break;
				case HERE:
					Preferences appPreferences = Preferences.get(activity.getApplicationContext());
					
					// The Facebook publish prompt appears at most once, and only on a positive
					// here; the flag is saved before the request so later clicks don't ask again.
					if (state.equals(Interest.State.POSITIVE) && !appPreferences.askedToPublishOnFacebook()) {
						appPreferences.setAskedToPublishOnFacebook(true);
						FacebookUtils.requestPublishPermissions(activity, "publish_actions", 20, new Session.StatusCallback() {
							@Override
							public void call(Session session, SessionState state, Exception exception) {
								if (session != null && session.isOpened() && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
									//Publish permissions were granted
								}
							}
						});
					}
					LorsaTo.theApp.getApi().hereEvent(event, state, selectedPersons, sendSMSServerSide, listener); 
					break;
				default:
					break;
			}
			
			//Change attendance count locally
			//We update the counter here so the UI seems faster
			event.updateOwnAttendance(interest.toAttendance(), state == Interest.State.POSITIVE ? true : false);
			
			//Update the view to show our new attendance directly
			event.setUserInterestStatus(state == Interest.State.POSITIVE ? interest : Interest.NONE);
		} else {
			// No local attendance or status changes happen on this path.
			LorsaTo.theApp.getApi().inviteFriendsToEvent(event.eventId, selectedPersons, listener);
		}
	}
	
}
