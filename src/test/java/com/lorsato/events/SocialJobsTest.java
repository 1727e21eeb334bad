package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsato.backend.Store;
import com.lorsato.events.api.API;
import com.lorsato.events.db.ChatsDatasource;
import com.lorsato.events.model.ChatMessage;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

public class SocialJobsTest extends AppTestCase {

    private EventActivity start() throws Exception {
        loginWithFacebook("fb-alice");
        return Robolectric.buildActivity(EventActivity.class).setup().get();
    }

    /** The app's shared PubNub client keeps long-polling after a test; stop it. */
    @After
    public void stopPubnub() throws Exception {
        Field f = ChatHandler.class.getDeclaredField("pubnub");
        f.setAccessible(true);
        Pubnub pubnub = (Pubnub) f.get(ChatHandler.getInstance());
        if (pubnub != null) {
            pubnub.shutdown();
        }
    }

    /** A second PubNub client, as another user's phone would have, on the replacement server. */
    private static Pubnub otherClient() {
        return new Pubnub("pub-c-lorsato-local", "sub-c-lorsato-local") {
            @Override
            protected String getPubnubUrl() {
                return API.rebase(super.getPubnubUrl());
            }
        };
    }

    private DetailsFragment openDetails(final EventActivity activity, final String eventId) throws Exception {
        EventUtils.showDetailsFragment(activity, eventId, "listActivity");
        final String tag = DetailsFragment.TAG + "-" + eventId + "-listActivity";
        waitFor("details of " + eventId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.eventDetails_title)).getText().length() > 0;
            }
        });
        return (DetailsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Callable<Boolean> listShows(final EventActivity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.chat_message_list);
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    if (text.equals(((ChatMessage) list.getAdapter().getItem(i)).getContent())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void s4_chatLoadsLiveMessagesAndSends() throws Exception {
        final EventActivity activity = start();
        DetailsFragment details = openDetails(activity, "e1");
        final ViewGroup chats = (ViewGroup) details.getView().findViewById(R.id.eventDetails_view_chat_container);
        waitFor("chat thumbnail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chats.getChildCount() > 0;
            }
        });
        chats.getChildAt(0).performClick();
        waitFor("server messages", listShows(activity, "Me! Meet at 8?"));

        // Carla writes from her phone: the message arrives live over PubNub.
        JSONObject carla = new ChatMessage("Carla", "u3", "Running late", new Date()).toJSON();
        otherClient().publish("c1", carla, new Callback() {
        });
        waitFor("live message", listShows(activity, "Running late"));

        EditText box = (EditText) activity.findViewById(R.id.chat_write_message);
        box.setText("On my way");
        activity.findViewById(R.id.chat_send_message).performClick();
        waitFor("own message back from PubNub", listShows(activity, "On my way"));
        waitFor("box cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) activity.findViewById(R.id.chat_write_message)).getText().length() == 0;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.chat_message_list);
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_message_right).getVisibility());
        assertEquals("On my way", ((TextView) row.findViewById(R.id.chat_message_right_text)).getText().toString());
        waitFor("message stored on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (backend.store) {
                    Store.Chat c = backend.store.chats.get("c1");
                    JSONObject last = c.messages.get(c.messages.size() - 1);
                    return "On my way".equals(last.optString("text"))
                            && "u1".equals(last.getJSONObject("sender").optString("userId"));
                }
            }
        });

        // Read while on screen: the read time is kept on the device and nothing counts as unread.
        ChatsDatasource db = new ChatsDatasource(activity);
        db.open();
        Map<String, Long> read = db.getAllChatsLastRead();
        db.close();
        assertTrue(read.get("c1") > System.currentTimeMillis() - 60000);
        assertEquals(0, ChatHandler.getInstance().getSpecificChat("e1", "c1").getUnreadCount());

        // The event link goes back to the event the chat was opened from.
        activity.findViewById(R.id.chat_event_link).performClick();
        waitFor("back on the event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.chat_message_list) == null
                        && activity.findViewById(R.id.eventDetails_title) != null;
            }
        });
    }
}
