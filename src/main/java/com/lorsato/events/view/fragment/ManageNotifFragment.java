/*
 * Shows nine notification toggles, each a SelectableSetting whose checked state is loaded from the
 * matching boolean in Preferences when the view is built. Each toggle's select and unselect
 * callbacks write the new value back to Preferences and then call trackAction, which reads all
 * nine toggles and reports which are on and which are off. The caller passes a source string
 * through newInstance; onCreate reads it back and sends it with the pane-view tracking event.
 * While resumed, the fragment sets the host's action bar to standard navigation, sets its title,
 * shows the up caret and hides four menu items; onPause hides the caret again.
 */
package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.lorsato.events.R;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.SelectCallback;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.layout.SelectableSetting;

public class ManageNotifFragment extends Fragment {
    public static final String TAG = ManageNotifFragment.class.getSimpleName();
    /**
     * Host captured in onAttach. All Preferences reads and writes and the action bar calls in
     * onResume and onPause go through it, so it must be set before onCreateView runs, which the
     * fragment lifecycle provides.
     */
    private FragmentActivity activity;
    /**
     * One field per toggle, each assigned in onCreateView. trackAction reads every one of them, so
     * it may only run once all nine are assigned; this holds because it is called only from
     * callbacks installed there.
     */
    private SelectableSetting settingVibrate;
    private SelectableSetting settingRing;
    private SelectableSetting settingLight;
    private SelectableSetting settingDaily;
    private SelectableSetting settingEventReminder;
    private SelectableSetting settingEventInvite;
    private SelectableSetting settingFriends;
    private SelectableSetting settingFriendsActivity;
    private SelectableSetting settingChat;
    /**
     * Where the screen was opened from, taken from the "src" argument. It stays null when the
     * fragment has no arguments and is then passed as null to the view tracking.
     */
    private String source;

    /**
     * Stores source under the "src" key, which onCreate reads back, so the two keys must stay in
     * step. Passing it as an argument rather than a field lets it survive fragment re-creation.
     */
    public static ManageNotifFragment newInstance(String source) {
        ManageNotifFragment fragment = new ManageNotifFragment();
        Bundle args = new Bundle();
        args.putString("src", source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException unless the host is a FragmentActivity; onResume further
        // requires it to be a DrawerActivity and an EventActivity.
        this.activity = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and can hide the action bar items that do not
        // apply here.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.source = bundle.getString("src");
        }

        // Sent once per onCreate, so a fragment re-created after a configuration change reports a
        // second view.
        TrackingHelper.trackViewedPane("Notification Settings Pane", null,
                this.source);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manage_notif_layout, container,
                false);

        // Each toggle follows the same three steps: find it in the inflated layout, show the
        // stored preference as its initial checked state, then install a callback that saves the
        // new state before tracking.
        this.settingVibrate =
                (SelectableSetting) v.findViewById(R.id.setting_vibrate);
        this.settingVibrate.setChecked(Preferences.get(activity)
                .isNotificationVibrate());
        // The preference is written first and trackAction runs after it. trackAction reads the
        // toggles' isChecked values, not Preferences, so the reported lists reflect whatever each
        // toggle shows when the callback fires.
        this.settingVibrate.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationVibrate(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationVibrate(true);
                trackAction();
            }
        });

        settingRing = (SelectableSetting) v.findViewById(R.id.setting_ring);
        settingRing.setChecked(Preferences.get(activity).isNotificationRing());
        settingRing.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationRing(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationRing(true);
                trackAction();
            }
        });

        settingLight = (SelectableSetting) v.findViewById(R.id.setting_light);
        settingLight.setChecked(Preferences.get(activity)
                .isNotificationLight());
        settingLight.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationLight(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationLight(true);
                trackAction();
            }
        });

        settingDaily = (SelectableSetting) v.findViewById(R.id.setting_daily);
        settingDaily.setChecked(Preferences.get(activity)
                .isNotificationDaily());
        settingDaily.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationDaily(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationDaily(true);
                trackAction();
            }
        });

        settingEventReminder =
                (SelectableSetting) v.findViewById(R.id.setting_event_reminder);
        settingEventReminder.setChecked(Preferences.get(activity)
                .isNotificationEventReminder());
        settingEventReminder.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationEventReminder(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationEventReminder(true);
                trackAction();
            }
        });

        settingEventInvite =
                (SelectableSetting) v.findViewById(R.id.setting_event_invite);
        settingEventInvite.setChecked(Preferences.get(activity)
                .isNotificationEventInvite());
        settingEventInvite.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationEventInvite(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationEventInvite(true);
                trackAction();
            }
        });

        settingFriends =
                (SelectableSetting) v.findViewById(R.id.setting_friends);
        settingFriends.setChecked(Preferences.get(activity)
                .isNotificationFriends());
        settingFriends.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationFriends(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationFriends(true);
                trackAction();
            }
        });

        settingFriendsActivity =
                (SelectableSetting) v.findViewById(R.id.setting_friends_activity);
        settingFriendsActivity.setChecked(Preferences.get(activity)
                .isNotificationFriendsActivity());
        settingFriendsActivity.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationFriendsActivity(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationFriendsActivity(true);
                trackAction();
            }
        });

        settingChat = (SelectableSetting) v.findViewById(R.id.setting_chat);
        settingChat.setChecked(Preferences.get(activity)
                .isNotificationChat());
        settingChat.setCallback(new SelectCallback() {
            @Override
            public void onUnselect() {
                Preferences.get(activity).setNotificationChat(false);
                trackAction();
            }

            @Override
            public void onSelect() {
                Preferences.get(activity).setNotificationChat(true);
                trackAction();
            }
        });

        return v;
    }

    /**
     * Builds two label strings in a fixed order (Vibrate, Ring, Light, Top Event, Reminders,
     * Invitations, Friends, Friend Events, Chat), putting each toggle in the on list or the off
     * list, then sends both in one tracking call. Every label keeps a trailing ", ", and a list
     * with no entries is the empty string. Example: with only Ring and Chat checked, turnedOn is
     * "Ring, Chat, " and turnedOff starts "Vibrate, Light, Top Event, " and ends "Friend Events,
     * ".
     */
    private void trackAction() {
        String turnedOn = "";
        String turnedOff = "";

        if (settingVibrate.isChecked()) {
            turnedOn = turnedOn + "Vibrate" + ", ";
        } else {
            turnedOff = turnedOff + "Vibrate" + ", ";
        }

        if (settingRing.isChecked()) {
            turnedOn = turnedOn + "Ring" + ", ";
        } else {
            turnedOff = turnedOff + "Ring" + ", ";
        }

        if (settingLight.isChecked()) {
            turnedOn = turnedOn + "Light" + ", ";
        } else {
            turnedOff = turnedOff + "Light" + ", ";
        }

        // settingDaily is reported under the label "Top Event".
        if (settingDaily.isChecked()) {
            turnedOn = turnedOn + "Top Event" + ", ";
        } else {
            turnedOff = turnedOff + "Top Event" + ", ";
        }

        if (settingEventReminder.isChecked()) {
            turnedOn = turnedOn + "Reminders" + ", ";
        } else {
            turnedOff = turnedOff + "Reminders" + ", ";
        }

        if (settingEventInvite.isChecked()) {
            turnedOn = turnedOn + "Invitations" + ", ";
        } else {
            turnedOff = turnedOff + "Invitations" + ", ";
        }

        if (settingFriends.isChecked()) {
            turnedOn = turnedOn + "Friends" + ", ";
        } else {
            turnedOff = turnedOff + "Friends" + ", ";
        }

        // settingFriendsActivity is reported under the label "Friend Events".
        if (settingFriendsActivity.isChecked()) {
            turnedOn = turnedOn + "Friend Events" + ", ";
        } else {
            turnedOff = turnedOff + "Friend Events" + ", ";
        }

        if (settingChat.isChecked()) {
            turnedOn = turnedOn + "Chat" + ", ";
        } else {
            turnedOff = turnedOff + "Chat" + ", ";
        }

        // Runs after every single toggle change, so each event carries the full state of all nine
        // settings, not only the one that changed.
        TrackingHelper.trackActionOnNotifManagement(turnedOn, turnedOff);
    }

    @Override
    public void onResume() {
        // Forces standard navigation mode on the shared action bar. It also invalidates the menu
        // so onPrepareOptionsMenu runs again and hides this screen's unused items.
        activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        activity.invalidateOptionsMenu();
        ((DrawerActivity) activity).setActionBarTitle(activity.getString(R.string.menu_manage_notifications));
        ((EventActivity) activity).displayUpCaret(true);
        // The title and up-caret calls above cast the host to DrawerActivity and EventActivity, so
        // this fragment can only be hosted by an activity that is both.
        super.onResume();
    }

    @Override
    public void onPause() {
        ((EventActivity) activity).displayUpCaret(false);
        // Hides the up caret that onResume showed, so the caret is visible only while this
        // fragment is resumed.
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each findItem result is used directly, so the host's menu must define all four of these
        // ids.
        menu.findItem(R.id.action_bar_search).setVisible(false);
        menu.findItem(R.id.action_bar_share).setVisible(false);
        menu.findItem(R.id.action_map).setVisible(false);
        menu.findItem(R.id.action_bar_addFriends).setVisible(false);
    }
}
