/*
 * Shows one chat's messages and lets the user send new ones and edit the member list. Chat details
 * (creator, name, members) come from ChatHandler's cache in onCreate, or from a ChatHandler
 * refresh when the chat is not cached yet. Loading runs in order: updateChat fetches stored
 * messages from the app API, then connectPubNub gets a Pubnub instance and subscribeToChannel
 * joins the channel named by chatId. On connect, that channel's recent history is added, and live
 * messages arrive through the same callback. Results can arrive inside API and PubNub callbacks,
 * so the list and alert views are changed only through helpers that post to the UI thread with
 * runOnUiThread.
 */
package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.ChatAdapter;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.interfaces.ListCallback;
import com.lorsato.events.interfaces.PersonsCallback;
import com.lorsato.events.interfaces.PubnubCallback;
import com.lorsato.events.interfaces.SimpleCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.ChatMessage;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.layout.ChatListView;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment displaying a chat between LorsaTo users
 */
public class ChatFragment extends Fragment {

    public static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Doubles as the PubNub channel name for subscribe, history, publish and unsubscribe, and as
     * the chat key for every API call.
     */
    private String chatId;
    /**
     * Together with chatId, this is the key passed to ChatHandler.getSpecificChat wherever the
     * cached Chat is looked up.
     */
    private String eventId;
    private String chatName;
    /**
     * Stays null until the chat is found in ChatHandler; while it is null, showMembersDialog does
     * nothing.
     */
    private String creatorId;
    private ChatListView listview;
    private ChatAdapter adapter;
    /**
     * Set only after initializePubnub succeeds, and reset to null by the channel errorCallback;
     * while it is null, sendMessage refuses to send and shows a toast.
     */
    private Pubnub pubnub;
    private String source;
    /**
     * Stored in onAttach and later cast to DrawerActivity and EventActivity, so the host activity
     * must be both types or those casts throw.
     */
    private FragmentActivity activity;
    private View loadingView;
    private View loadingErrorView;
    private EditText writtenMessageView;
    private ImageButton sendButton;
    // Empty until the chat is found in ChatHandler, so a message sent before that counts none.
    private Set<Person> members = new HashSet<>();
    /**
     * Chooses what the event link does: return to the event pane that opened this chat, or open
     * the event's details.
     */
    private boolean fromEvent = false;
    /**
     * True only between onResume and onPause; setLastMessage marks the chat as read only while it
     * is true.
     */
    private boolean fragmentIsVisible = false;

    /**
     * The argument keys written here are read back in onCreate; showOnCreate is stored as
     * showMembersByDefault, which opens the members dialog once the chat details are known.
     */
    public static ChatFragment newInstance(String src, String eventId, String chatId, boolean showOnCreate, boolean fromEvent) {
        ChatFragment f = new ChatFragment();

        Bundle args = new Bundle();
        args.putString("src", src);
        args.putString("eventId", eventId);
        args.putString("chatId", chatId);
        args.putBoolean("showMembersByDefault", showOnCreate);
        args.putBoolean("fromEvent", fromEvent);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the host is not a FragmentActivity.
        this.activity = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called for this fragment and can change the
        // action bar items.
        setHasOptionsMenu(true);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            source = bundle.getString("src");
            chatId = bundle.getString("chatId");
            eventId = bundle.getString("eventId");
            fromEvent = bundle.getBoolean("fromEvent");

            // Cache hit: creator, name and members are set at once, with no network call.
            Chat chat = ChatHandler.getInstance().getSpecificChat(eventId, chatId);
            if (chat != null) {
                creatorId = chat.getCreatorId();
                chatName = chat.getName();
                members = chat.getMembers();

                if (bundle.getBoolean("showMembersByDefault", false)) {
                    showMembersDialog();
                }
            } else {
                // chat info have not been loaded yet...
                ChatHandler.getInstance().updateChats(new DoneCallback() {
                    @Override
                    public void done(Exception e) {
                        // If the refresh fails, or the chat is still missing, nothing changes:
                        // members stays empty, the title stays generic and the dialog is not
                        // shown.
                        if (e == null) {
                            Chat chat = ChatHandler.getInstance().getSpecificChat(eventId, chatId);
                            if (chat != null) {
                                // set chat members and show dialog if needed
                                creatorId = chat.getCreatorId();
                                chatName = chat.getName();
                                members = chat.getMembers();

                                if (bundle.getBoolean("showMembersByDefault", false)) {
                                    showMembersDialog();
                                }

                                // update UI
                                updateChat();
                                ((DrawerActivity) activity).setActionBarTitle(chatName);
                            }
                        }
                    }
                });
            }
        }

        // Records a view of this pane, with the source passed in through newInstance.
        TrackingHelper.trackViewedPane("Chat Message", null, source);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.chat_layout, container, false);

        /* Set list view with adapter */
        adapter = new ChatAdapter(activity, R.layout.chat_message_layout);
        listview = (ChatListView)v.findViewById(R.id.chat_message_list);
        // Each time the list reports a size change, it scrolls back to its last row so the newest
        // message stays visible.
        listview.setOnSizeChanged(new SimpleCallback() {
            @Override
            public void action() {
                ChatFragment.this.scrollToBottom();
            }
        });
        listview.setAdapter(adapter);

        loadingView = v.findViewById(R.id.chat_loading);
        loadingErrorView = v.findViewById(R.id.chat_loading_error);
        writtenMessageView = (EditText)v.findViewById(R.id.chat_write_message);
        sendButton = (ImageButton) v.findViewById(R.id.chat_send_message);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text field is cleared only when PubNub confirms the publish, so on failure
                // the typed text stays for another try.
                sendMessage(writtenMessageView.getText().toString());
            }
        });

        writtenMessageView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the hardware Enter key (IME_NULL) on key-down sends, so a down and up pair
                // sends once; event is read only in that case. Returning true consumes every
                // editor action.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage(writtenMessageView.getText().toString());
                }
                return true;
            }
        });

        v.findViewById(R.id.chat_event_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromEvent) {
                    // event is already there, just close the chat pane!
                    activity.onBackPressed();
                } else {
                    EventUtils.showDetailsFragment(activity, eventId, "Chat Pane");
                }
            }
        });
        // Tapping the error view retries the whole sequence: API load, then PubNub connect and
        // subscribe.
        loadingErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateChat();
            }
        });

        // Runs on every view creation, so returning to this pane reloads the messages and
        // subscribes again.
        updateChat();
        return v;
    }

    @Override
    public void onResume() {
        // Resets the navigation mode and invalidates the menu so that onPrepareOptionsMenu
        // reapplies this pane's item visibility.
        activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        activity.invalidateOptionsMenu();

        // chatName is null until the chat details load; the refresh callback in onCreate sets the
        // real title later.
        if (chatName != null) {
            ((DrawerActivity) activity).setActionBarTitle(chatName);
        } else {
            ((DrawerActivity) activity).setActionBarTitle(activity.getString(R.string.chat));
        }
        ((EventActivity)activity).displayUpCaret(true);

        fragmentIsVisible = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        ((EventActivity)activity).displayUpCaret(false);
        // From here on, incoming messages still update the cached chat's last message but do not
        // move its last-read time.
        fragmentIsVisible = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // PubNub keeps the first callback subscribed on a channel, so this screen's subscription
        // is dropped when it closes; the next chat screen on the channel then gets its messages.
        if (pubnub != null) {
            pubnub.unsubscribe(chatId);
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each of these ids must exist in the menu built by the host, because findItem returns
        // null for a missing id.
        menu.findItem(R.id.action_bar_search).setVisible(false);
        menu.findItem(R.id.action_bar_share).setVisible(false);
        menu.findItem(R.id.action_map).setVisible(false);

        menu.findItem(R.id.action_bar_addFriends).setVisible(true);
        menu.findItem(R.id.action_bar_addFriends).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showMembersDialog();
                return true;
            }
        });
    }

    /**
     * Shows the loading view, then replaces the whole list with the messages the API returns. Only
     * on success does it connect to PubNub. It is also called by the error view, the late chat
     * refresh and the channel errorCallback, so each of those repeats the full load and
     * subscription.
     */
    public void updateChat() {
        showLoading();

        LorsaTo.theApp.getApi().getChatMessages(chatId, new ListCallback<ChatMessage>() {
            @Override
            public void done(List<ChatMessage> result, Exception e) {
                if (result != null) {
                    // The list's last element is taken as the newest message and written into the
                    // cached chat summary; an empty result leaves that summary as it was.
                    if (result.size() > 0) {
                        ChatFragment.this.setLastMessage(result.get(result.size() - 1));
                    }
                    ChatFragment.this.setMessages(result);
                    ChatFragment.this.hideAlerts();

                    // Connects only after the stored messages are in the adapter, so history and
                    // live messages are added after them.
                    connectPubNub();
                } else {
                    // Show error screen
                    Log.e(TAG, "Couldn't retrieve chats from server: " + e.getMessage());
                    ChatFragment.this.showLoadingError();
                }
            }
        });
    }

    private void connectPubNub() {
        // The Pubnub instance is stored in the field before subscribing, because the subscribe and
        // history callbacks use that field.
        ChatHandler.getInstance().initializePubnub(new PubnubCallback() {
            @Override
            public void done(Pubnub result, Exception e) {
                if (e == null) {
                    pubnub = result;
                    subscribeToChannel(chatId);
                } else {
                    // Show error screen
                    Log.e(TAG, "Couldn't create new PubNub instance: " + e.getMessage());
                    ChatFragment.this.showLoadingError();
                }
            }
        });
    }

    private void subscribeToChannel(String channelName) {
        // Subscribes only when Utils.safeNullCheck accepts the channel name; otherwise no
        // subscription is made and no error view is shown.
        if (Utils.safeNullCheck(channelName)) {
            Callback callback = new Callback() {
                @Override
                public void connectCallback(String channel, Object message) {
                    // Load last 20 messages from channel when connection succeeded
                    pubnub.history(channel, 20, new Callback() {
                        @Override
                        public void successCallback(String channel, Object response) {
                            try {
                                // Expects a JSONArray whose element 0 holds the messages; any
                                // other shape ends in the error view through one of the two
                                // catches.
                                JSONArray array = ((JSONArray) response).getJSONArray(0);
                                List<ChatMessage> messages = ChatMessage.parseMessages(array);
                                ChatFragment.this.addMessages(messages);
                                ChatFragment.this.hideAlerts();
                            } catch (ClassCastException e) {
                                Log.e(TAG, "Unexpected response object from PubNub... Received: " + response.getClass()
                                        + ", expected: " + JSONArray.class, e);

                                ChatFragment.this.showLoadingError();
                            } catch (JSONException e) {
                                Log.e(TAG, "Failed to parse response from PubNub...", e);

                                ChatFragment.this.showLoadingError();
                            }
                        }

                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            Log.e(TAG, "Error while retrieving history of messages: " + error.toString());

                            ChatFragment.this.showLoadingError();
                        }
                    });
                }

                @Override
                public void disconnectCallback(String channel, Object message) {
                    Log.i(TAG, "Disconnected from channel: " + channel +
                            " - Message from PubNub: " + message.getClass() + " : " + message.toString());
                }

                @Override
                public void reconnectCallback(String channel, Object message) {
                    Log.i(TAG, "Reconnected on channel: " + channel +
                            " - Message from PubNub: " + message.getClass() + " : " + message.toString());
                }

                @Override
                public void successCallback(String channel, Object message) {
                    // Only JSONObject payloads are handled, and others are ignored. A message
                    // without content is dropped. A message without an author is still listed but
                    // does not become the chat's last message.
                    if (message instanceof JSONObject) {
                        ChatMessage chatMessage = new ChatMessage((JSONObject) message);
                        if (Utils.safeNullCheck(chatMessage.getContent())) {
                            ChatFragment.this.addMessage(chatMessage);
                            if (Utils.safeNullCheck(chatMessage.getAuthorId())) {
                                ChatFragment.this.setLastMessage(chatMessage);
                            }
                        }
                    }
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    Log.e(TAG, "Error on channel: " + channel + " : " + error.toString());

                    // Drops the broken subscription and clears the instance, so sending is refused
                    // until updateChat has fetched messages again and resubscribed.
                    if (pubnub != null) {
                        pubnub.unsubscribe(channel);
                        pubnub = null;
                    }
                    updateChat();
                }
            };

            try {
                // A subscribe failure is only logged, and the screen shows no error view.
                pubnub.subscribe(channelName, callback);
            } catch (PubnubException e) {
                Log.e(TAG, "Failed to subscribe to channel: " + channelName, e);
            }
        }
    }

    private void sendMessage(String message) {
        // Example: "  hi " is sent as "hi", while "   " trims to empty and nothing happens.
        message = message.trim();
        if (!"".equals(message)) {
            if (pubnub != null) {
                // Built from the logged-in user's first name and id, the trimmed text and the
                // current time.
                final ChatMessage newMessage = new ChatMessage(HTLoginManager.getInstance().getUser().firstName,
                        HTLoginManager.getInstance().getUserId(), message, new Date());
                // The message is not added to the list here; it appears only when it comes back
                // through this screen's channel subscription.
                pubnub.publish(chatId, newMessage.toJSON(), new Callback() {
                    @Override
                    public void successCallback(String channel, Object response) {
                        ChatFragment.this.setEditText("");
                    }

                    @Override
                    public void errorCallback(String channel, PubnubError error) {
                        Utils.showToast(activity, "Your message cannot be sent. Check your Internet connection and try again!");
                    }
                });

                // Also stores the message through the API, without waiting for the publish result;
                // the null callback means a failure of this call is not reported.
                LorsaTo.theApp.getApi().createChatMessage(chatId, newMessage, null);
                TrackingHelper.trackChatAction(null, "App", "Message Sent", members.size());
            } else {
                // Could not send data... Pubnub instance is null
                Utils.showToast(activity, "Your message cannot be sent. Check your Internet connection and try again!");
            }
        }
    }

    /**
     * This helper and the ones below post to the UI thread, so PubNub and API callbacks can call
     * them. Each one checks for views that are still null before onCreateView has run.
     */
    private void setEditText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                writtenMessageView.setText(text);
            }
        });
    }

    /**
     * Replaces the adapter's whole list, unlike addMessage and addMessages, which append, and then
     * scrolls to the newest row.
     */
    private void setMessages(final List<ChatMessage> messages) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.setMessages(messages);
                    scrollToBottom();
                }
            }
        });
    }

    private void addMessage(final ChatMessage message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.addMessage(message);
                    scrollToBottom();
                }
            }
        });
    }

    private void addMessages(final List<ChatMessage> messages) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.addMessages(messages);
                    scrollToBottom();
                }
            }
        });
    }

    /**
     * loadingView and loadingErrorView are assigned together in onCreateView, so a non-null
     * loadingView means both views exist.
     */
    private void hideAlerts() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    loadingErrorView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingErrorView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showLoadingError() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    loadingErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Runs on the calling thread and changes the cached Chat directly. The read time is advanced
     * and saved through ChatHandler.addLastReadAt only while the pane is visible, but the unread
     * count is set to zero in both cases.
     */
    private void setLastMessage(ChatMessage message) {
        Chat targetChat = ChatHandler.getInstance().getSpecificChat(eventId, chatId);
        if (targetChat != null) {
            targetChat.setLastMessage(message);
            if (fragmentIsVisible) {
                targetChat.setLastReadAt(new Date().getTime());
                ChatHandler.getInstance().addLastReadAt(activity, targetChat.getId(), targetChat.getLastReadAt());
            }
            targetChat.setUnreadCount(0);
        }
    }

    /**
     * Passes the creator to the dialog separately from the other members, so only non-creator
     * members can be edited; it does nothing until creatorId is known.
     */
    private void showMembersDialog() {
        if (creatorId != null) {
            ChatMembersFragment dialog = ChatMembersFragment.newInstance(eventId);
            final Set<Person> chatMembersWithoutCreator = new HashSet<>();
            if (members != null) {
                for (Person p : members) {
                    if (p.userId.equals(creatorId)) {
                        dialog.setChatCreator(p);
                    } else {
                        chatMembersWithoutCreator.add(p);
                    }
                }
            }
            dialog.setMembers(chatMembersWithoutCreator);
            dialog.setCallback(new PersonsCallback() {
                @Override
                public void done(Set<Person> selectedMembers) {
                    // Update list of members on the server
                    Set<Person> newMembers = new HashSet<>();
                    Set<Person> removedMembers = new HashSet<>(chatMembersWithoutCreator);
                    // Finds the change by set difference, using Person's equals and hashCode.
                    // removedMembers starts as the current non-creator members. add returns true
                    // only for a selected person who was not already there, and that person goes
                    // into newMembers. Every selected person is then taken out of removedMembers.
                    // Example: current {A,B}, selected {B,C} gives new {C} and removed {A}.
                    for (Person p : selectedMembers) {
                        if (removedMembers.add(p)) {
                            newMembers.add(p);
                        }
                        removedMembers.remove(p);
                    }

                    // Add new members
                    LorsaTo.theApp.getApi().addChatMembers(chatId, newMembers, new ListCallback<Person>() {
                        @Override
                        public void done(List<Person> result, Exception e) {
                            if (e == null) {
                                // The local set is updated only with the people the server
                                // returns, so it follows the server's answer rather than the
                                // dialog's selection.
                                ChatFragment.this.members.addAll(result);
                                TrackingHelper.trackChatAction("Member Pane", null, "Add", members.size());
                            } else {
                                Utils.showToast(activity, "Failed to add members. Please try again in a few minutes...");
                            }
                        }
                    });

                    // Remove members
                    LorsaTo.theApp.getApi().removeChatMembers(chatId, removedMembers, false, new ListCallback<Person>() {
                        @Override
                        public void done(List<Person> result, Exception e) {
                            if (e == null) {
                                ChatFragment.this.members.removeAll(result);
                                TrackingHelper.trackChatAction("Member Pane", null, "Remove", members.size());
                            } else {
                                Utils.showToast(activity, "Failed to remove members. Please try again in a few minutes...");
                            }
                        }
                    });
                }
            });
            dialog.show(activity.getSupportFragmentManager(), "Members_list");
        }
    }

    public void scrollToBottom() {
        if (listview != null && adapter != null) {
            // Selects the last position, count minus one, which brings the newest message into
            // view.
            listview.setSelection(adapter.getCount() - 1);
        }
    }
}
