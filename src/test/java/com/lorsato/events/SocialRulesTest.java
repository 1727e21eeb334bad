package com.lorsato.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Notification;
import android.provider.ContactsContract;
import android.view.View;

import com.lorsato.events.adapter.IncludeFriendsAdapter;
import com.lorsato.events.adapter.friends.FriendsAdapter;
import com.lorsato.events.adapter.friends.LorsatoFriendLoader;
import com.lorsato.events.adapter.friends.SuggestedFriendsLoader;

import com.lorsato.events.helper.Preferences;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.view.fragment.IncludeFriendsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Rules the social jobs rest on: chat read state from the server's message times, and how the
 * notification settings shape a received push.
 */
public class SocialRulesTest extends AppTestCase {

    private static JSONObject message(String text, double sentAtSeconds) throws Exception {
        return new JSONObject().put("text", text).put("sentAt", sentAtSeconds)
                .put("sender", new JSONObject().put("userId", "u2").put("name", "Ben"));
    }

    @Test
    public void chatCountsUnreadAndNewestMessageFromSecondsSentAt() throws Exception {
        double now = System.currentTimeMillis() / 1000.0;
        JSONObject json = new JSONObject().put("chatId", "c9").put("eventId", "e1").put("eventName", "Indie Night")
                .put("creatorId", "u2").put("creatorName", "Ben Carter").put("name", "Indie Night").put("status", 10)
                .put("members", new JSONArray())
                .put("messagesFromServer", new JSONArray().put(message("old", now - 3600)).put(message("new", now - 60)));

        // Never read: both count, and the newest is the last message whatever the order.
        Chat unread = new Chat(json);
        assertEquals(2, unread.getUnreadCount());
        assertEquals("new", unread.getLastMessage().getContent());

        // Read half an hour ago: only the newer message is unread.
        ChatHandler.getInstance().addLastReadAt(LorsaTo.theApp, "c9", (long) ((now - 1800) * 1000));
        assertEquals(1, new Chat(json).getUnreadCount());
    }

    @Test
    public void pushFollowsTheNotificationSettings() throws Exception {
        loginWithFacebook("fb-alice");
        Preferences prefs = Preferences.get(LorsaTo.theApp);

        // Chat notifications switched off: still posted and stored, but silent and dark.
        prefs.setNotificationChat(false);
        SocialJobsTest.push("type", "0", "title", "Ben", "alert", "Ben wrote", "event", "e1", "chat", "c1", "kind", "chatMessage");
        Notification silent = SocialJobsTest.postedNotification(0);
        assertNull(silent.vibrate);
        assertNull(silent.sound);
        assertEquals(0, silent.ledOnMS);

        // A friend request with the general settings on vibrates and rings; it replaces no chat
        // notification, as each type has its own id.
        SocialJobsTest.push("type", "2", "title", "Erin", "alert", "Erin sent you a friend request", "user", "u5", "kind", "friend");
        Notification loud = SocialJobsTest.postedNotification(2);
        assertArrayEquals(new long[]{0, 100, 200, 300}, loud.vibrate);
        assertEquals(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), loud.sound);
    }

    private static int named(List<Person> people, String name) {
        int n = 0;
        for (Person p : people) {
            n += name.equals(p.name) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void s1_includeFriendsListTakesContactsOnceWhetherSearchedOrCleared() throws Exception {
        Robolectric.setupContentProvider(SocialJobsTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        loginWithFacebook("fb-alice");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final IncludeFriendsAdapter searched = new IncludeFriendsAdapter(activity, R.layout.friends_list_row, new IncludeFriendsFragment());
        final IncludeFriendsAdapter cleared = new IncludeFriendsAdapter(activity, R.layout.friends_list_row, new IncludeFriendsFragment());
        searched.registerContactsLoadedReceiver(activity);
        cleared.registerContactsLoadedReceiver(activity);
        waitFor("friends and suggested contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return named(searched.mFriends, "Zoe Park") == 1 && named(cleared.mFriends, "Zoe Park") == 1;
            }
        });
        // The phone's whole address book comes in while one list is searched and the other's
        // search has been cleared.
        searched.getFilter().filter("zoe");
        cleared.getFilter().filter("zoe");
        waitFor("searches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return searched.mFriends.size() == 1 && cleared.mFriends.size() == 1;
            }
        });
        cleared.getFilter().filter("");
        waitFor("search cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cleared.mFriends.size() > 1;
            }
        });
        ContactHandler.getInstance().getAllContactsInBackground(activity);
        waitFor("contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return named(cleared.mFriends, "Grandma") > 1;
            }
        });
        assertEquals(2, named(cleared.mFriends, "Grandma"));
        assertEquals(1, searched.mFriends.size());
    }

    @Test
    public void s3_friendListLoadedAgainWhileSearchedKeepsEachPersonOnce() throws Exception {
        loginWithFacebook("fb-alice");
        final FriendsAdapter adapter = new FriendsAdapter(LorsaTo.theApp, true, new LorsatoFriendLoader());
        adapter.load();
        waitFor("friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 3;
            }
        });
        // Preloading pictures of the rows above the first ones shown.
        assertEquals(Arrays.asList(adapter.getItem(0).userId, adapter.getItem(1).userId), adapter.getPeople(-1, 1, false));

        adapter.getFilter().filter("ben");
        waitFor("search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 1;
            }
        });
        adapter.load();
        waitFor("search applied to the new list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() < 3;
            }
        });
        assertEquals(1, adapter.getCount());
        adapter.getFilter().filter("");
        waitFor("search cleared", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() > 1;
            }
        });
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void s1_suggestedFriendsThatFailToLoadEndTheLoading() throws Exception {
        loginWithFacebook("fb-alice");
        FriendsAdapter adapter = new FriendsAdapter(LorsaTo.theApp, true, new SuggestedFriendsLoader());
        final View loading = new View(LorsaTo.theApp);
        adapter.setLoading(loading);
        System.setProperty("lorsato.server", "http://127.0.0.1:1");
        adapter.load();
        waitFor("loading ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loading.getVisibility() == View.GONE;
            }
        });
    }
}
