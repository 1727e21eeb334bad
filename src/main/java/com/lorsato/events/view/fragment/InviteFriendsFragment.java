/*
 * Shows a list of suggested friends, suggested contacts and address-book contacts, lets the user
 * pick people to invite, sends the invites and reports analytics along the way. The
 * InviteFriendsAdapter is created on attach and starts loading; the public on*Loaded callbacks set
 * load flags that render reads to enable the buttons and hide the spinner. The list listeners
 * toggle entries in three shared selection sets. On Send, friends or suggested contacts are
 * invited depending on an A/B test, then all contacts are loaded before contact invites go out by
 * device SMS or the server. onDestroy reports which rendered people were and were not selected.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.InviteFriendsAdapter;
import com.lorsato.events.api.API;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.SmsHelper;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.listener.YesNoDialogListener;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Settings;
import com.lorsato.events.model.User;
import com.lorsato.events.util.RelationManager;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InviteFriendsFragment extends DismissableDialogFragment {

    public static final String TAG = InviteFriendsFragment.class.getSimpleName();
    private final API api = LorsaTo.theApp.getApi();
    private InviteFriendsAdapter ifa;
    /**
     * Selections made from the list: suggested friends, suggested contacts and plain contacts.
     * Each is emptied once its invites have been started; the capacities are only initial sizing
     * hints.
     */
    public Set<Person> selectedFriends = new HashSet<Person>(25);
    public Set<Contact> selectedSuggestedContacts = new HashSet<Contact>(25);
    public Set<Contact> selectedContacts = new HashSet<Contact>(30);
    /**
     * Each load flag goes from false to true once, in its on*Loaded callback, and stays true;
     * render and the pane-render event depend on these three flags.
     */
    private boolean isFriendsLoaded = false;
    private boolean isSuggestedContactsLoaded = false;
    private boolean isContactsLoaded = false;
    /**
     * Set while a scroll-triggered page of contacts is in flight, so onScroll does not start a
     * second overlapping load.
     */
    private boolean loadingContacts = false;
    private String source;
    private FragmentActivity activity;
    /**
     * Millisecond timestamps; load times are reported as the difference from createdTime. A list
     * that has not loaded yet still holds 0, so its reported time is negative.
     */
    private long createdTime;
    private long contactsLoadedTime;
    private long friendsLoadedTime;
    private long suggestedContactsLoadedTime;
    /**
     * Read from the CLIENT_SIDE_SMS A/B test in onAttach; it picks between sending SMS from the
     * device and asking the server to invite.
     */
    public boolean clientSideSms = false;

    /**
     * The source goes into the fragment arguments rather than a field, so it survives the fragment
     * being re-created; onAttach reads it back.
     */
    public static InviteFriendsFragment newInstance(String source) {
        InviteFriendsFragment frag = new InviteFriendsFragment();

        Bundle b = new Bundle();
        b.putString("source", source);
        frag.setArguments(b);

        return frag;
    }

    /**
     * Picks the Send label by user age against settings.inviteButtonAgeSplit. With a split of 18:
     * age 15 gives inviteButtonYoung, age 20 gives inviteButtonOld, and exactly 18 falls through
     * to inviteButtonText. Ages of 13 or below, including the 0 returned when nobody is logged in,
     * also get inviteButtonText.
     */
    protected String getDoneButtonText() {
        String buttonText;

        Settings settings = LorsaTo.theApp.getSettings();

        if(settings != null) {
            int age = getUserAge();

            if (age > 13 && age < settings.inviteButtonAgeSplit) {
                buttonText = settings.inviteButtonYoung;
            } else if(age > settings.inviteButtonAgeSplit) {
                buttonText = settings.inviteButtonOld;
            } else {
                buttonText = settings.inviteButtonText;
            }
        } else {
            // Without settings, the localized send string is used; this reads the activity stored
            // in onAttach, so it must not run before attach.
            buttonText = activity.getString(R.string.send);
        }

        return buttonText;
    }

    /**
     * Returns 0 when there is no logged-in user, which getDoneButtonText treats as the
     * default-label case.
     */
    protected int getUserAge() {
        int age = 0;

        User user =  HTLoginManager.getInstance().getUser();
        if(user != null) {
            age = user.getAge();
        }

        return age;
    }

    /**
     * Creates the adapter and starts its first load here, so that the adapter exists before
     * onCreateView passes it to the list in initializeListView.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
        clientSideSms = Preferences.get(activity).isATest(ABTest.CLIENT_SIDE_SMS);

        ifa = new InviteFriendsAdapter(activity, R.layout.friends_list_row, this);
        ifa.load(getInitialContactLoadLimit());

        Bundle b = getArguments();
        if (b != null) {
            source = b.getString("source");
        }

        // Baseline for every load-time metric; it is taken just after the adapter load has
        // started.
        createdTime = System.currentTimeMillis();
    }

    /**
     * Number of contacts the adapter loads up front; 100 when settings are not available yet.
     * Scrolling and select-all load more later.
     */
    protected int getInitialContactLoadLimit() {
        int limit;

        Settings settings = LorsaTo.theApp.getSettings();
        if (settings == null) {
            limit = 100;
        } else {
            limit = settings.inviteContactInitialLoadLimit;
        }

        return limit;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Tracked before the view is built; trackViewedPane reads the activity through
        // getActivity, which is available because the fragment is attached.
        trackViewedPane();

        // Remove the title from the dialog
        if (getDialog() != null) {
            // requestFeature only works before the window content is set, which a dialog fragment
            // does after onCreateView returns, so it has to happen here.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        final View view;

        view = inflater.inflate(R.layout.invite_friends_layout_fullscreen, container, false);

        // Outside the SUGGESTED_COUNT test the spinner starts hidden; render later sets it again
        // from the load flags.
        if (!Preferences.get(activity).isATest(ABTest.SUGGESTED_COUNT)) {
            view.findViewById(R.id.friendsList_loading).setVisibility(View.GONE);
        }

        Button positiveButton = (Button) view.findViewById(R.id.inviteFriends_send);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation is shown only for device-side SMS with at least one contact
                // selected. All other cases dismiss and send at once.
                if(clientSideSms && selectedContacts.size() > 0) {
                    Settings settings = LorsaTo.theApp.getSettings();
                    if(settings.smsShowConfirmation) {
                        // The confirmation text is used as a format string, with the number of
                        // selected contacts as its argument.
                        String confirmText = String.format(LorsaTo.theApp.getSettings().smsConfirmationText, selectedContacts.size());

                        Utils.showYesNoDialog(activity, confirmText, new YesNoDialogListener() {
                            @Override
                            public void onConfirm() {
                                // Dismisses first, then tracks the click and sends. Cancel only
                                // tracks the action and leaves the dialog open with the selections
                                // kept.
                                dismiss();
                                TrackingHelper.trackModalAction("Client SMS Confirmation", "Send", null);
                                trackButtonClick(getDoneButtonText());
                                sendInvites();
                            }

                            @Override
                            public void onClose() {
                                TrackingHelper.trackModalAction("Client SMS Confirmation", "Cancel", null);
                            }
                        });

                        TrackingHelper.trackViewedModal("Client SMS Confirmation");
                    } else {
                        dismiss();
                        trackButtonClick(getDoneButtonText());
                        sendInvites();
                    }
                } else {
                    dismiss();
                    trackButtonClick(getDoneButtonText());
                    sendInvites();
                }
            }
        });

        // The label is computed once when the view is created and is not refreshed if settings or
        // the user change later.
        positiveButton.setText(getDoneButtonText());

        Button negativeButton = (Button)view.findViewById(R.id.inviteFriends_skip);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip dismisses without sending. The selections are left as they are, so
                // onDestroy still reports them.
                dismiss();
                trackButtonClick("Skip");
            }
        });

        initializeListView(view);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Also runs on first creation, so the buttons and spinner match the current flags as soon
        // as the view exists.
        render();
    }

    @Override
    public void onDestroy() {
        // Splits every row the adapter reports as rendered into selected and not-selected friends
        // and sends one tracking batch for each. The last argument is the literal string "null",
        // not a null reference.
        super.onDestroy();
        // find the rendered friends that haven't yet been selected
        if(ifa != null) {
            Set<Person> renderedNoneSelected = new HashSet<Person>();
            Set<Person> selectedAndRendered = new HashSet<Person>();

            for(Person p : ifa.getRendered()) {
                if(!selectedFriends.contains(p)) {
                    renderedNoneSelected.add(p);
                } else {
                    selectedAndRendered.add(p);
                }
            }

            LorsaTo.theApp.getApi().sendFriendTracking(renderedNoneSelected, this.source, "friendRendered", "null");
            LorsaTo.theApp.getApi().sendFriendTracking(selectedAndRendered, this.source, "friendSelected", "null");
        }
    }

    /**
     * update the button states based on number selected
     */
    private void render() {
        // Any loader callback or listener can call render, so the fragment must be added and have
        // both an activity and a view. The update is posted to the UI thread, which makes it
        // callable from any thread.
        final View view = getView();

        if(this.isAdded() && getActivity() != null && view != null) {
            getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Button positiveButton = (Button) view.findViewById(R.id.inviteFriends_send);
                final Button negativeButton = (Button) view.findViewById(R.id.inviteFriends_skip);

                if(positiveButton != null && negativeButton != null) {
                    final int selectedFriendsNum = selectedFriends.size() + selectedContacts.size() +
                            selectedSuggestedContacts.size();

                    // Both buttons stay disabled until contacts and at least one of the two
                    // suggested lists have loaded. After that Skip is enabled, and Send is enabled
                    // only when at least one person is selected across all three sets. For
                    // example, contacts and suggested contacts loaded with 2 rows picked enables
                    // Send.
                    if ((isFriendsLoaded || isSuggestedContactsLoaded) && isContactsLoaded == true) {
                        if (selectedFriendsNum == 0) {
                            positiveButton.setEnabled(false);
                            // The disabled look is a grey background; enabling Send swaps it back
                            // to the drawable, so both branches must keep setting the background.
                            positiveButton.setBackgroundColor(Color.parseColor("#808080"));
                            negativeButton.setEnabled(true);
                        } else if (selectedFriendsNum > 0) {
                            positiveButton.setBackgroundResource(R.drawable.dialog_positive_button);
                            positiveButton.setEnabled(true);
                            negativeButton.setEnabled(true);
                        }
                    } else {
                        positiveButton.setEnabled(false);
                        positiveButton.setBackgroundColor(Color.parseColor("#808080"));
                        negativeButton.setEnabled(false);
                    }

                    // The spinner depends only on the suggested lists. Once either one has loaded
                    // it hides, even while contacts are still loading.
                    int progressVisibility = (isFriendsLoaded || isSuggestedContactsLoaded) ? View.GONE : View.VISIBLE;
                    view.findViewById(R.id.friendsList_loading).setVisibility(progressVisibility);
                }
            }
        });
        }
    }

    /**
     * Attaches the adapter and three listeners: paging on scroll, select-all on header tap and
     * toggling on row tap.
     */
    protected void initializeListView(final View view) {
        StickyListHeadersListView stickyfriendslist = (StickyListHeadersListView)view.findViewById(R.id.inviteFriends_stickylist);
        stickyfriendslist.setAdapter(ifa);

        stickyfriendslist.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fetches ahead once the first visible row passes 100 rows before the end. With
                // 300 rows this starts when row 201 is at the top, and it asks the adapter for 300
                // + 200 = 500 as the new limit.
                if(firstVisibleItem > totalItemCount - 100) {
                    // Locks on the anonymous scroll listener. The check and the set of
                    // loadingContacts happen together, and nothing is fetched when all contacts
                    // are already in.
                    synchronized (this) {
                        if(loadingContacts || !ifa.hasUnloadedContacts()) {
                            return;
                        }

                        loadingContacts = true;
                    }
                    ifa.loadContacts(totalItemCount + 200, new TaskHandler<List<Contact>>() {
                        @Override
                        public void handleSuccess(List<Contact> data) {
                            // The flag is cleared on both success and failure, so a failed page
                            // does not stop later scrolls from loading more.
                            loadingContacts = false;
                        }

                        @Override
                        public void handleFailure(Exception ex) {
                            loadingContacts = false;
                        }
                    });
                }
            }
        });


        // set an select everything listener
        stickyfriendslist.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener(){
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                Log.i(TAG, "Select All Clicked");

                // The header's check icon holds the select-all state: invisible means the tap
                // selects everything, visible means it clears everything.
                ImageView SACheck = (ImageView)header.findViewById(R.id.inviteFriends_SAcheck_sticky);
                if(SACheck.getVisibility() == View.INVISIBLE) {
                    SACheck.setVisibility(View.VISIBLE);
                    if(ifa.hasUnloadedContacts()) {
                        // A limit of 0 loads all remaining contacts, the same call sendInvites
                        // uses. The contacts that arrive are added to the selection when the load
                        // finishes, and the list is redrawn.
                        ifa.loadContacts(0, new TaskHandler<List<Contact>>() {
                            public void handleSuccess(List<Contact> obj) {
                                selectedContacts.addAll(obj);
                                ifa.notifyDataSetChanged();
                            }
                        });
                    }
                    // Lists that are already loaded are added at once, so the selection is not
                    // empty while the rest load. Because these are sets, contacts added twice by
                    // the async load are kept once.
                    selectedFriends.addAll(ifa.getSuggestedFriends());
                    selectedContacts.addAll(ifa.getContacts());
                    selectedSuggestedContacts.addAll(ifa.getSuggestedContacts());
                    trackSelection(true, "All", null, null);
                } else {
                    SACheck.setVisibility(View.INVISIBLE);
                    // Deselecting all also drops selections made row by row, not just those added
                    // by select-all.
                    selectedFriends.clear();
                    selectedContacts.clear();
                    selectedSuggestedContacts.clear();
                    trackSelection(false, "All", null, null);
                }
                // Keeps the adapter's own header state in step with the icon, then redraws the
                // rows and the buttons.
                ifa.toggleHeaderChecked();
                ifa.notifyDataSetChanged();
                render();
            }
        });

        // set a listener for individual selects
        stickyfriendslist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                InviteFriendsAdapter.PersonHolder ph;
                boolean selected = false;

                Log.i(TAG, "Select Person Clicked");

                // A row without a holder tag gets a temporary holder built from its views. Which
                // person the row shows is read from the tag on its name view.
                if (v.getTag() == null) {
                    ph = new InviteFriendsAdapter.PersonHolder();
                    ph.name = (TextView) v.findViewById(R.id.friendsList_friendname);
                    ph.check = (ImageView) v.findViewById(R.id.friendsList_checkmark);
                } else {
                    ph = (InviteFriendsAdapter.PersonHolder) v.getTag();
                }

                Object tag = ph.name.getTag();
                String type = null;

                if(tag instanceof Friend) {
                    final Friend friend = (Friend)tag;

                    // Set.add returns false when the person is already selected, so one call
                    // either adds or falls through to remove; the check mark follows the result.
                    if(selectedFriends.add(friend)) {
                        ph.check.setVisibility(View.VISIBLE);
                    } else {
                        selectedFriends.remove(friend);
                        ph.check.setVisibility(View.INVISIBLE);
                    }
                } else if(tag instanceof Contact) {
                    final Contact contact = (Contact)tag;

                    // Rows at positions below the suggested-contact count are taken as suggested
                    // contacts, so those must fill the first rows. With 5 suggested contacts,
                    // position 3 toggles selectedSuggestedContacts and position 7 toggles
                    // selectedContacts.
                    if(pos < ifa.getSuggestedContacts().size()) {
                        if(selectedSuggestedContacts.add(contact)) {
                            ph.check.setVisibility(View.VISIBLE);
                        } else {
                            selectedSuggestedContacts.remove(contact);
                            ph.check.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if(selectedContacts.add(contact)) {
                            ph.check.setVisibility(View.VISIBLE);
                        } else {
                            selectedContacts.remove(contact);
                            ph.check.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                render();

                // The selected flag is read from the check mark after the toggle, so it reports
                // the row's new state.
                if(ph.check.getVisibility() == View.VISIBLE) {
                    selected = true;
                }

                // Any tag that is not a Contact, including a null tag, is reported as a Friend
                // row.
                type = (tag instanceof Contact)? "Contact" : "Friend";

                trackSelection(selected, "Row", (String)ph.name.getText(), type);
            }
        });
    }

    /**
     * Under the SUGGESTED_COUNT test only suggested friends are invited and selected suggested
     * contacts are left unsent; otherwise only suggested contacts are invited. The count is passed
     * on to the contact step for the invite analytics.
     */
    protected void sendInvites() {
        int suggestedCount;

        if (Preferences.get(activity).isATest(ABTest.SUGGESTED_COUNT)) {
            sendFriendInvites();
            suggestedCount = selectedFriends.size();
        } else {
            sendSuggestedContactInvites();
            suggestedCount = selectedSuggestedContacts.size();
        }
        final int suggestedCountFin = suggestedCount;

        // make sure all of the contacts are loaded
        ifa.loadContacts(0, new TaskHandler<List<Contact>>() {
            @Override
            public void handleSuccess(List<Contact> contacts) {
                sendContactInvites(suggestedCountFin);
            }

            @Override
            public void handleFailure(Exception ex) {
                sendContactInvites(suggestedCountFin);
            }
        });
    }

    /**
     * Passes a copy of the selection to RelationManager for the current user, so clearing the set
     * right afterwards does not change what is sent. Errors are only logged and tracked.
     */
    protected void sendFriendInvites() {
        if(selectedFriends.size() > 0) {
            RelationManager man = new RelationManager(HTLoginManager.getInstance().getUserId(), new APIResponse<String>() {

                @Override
                public void onSuccess(String data) {
                    //nothing to do
                }

                @Override
                public void onError(Exception ex) {
                    Log.e(TAG, "error inviting suggested friends: ", ex);
                    TrackingHelper.trackError("Suggested Friend Invite Error", ex.getMessage());
                }
            });

            man.friend(new ArrayList(selectedFriends));
            selectedFriends.clear();
        }
    }

    /**
     * Device SMS sends a copy of the selection; invite tracking then runs in the callback, with
     * the failed count and the attempted count equal to contactsCount, and failed contacts go to
     * the server to be invited. The server path tracks at once with zero SMS counts.
     */
    protected void sendContactInvites(final int suggestedCount) {
        final int contactsCount = selectedContacts.size();

        if(contactsCount > 0) {
            if(clientSideSms) {
                SmsHelper.sendSmsToContacts(new ArrayList<Contact>(selectedContacts), null, new ContactsCallback() {
                    @Override
                    public void done(List<Contact> failedSms, Exception ex) {
                        trackInvitesSent(contactsCount, suggestedCount, failedSms.size(), contactsCount);

                        // send failed SMS contacts to the server so that an invite can be sent
                        if (failedSms.size() > 0) {
                            api.inviteContacts(failedSms, null);
                        }
                    }
                });
            } else {
                api.inviteContacts(selectedContacts, new APIResponse<String>() {
                    @Override
                    public void onSuccess(String data) {
                        //nothing to do
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.e(TAG, "error inviting suggested friends: ", ex);
                        TrackingHelper.trackError("Contact Invite Error", ex.getMessage());
                    }
                });

                trackInvitesSent(contactsCount, suggestedCount, 0, 0);
            }

            selectedContacts.clear();
        } else {
            // With no contacts selected, the invite event is still sent, carrying only the
            // suggested count.
            trackInvitesSent(0, suggestedCount, 0, 0);
        }

        // The app event is logged only when something was invited. For example, 2 suggested plus 3
        // contacts logs "5" friends added.
        if(activity != null && (suggestedCount > 0 || contactsCount > 0)) {
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            Bundle params = new Bundle();
            params.putString("Friends added", Integer.toString(suggestedCount + contactsCount));
            logger.logEvent("Added Friends", params);
        }
    }

    /**
     * Same device-or-server choice as contact invites, but no invite event is sent here; these
     * invites are counted through the suggestedCount passed to sendContactInvites.
     */
    protected void sendSuggestedContactInvites() {
        if(selectedSuggestedContacts.size() > 0) {
            if(clientSideSms) {
                SmsHelper.sendSmsToContacts(new ArrayList<Contact>(selectedSuggestedContacts), null, new ContactsCallback() {
                    @Override
                    public void done(List<Contact> failedSms, Exception ex) {
                        if(failedSms.size() > 0) {
                            api.inviteContacts(failedSms, null);
                        }
                    }
                });
            } else {
                api.inviteContacts(selectedSuggestedContacts, new APIResponse<String>() {
                    @Override
                    public void onSuccess(String data) {
                        //nothing to do
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.e(TAG, "error inviting suggested contacts: ", ex);
                        TrackingHelper.trackError("Contact Invite Error", ex.getMessage());
                    }
                });
            }
            selectedSuggestedContacts.clear();
        }
    }


    /**
     * The pane-render event fires when this list finishes after contacts are already in, and only
     * on its first load. If contacts arrive first, each suggested list that loads afterwards fires
     * its own event.
     */
    public void onFriendsLoaded() {
        friendsLoadedTime = System.currentTimeMillis();

        if(isFriendsLoaded == false && isContactsLoaded == true) {
            trackPaneRender();
        }

        isFriendsLoaded = true;
        render();
    }

    public void onSuggestedContactsLoaded() {
        suggestedContactsLoadedTime = System.currentTimeMillis();

        if(isSuggestedContactsLoaded == false && isContactsLoaded == true) {
            trackPaneRender();
        }

        isSuggestedContactsLoaded = true;
        render();
    }

    /**
     * Returns early when detached, since it reads preferences through the activity. Load times are
     * measured from createdTime: created at 1000 and contacts at 1800 reports 800.
     */
    protected void trackPaneRender() {
        if(!this.isAdded() || this.getActivity() == null) {
            return;
        }

        boolean ftue = Preferences.get(this.getActivity()).isFTUE();
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("Version Name", "Add Friends");
        params.put("Signup Flow", ftue ? "Yes" : "No");

        params.put("Source", source);
        params.put("Contact Count", ifa.getContacts().size());
        params.put("Suggested Friends Count", ifa.getSuggestedFriends().size());
        params.put("Suggested Contacts Count", ifa.getSuggestedContacts().size());

        params.put("Contact Loading Time", contactsLoadedTime - createdTime);
        params.put("Friends Loading Time", friendsLoadedTime - createdTime);
        params.put("Suggested Contacts Loading Time", suggestedContactsLoadedTime - createdTime);
        params.put("All Contacts Loaded", ifa.hasUnloadedContacts() ? "No" : "Yes");
        params.put("Initial Contact Load Limit", getInitialContactLoadLimit());

        TrackingHelper.trackEvent("Invite Pane Rendered", params);
    }

    /**
     * Fires the pane-render event when this is the first contacts load and a suggested list is
     * already in; otherwise the later suggested-list callback fires it.
     */
    public void onContactsLoaded() {
        contactsLoadedTime = System.currentTimeMillis();

        if((isFriendsLoaded == true || isSuggestedContactsLoaded == true) && isContactsLoaded == false) {
            trackPaneRender();
        }

        isContactsLoaded = true;
        render();
    }

    /**
     * Subtype is "addAll" when the invite total reaches the adapter's row count. With 40 rows, 30
     * contacts plus 10 suggested gives 40, so "addAll". The canceled SMS count is always reported
     * as 0.
     */
    protected void trackInvitesSent(int contactCount, int suggestCount, int failedSmsCount, int attemptedSmsCount) {
        int total = contactCount + suggestCount;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Invite Count", total);
        params.put("Source", source);
        params.put("Type", "defaultMessage");
        params.put("Subtype", total >= ifa.getCount() ? "addAll" : "individual");
        params.put("Kind", "inviteFriend");
        params.put("Channel", "SMS");
        params.put("Contact Count", contactCount);
        params.put("Client side SMS", clientSideSms);
        params.put("Attempted SMS Count", attemptedSmsCount);
        params.put("Canceled SMS Count", 0);
        params.put("Failed SMS count", failedSmsCount);
        params.put("SMS message", LorsaTo.theApp.getSettings().smsInviteMessage);
        params.put("Total Contact Count", ifa.getContacts().size());
        params.put("Suggested Count", suggestCount);
        params.put("Button Text", getDoneButtonText());
        params.put("User Age", getUserAge());
        params.put("Initial Contact Load Limit", getInitialContactLoadLimit());

        TrackingHelper.trackEvent("Invites Sent", params);
    }

    /**
     * The type is chosen in order of precedence: the signup flow first, then the inline source,
     * then the nav-pane default.
     */
    protected void trackViewedPane() {
        String type = "Nav Pane Add Friends";
        boolean ftue = Preferences.get(this.getActivity()).isFTUE();

        if(ftue) {
            type = "FTUE Add Friends";
        } else if("Inline Add Friends".equals(source)) {
            type = "Inline Add Friends";
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("Type", type);
        params.put("Button Text", getDoneButtonText());
        params.put("User Age", getUserAge());
        params.put("Source", source);

        TrackingHelper.trackEvent("Viewed Pane", params);
    }

    /**
     * Select-all passes null for both name and row type, so those keys are present with null
     * values.
     */
    protected void trackSelection(boolean selected, String type, String name, String rowType) {
        boolean ftue = Preferences.get(this.getActivity()).isFTUE();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Action", (selected ? "Selected" : "Deselected") + " " + type);
        params.put("Row Type", rowType);
        params.put("Name", name);
        params.put("Type", "Add Friends");
        params.put("Signup Flow", ftue ? "Yes" : "No");
        params.put("Source", source);
        params.put("Contact Count", ifa.getContacts().size());
        params.put("Suggested Friends Count", ifa.getSuggestedFriends().size());
        params.put("Suggested Contacts Count", ifa.getSuggestedContacts().size());

        TrackingHelper.trackEvent("Acted on Modal", params);
    }

    /**
     * Called before sendInvites on the send path, so the selected counts are taken before the
     * sends clear the sets.
     */
    protected void trackButtonClick(String button) {
        boolean ftue = Preferences.get(this.getActivity()).isFTUE();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Action", "Clicked Button");
        params.put("Button", button);
        params.put("Type", "Add Friends");
        params.put("Signup Flow", ftue ? "Yes" : "No");
        params.put("Source", source);
        params.put("Contact Count", ifa.getContacts().size());
        params.put("Selected Contact Count", selectedContacts.size());
        params.put("Friends Count", ifa.getSuggestedFriends().size());
        params.put("Selected Friends Count", selectedFriends.size());
        params.put("Suggested Contacts Count", ifa.getSuggestedContacts().size());
        params.put("Selected Suggested Contacts Count", selectedSuggestedContacts.size());
        params.put("All Contacts Loaded", ifa.hasUnloadedContacts() ? "No" : "Yes");
        params.put("Initial Contact Load Limit", getInitialContactLoadLimit());

        TrackingHelper.trackEvent("Acted on Modal", params);
    }
}
