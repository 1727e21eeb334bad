/*
 * Tests of failure paths and stored state around login, run in Robolectric against the test
 * backend and helpers from AppTestCase and LoginJobsTest. One test sends both a Google login and
 * an anonymous login to a port with no listener and checks the toasts and the reset pane. Others
 * check that the Google authorization code reaches its callback on the main thread, and that
 * logging in from the account pane returns to the unfiltered event list. The last two check that a
 * stored login decides the first screen after a restart, and that the "off" arm of the FTUE_2014
 * split test skips the tip panes and chains the feed tips.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.SignInActivity;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.AuthorizationCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Filter;
import com.lorsato.events.util.GoogleUtils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.activity.MainFragmentActivity;
import com.lorsato.events.view.fragment.EventListFragment;
import com.lorsato.events.view.fragment.LoginFragment;
import com.lorsato.events.view.fragment.LogoutFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Rules and error paths the login jobs rest on. */
public class LoginRulesTest extends AppTestCase {

    /** Points the app at a port where nothing listens. */
    private static void backendDown() throws Exception {
        // Binding to port 0 makes the OS pick a free local port. Closing the socket at once leaves
        // that port with no listener, so any request the app sends there fails to connect.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("lorsato.server", "http://127.0.0.1:" + port);
    }

    /**
     * A toast counts only when the latest toast's text matches exactly; an older toast with the
     * same text does not count.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The call runs on the known non-null text, so a null latest toast before any
                // toast appears gives false rather than an exception.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void failedLoginsTellTheUserAndResetThePane() throws Exception {
        MainFragmentActivity activity = LoginJobsTest.start();
        LoginJobsTest.skipFacebook(activity, DialogInterface.BUTTON_NEGATIVE);
        View pane = LoginJobsTest.shown(activity).getView();
        // Called after the pane is on screen, so the steps above still use the normal server and
        // only the logins below reach the dead port.
        backendDown();

        // Google: the code comes back, /authenticate fails, the pane offers the button again.
        pane.findViewById(R.id.google_login_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        // The sign-in intent that the button started is run here as its own activity, and its
        // result is then handed back to the login activity by hand.
        Robolectric.buildActivity(SignInActivity.class, signIn).setup();
        // RESULT_OK with null data makes the app go on to /authenticate, which is the request that
        // fails against the dead port.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        waitForToast("An error occurred while authenticating...");
        assertEquals(View.VISIBLE, pane.findViewById(R.id.google_login_button).getVisibility());
        assertEquals(View.GONE, pane.findViewById(R.id.login_spinner).getVisibility());
        assertFalse(GoogleApiClient.signedIn);

        // Anonymous: the skip link fails with its own message.
        pane.findViewById(R.id.footer_link).performClick();
        // The assertion compares the whole string, so this text must match the app's
        // anonymous-failure message letter for letter.
        waitForToast("An error occured while contacting the server. Please check your internet connection...");
        assertFalse(HTLoginManager.getInstance().isLoggedIn());
    }

    @Test
    public void googleCodeArrivesOnTheMainThread() throws Exception {
        // Slot 0 holds the code and slot 1 the thread that ran the callback. An array is used so
        // the anonymous callback can write to a final local.
        final Object[] result = new Object[2];
        GoogleUtils.getGoogleAuthorizationCode(LorsaTo.theApp, new GoogleApiClient.Builder(LorsaTo.theApp).build(),
                new AuthorizationCallback() {
                    @Override
                    public void done(String code, Exception e) {
                        result[0] = code;
                        result[1] = Thread.currentThread();
                    }
                });
        waitFor("auth code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait is on the thread slot rather than the code, because done sets the
                // thread on every call even when the code comes back null with an error.
                return result[1] != null;
            }
        });
        assertEquals("stand-in-code:google.user@example.com", result[0]);
        // The same Thread object must be both the main looper's thread and the callback's thread,
        // so a callback run on a background thread fails this check.
        assertSame(Looper.getMainLooper().getThread(), result[1]);
    }

    @Test
    public void loginFromAccountPaneReturnsToToday() throws Exception {
        // A Facebook user of the app whose Facebook session is gone: the pane's button logs in.
        loginWithFacebook("fb-alice");
        // Clearing the token and the active session leaves the app still logged in as a Facebook
        // user but with no Facebook session, the case this pane's button handles.
        Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
        EventActivity events = LoginJobsTest.feed();
        LoginJobsTest.clickDrawerItem(events, R.string.menu_logout);
        FragmentManager fm = events.getSupportFragmentManager();
        fm.findFragmentByTag(LogoutFragment.TAG).getView().findViewById(R.id.facebook_logout_button).performClick();
        // With no session, the logout pane's Facebook button starts the Facebook LoginActivity
        // instead of logging out.
        assertEquals(LoginActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());

        LoginJobsTest.facebookHandsBack("fb-alice");
        // Once Facebook hands the session back, the logout pane is gone and the event list with
        // Filter.NONE fills the content area.
        assertNull(fm.findFragmentByTag(LogoutFragment.TAG));
        assertEquals("You have been successfully logged in!", ShadowToast.getTextOfLatestToast());
        assertEquals(EventListFragment.TAG + Filter.NONE, fm.findFragmentById(R.id.events_base_content).getTag());
    }

    @Test
    public void storedLoginDecidesTheStartScreen() throws Exception {
        // A Google user goes straight to the feed after a restart, with the user restored.
        GoogleUtils.link(null, "g-carla", new DoneCallback() {
            @Override
            public void done(Exception e) {
            }
        });
        waitFor("Google login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTLoginManager.getInstance().isGoogleUser();
            }
        });
        // The name is read before the restart so that the restored user can be compared with it.
        String name = HTLoginManager.getInstance().getUser().name;
        LoginJobsTest.restartLogin();
        assertEquals("u3", HTLoginManager.getInstance().getUserId());
        assertEquals(name, HTLoginManager.getInstance().getUser().name);
        // On a stored Google login, the start activity goes straight on to EventActivity.
        MainFragmentActivity start = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertEquals(EventActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // An anonymous session is kept, but the login pane is offered again.
        HTLoginManager.getInstance().logoutUser(start);
        LoginJobsTest.loginAnonymously();
        LoginJobsTest.restartLogin();
        assertTrue(HTLoginManager.getInstance().isLoggedIn());
        start = LoginJobsTest.start();
        // No activity is started: the anonymous user stays on the start activity, and the login
        // pane is shown again.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(LoginJobsTest.shown(start) instanceof LoginFragment);
    }

    private static String tipText(Dialog tip) {
        // The tip dialogs share one layout, so tips are told apart by the text of their message
        // view.
        return ((TextView) tip.findViewById(R.id.ftue_dialog_message)).getText().toString();
    }

    @Test
    public void ftueTestOffSkipsTipPanesAndChainsFeedTips() throws Exception {
        MainFragmentActivity activity = LoginJobsTest.start();
        final Preferences prefs = Preferences.get(activity);
        // Settings first arrive with no split test set. The backend's split_tests then switch
        // FTUE_2014 to "off", and the settings are fetched again and handed over, so that
        // preferences record the B arm.
        LoginJobsTest.settingsArrived(null);
        backend.store.settings.getJSONObject("split_tests").put(ABTest.FTUE_2014.toString(), "off");
        LorsaTo.theApp.getSettingsFromServer();
        LoginJobsTest.settingsArrived(LorsaTo.theApp.getSettings());
        assertTrue(prefs.isBTest(ABTest.FTUE_2014));
        LoginJobsTest.facebookHandsBack("fb-alice");
        // Each idle lets the fragment transaction started by the previous step run before the next
        // pane is read.
        shadowOf(Looper.getMainLooper()).idle();
        LoginJobsTest.shown(activity).getView().findViewById(R.id.interests_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginJobsTest.shown(activity).getView().findViewById(R.id.inviteFriends_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The feed activity is built from the intent the start activity launched at the end of the
        // onboarding panes.
        EventActivity events = Robolectric.buildActivity(EventActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(events.getString(R.string.event_FTUE_message), tipText(tip));
        assertTrue(prefs.isFTUE());
        // A single ACTION_DOWN at (0, 0) on the first tip dismisses it. After the idle the
        // interest tip is showing and the FTUE flag has been cleared.
        tip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.getString(R.string.interest_FTUE_message), tipText(ShadowDialog.getLatestDialog()));
        assertFalse(prefs.isFTUE());
    }
}
