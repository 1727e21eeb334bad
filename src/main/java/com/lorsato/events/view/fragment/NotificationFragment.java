/*
 * Runs the notification drawer. One list shows stored notifications that a loader reads from the
 * notifications database, and a sliding panel lists the user's chats from ChatHandler. Two local
 * broadcasts, registered in onCreate and removed in onDestroy, reload both lists when a
 * notification is saved and reveal and refresh the chat panel when the drawer opens. Both adapters
 * override notifyDataSetChanged to refresh their badges. Tapping a notification opens the matching
 * chat, event or user screen and removes that row; the trash icon clears all rows after
 * confirmation.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.AbstractCursorLoader;
import com.lorsato.events.adapter.ChatNotificationsAdapter;
import com.lorsato.events.adapter.NotificationsAdapter;
import com.lorsato.events.gcm.NotificationIntentDispatcher;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.EventActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class NotificationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = NotificationFragment.class.getSimpleName();
    /**
     * Cursor-backed list of stored notifications. It starts with no cursor and is filled when the
     * loader delivers one.
     */
    private NotificationsAdapter adapter;
    /**
     * Chat rows for the sliding panel. It is null until onCreateView, which is why onResume and
     * the drawer receiver check it before feeding it.
     */
    private ChatNotificationsAdapter chatNotifAdapter;
    private SlidingUpPanelLayout slideUpPanel;
    private EventActivity activity;

    /**
     * Handles the HT_NOTIFICATION_SAVED broadcast: reloadData queries the database again and
     * refreshes chats.
     */
    private BroadcastReceiver notifSavedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Handles NOTIF_DRAWER_OPENED. onCreateView hides the panel when no one is really logged in,
     * so this reveals it and fetches chats on the first drawer opening after a login. In every
     * case it then resets the chat rows from what ChatHandler already holds, without waiting for
     * the fetch.
     */
    private BroadcastReceiver notifDrawerOpenedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (slideUpPanel.isPanelHidden() && HTLoginManager.getInstance().isReallyLoggedIn()) {
                slideUpPanel.showPanel();
                updateChats();
            }

            if (chatNotifAdapter != null) {
                chatNotifAdapter.setChats(ChatHandler.getInstance().getAllChatsForUser(true));
            }
        }
    };

    /**
     * notificationCount is the badge in the action bar item and is bound again on every
     * onPrepareOptionsMenu; chatCount sits in this fragment's layout. Both stay null until bound,
     * and the count updaters skip the update while they are null.
     */
    private TextView notificationCount, chatCount;

    public NotificationFragment() {
        new NotificationIntentDispatcher();
    }

    /**
     * Restarts the loader so the notification list is queried again, and also asks ChatHandler to
     * update chats. The callback ignores its exception argument and shows whatever chats
     * ChatHandler holds afterwards.
     */
    protected void reloadData() {
        getLoaderManager().restartLoader(R.id.notifications_list, getArguments(), this);
        ChatHandler.getInstance().updateChats(new DoneCallback() {
            @Override
            public void done(Exception e) {
                chatNotifAdapter.setChats(ChatHandler.getInstance().getAllChatsForUser(true));
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (EventActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both receivers are registered for the whole fragment lifetime, not just the view's, and
        // onDestroy unregisters them. The two calls must stay paired, or the singleton manager
        // keeps the receivers, and through them this fragment, reachable.
        LocalBroadcastManager localBrdcstMgr = LocalBroadcastManager.getInstance(LorsaTo.theApp.getApplicationContext());
        localBrdcstMgr.registerReceiver(notifSavedMessageReceiver, new IntentFilter(BroadcastMessage.HT_NOTIFICATION_SAVED.toString()));
        localBrdcstMgr.registerReceiver(notifDrawerOpenedMessageReceiver, new IntentFilter(BroadcastMessage.NOTIF_DRAWER_OPENED.toString()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Refreshes chat rows from ChatHandler's cached list on each resume, but only once the
        // adapter exists.
        if (chatNotifAdapter != null) {
            chatNotifAdapter.setChats(ChatHandler.getInstance().getAllChatsForUser(true));
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.notification_center, container, false);

        // Each data change updates the action bar badge and invalidates the options menu, which
        // makes onPrepareOptionsMenu bind the badge view again and recount.
        adapter = new NotificationsAdapter(getActivity(), null, 0) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                updateNotificationCount();
                activity.invalidateOptionsMenu();
            }
        };

        chatNotifAdapter = new ChatNotificationsAdapter(getActivity(), R.layout.chat_notification_center_item, null) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                updateChatNotificationCount();
            }
        };

        // Assigned after both adapters exist, so any notifyDataSetChanged before this point leaves
        // the chat badge unchanged because of the null check in updateChatNotificationCount.
        chatCount = (TextView) inflatedView.findViewById(R.id.chat_count);

        View deleteTrash = inflatedView.findViewById(R.id.delete_trash);
        deleteTrash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (adapter.getCount() > 0) {
                    TrackingHelper.trackPaneAction("Notifications Pane", "Clear", null, null);
                    new AlertDialog.Builder(activity).setMessage(R.string.clear_notifs_message)
                            .setCustomTitle(null)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (adapter != null) {
                                        adapter.clear();
                                    }
                                    // The dialog can be answered after the fragment is detached,
                                    // so toggleNotifications is called only while the fragment is
                                    // still added.
                                    if (isAdded()) {
                                        activity.toggleNotifications();
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
        ListView notificationsListView = (ListView) inflatedView.findViewById(R.id.notifications_list);
        ListView chatNotificationsListView = (ListView) inflatedView.findViewById(R.id.notifications_chat_list);
        notificationsListView.setAdapter(adapter);
        chatNotificationsListView.setAdapter(chatNotifAdapter);

        initLoaderManager();

        notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Close the notification drawer
                activity.drawerLayout.closeDrawers();
                // Rows must carry a NotificationViewHolder tag, or this cast fails.
                NotificationsAdapter.NotificationViewHolder cache = (NotificationsAdapter.NotificationViewHolder) view.getTag();
                TrackingHelper.trackOpenedNotification(cache.notificationInfo.id, cache.notificationInfo.kind);

                // A notification whose chatId passes Utils.safeNullCheck opens that chat.
                // Otherwise type 0 opens event details, types 1 and 2 open the user's profile, and
                // any other type opens nothing.
                if (Utils.safeNullCheck(cache.notificationInfo.chatId)) {
                    EventUtils.showChatFragment(activity, "Notification Pane", cache.notificationInfo.eventId, cache.notificationInfo.chatId, false, false);
                } else {
                    switch (cache.notificationInfo.type) {
                        case 0:
                            EventUtils.showDetailsFragment(getActivity(), cache.notificationInfo.eventId, "notification");
                            break;
                        case 1:
                        case 2:
                            EventUtils.showUserFragment(getActivity(), cache.notificationInfo.userId);
                            break;
                    }
                }


                // The tapped row is removed after navigation for every type, including types that
                // opened nothing.
                adapter.remove(position);
            }

        });

        chatNotificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Close the notification drawer
                activity.drawerLayout.closeDrawers();
                // Chat rows are not removed when tapped; only the chat screen opens.
                ChatNotificationsAdapter.ChatHolder cache = (ChatNotificationsAdapter.ChatHolder) view.getTag();
                EventUtils.showChatFragment(activity, "Notification Pane", cache.eventId, cache.chatId, false, false);
            }
        });

        slideUpPanel = (SlidingUpPanelLayout) inflatedView.findViewById(R.id.sliding_layout);
        // Logged-out users get no chat panel and no chat fetch; the drawer-opened receiver can
        // reveal the panel later.
        if (!HTLoginManager.getInstance().isReallyLoggedIn()) {
            slideUpPanel.hidePanel();
        } else {
            updateChats();
        }

        return inflatedView;
    }

    /**
     * Asks ChatHandler to update last-read times, then starts a chat update. When that completes,
     * the panel is filled again from ChatHandler whether or not an error was reported.
     */
    private void updateChats() {
        ChatHandler.getInstance().updateLastReadAts(activity);
        ChatHandler.getInstance().updateChats(new DoneCallback() {
            @Override
            public void done(Exception e) {
                chatNotifAdapter.setChats(ChatHandler.getInstance().getAllChatsForUser(true));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onPrepareOptionsMenu would never be called and the action bar badge would
        // not be bound.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager localBrdcstMgr = LocalBroadcastManager.getInstance(LorsaTo.theApp.getApplicationContext());
        localBrdcstMgr.unregisterReceiver(notifSavedMessageReceiver);
        localBrdcstMgr.unregisterReceiver(notifDrawerOpenedMessageReceiver);

        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The menu must contain the action_notification item with a custom action view. Its badge
        // and icon are looked up on every prepare, so notificationCount always refers to the
        // current view.
        View notificationView = menu.findItem(R.id.action_notification).getActionView();
        notificationCount = (TextView) notificationView.findViewById(R.id.notification_count);
        notificationView.findViewById(R.id.notification_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.toggleNotifications();
            }
        });

        updateNotificationCount();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the number of notification rows in the action bar badge, or hides it when there are
     * none. For example, 3 rows show "3", and 0 rows make it INVISIBLE, which unlike GONE keeps
     * its space in the layout.
     */
    private void updateNotificationCount() {
        if (notificationCount != null) {
            int notifCount = 0;
            notifCount += adapter != null ? adapter.getCount() : 0;
            if (notifCount > 0) {
                notificationCount.setVisibility(View.VISIBLE);
                notificationCount.setText(String.valueOf(notifCount));
            } else {
                notificationCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateChatNotificationCount() {
        if (chatCount != null) {
            // Uses ChatHandler's unread count, so the badge can differ from the number of chat
            // rows shown.
            int count = ChatHandler.getInstance().getUnreadChats();
            if (count > 0) {
                chatCount.setVisibility(View.VISIBLE);
                chatCount.setText(String.valueOf(count));
            } else {
                chatCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void initLoaderManager() {
        LoaderManager.enableDebugLogging(true);
        Loader<Cursor> loader = getLoaderManager().getLoader(R.id.notifications_list);

        // Restart a loader that has been reset,
        // otherwise create or reuse the loader for this id
        if (loader == null || !loader.isReset()) {
            // initLoader with an existing loader keeps it and delivers its last cursor again
            // through onLoadFinished, without running a new query.
            getLoaderManager().initLoader(R.id.notifications_list, getArguments(), this);
        } else {
            getLoaderManager().restartLoader(R.id.notifications_list, getArguments(), this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores id and args. The application context keeps the loader from holding the activity.
        return new SQLLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A failed query reaches here as a null cursor.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Static, so the loader, which can outlive the fragment, holds no reference to it.
     */
    private static class SQLLoader extends AbstractCursorLoader {
        public SQLLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Any query failure is printed and logged to Crashlytics and null is returned, so the
            // fragment receives a null cursor instead of a crash.
            Cursor notificationsCursor = null;
            try {
                notificationsCursor = LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            return notificationsCursor;
        }

        @Override
        protected Cursor buildCursor() {
            // Runs the same query as loadInBackground but without the catch, so any exception
            // reaches the caller in AbstractCursorLoader.
            return LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor();
        }
    }


}
