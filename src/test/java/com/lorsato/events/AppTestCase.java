package com.lorsato.events;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;
import com.lorsato.backend.Backend;
import com.lorsato.backend.Store;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lorsato.events.adapter.IntentAdapter;
import com.lorsato.events.gcm.GCMRegistrar;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.model.handler.FriendsHandler;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.InterestManager;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.fragment.EventListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base of the job tests: the backend replacement runs on this machine (Backend.start sets the
 * lorsato.server property before Robolectric creates LorsaTo), each test starts from the seed data
 * and from fresh app singletons, and waitFor runs the main looper while replies arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static Backend backend;

    @BeforeClass
    public static void startBackend() {
        backend = Backend.start();
    }

    @Before
    public void freshState() throws Exception {
        backend.store = Store.seed();
        for (Class<?> c : Arrays.<Class<?>>asList(Preferences.class, HTLoginManager.class, ChatHandler.class,
                ContactHandler.class, EventHandler.class, FriendsHandler.class)) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * State that outlives a test in this JVM: the libraries' singletons (else the receivers of one
     * test's activities get the next test's broadcasts, and its Facebook session opens in the next
     * test), the app's static caches and flags, the Google sign-in stand-in, and the backend (the
     * next test's app asks for /settings before its @Before runs).
     */
    @After
    public void dropProcessState() throws Exception {
        // Replies still in flight (Volley holds their requests until handled) land now rather
        // than in the next test's looper; one for a screen the test already closed may throw
        // there, which is not the next test's concern.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> inFlight = (Set<?>) current.get(NetworkManager.getInstance(LorsaTo.theApp).getRequestQueue());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 3000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            try {
                if (!shadowOf(Looper.getMainLooper()).isIdle() || !inFlight.isEmpty()) {
                    quietSince = System.currentTimeMillis();
                }
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
        for (Field f : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                Session.class.getDeclaredField("activeSession"), Session.class.getDeclaredField("staticContext"),
                GCMRegistrar.class.getDeclaredField("regid"), LocationHandler.class.getDeclaredField("currentLocation"),
                LocationHandler.class.getDeclaredField("lastKnownLocation")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String cache : new String[]{"invitedContacts", "cachedFriends", "cachedAllFriends", "friendsUsingLorsato"}) {
            Field f = UserHandler.class.getDeclaredField(cache);
            f.setAccessible(true);
            ((Collection<?>) f.get(null)).clear();
        }
        EventListFragment.curFilter = Filter.NONE;
        Field errorShowing = Utils.class.getDeclaredField("errorDialogIsShowing");
        errorShowing.setAccessible(true);
        errorShowing.set(null, false);
        Field apps = IntentAdapter.class.getDeclaredField("resolveInfos");
        apps.setAccessible(true);
        ((SparseArray<?>) apps.get(null)).clear();
        InterestManager.hasCatgories = false;
        InterestManager.categories.clear();
        InterestManager.hasInterests = false;
        InterestManager.interested.clear();
        InterestManager.map.clear();
        GoogleApiClient.signedIn = false;
        System.setProperty("lorsato.server", backend.url);
        backend.store = Store.seed();
    }

    /** Runs the main looper until the condition holds; replies come in on Volley's threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Logs in as the seed user that owns the Facebook token, as Facebook's login screen would hand
     * the token back: the session opens from it and the app's own FacebookUtils.link authenticates.
     */
    protected static void loginWithFacebook(String token) throws Exception {
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token,
                new Date(System.currentTimeMillis() + 3600000L), new Date(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email", "user_friends"));
        Session.openActiveSessionWithAccessToken(LorsaTo.theApp, accessToken, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
            }
        });
        com.lorsato.events.util.FacebookUtils.link(null, Session.getActiveSession(), new com.lorsato.events.interfaces.DoneCallback() {
            @Override
            public void done(Exception e) {
            }
        });
        waitFor("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTLoginManager.getInstance().isReallyLoggedIn();
            }
        });
    }

    /** A device content provider that only reads; each test provider answers what the app asks of it. */
    public abstract static class DeviceProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
