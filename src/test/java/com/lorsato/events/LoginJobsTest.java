/*
 * Robolectric tests of login jobs L1 to L11 on MainFragmentActivity and EventActivity: splash and
 * start-up settings, Facebook, Google and anonymous login, onboarding, logout, the A/B override
 * dialog and the rate prompt. Static helpers drive the app: start() launches and idles the main
 * looper past the splash, facebookHandsBack opens a Facebook session and waits for the app's
 * session id to change, shown() reads the pane in the main content container, and clickDrawerItem
 * taps a drawer entry by its text. HTLoginManager is a singleton, so restartLogin clears its
 * static instance by reflection. Checks read the fake backend's store, Preferences, and the
 * intents and dialogs that Robolectric's shadows record.
 */
package com.lorsato.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.android.gms.common.api.SignInActivity;
import com.lorsato.backend.Store;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.menu.DrawerItem;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Settings;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.util.InterestManager;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.activity.MainFragmentActivity;
import com.lorsato.events.view.fragment.InterestsFragment;
import com.lorsato.events.view.fragment.InviteFriendsFragment;
import com.lorsato.events.view.fragment.LoginFragment;
import com.lorsato.events.view.fragment.LoginWithGoogleFragment;
import com.lorsato.events.view.fragment.LogoutFragment;
import com.lorsato.events.view.fragment.SplashFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

/** Jobs L1-L11: start, login, onboarding and the login-related prompts. */
public class LoginJobsTest extends AppTestCase {

    static Fragment shown(MainFragmentActivity activity) {
        // Reads whatever pane sits in main_base_content, so callers see the current pane without
        // knowing its tag; null when none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_base_content);
    }

    /** Forgets the in-memory login, as a new process would, so it is restored from the preferences. */
    static void restartLogin() throws Exception {
        // instance is HTLoginManager's private static field, so setting it to null needs
        // setAccessible.
        Field f = HTLoginManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void l1_startShowsSplashSettingsLoginPaneAndRegistersForPush() throws Exception {
        // Built without start() because the splash has to be checked before the looper is idled.
        final MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof SplashFragment);
        final Preferences prefs = Preferences.get(activity);
        // Settings and the push registration arrive in the background; the A/B value from the
        // settings reply plus a registration id mean both start-up requests have finished.
        waitFor("settings and push id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "10".equals(prefs.getABTestMode(ABTest.SUGGESTED_COUNT)) && prefs.getGCMRegistrationId() != null;
            }
        });
        assertTrue(LorsaTo.theApp.getSettings().smsInviteMessage.contains("invited you to Lorsato"));
        // Idling two seconds of main-looper time runs the splash's delay out, after which the
        // splash is gone and the login pane shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(""));
        assertTrue(shown(activity) instanceof LoginFragment);

        // After a login the push id goes to the backend; a later start skips the login pane.
        facebookHandsBack("fb-alice");
        waitFor("/register", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The /register call is seen on the backend as the user's devices holding the push
                // id.
                return backend.store.users.get("u1").devices.contains(prefs.getGCMRegistrationId());
            }
        });
        // Dropping the in-memory login makes the next start read the saved session, as a new
        // process would.
        restartLogin();
        MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // With a saved session, MainFragmentActivity starts EventActivity and finishes itself
        // instead of showing the login pane.
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** Starts the app as the launcher does and lets the splash go. */
    static MainFragmentActivity start() {
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The same two seconds as in l1, enough for the splash to give way to the login pane.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /**
     * Stands for Facebook's login screen handing a token back: a session opens from it, and the
     * app's own session watcher (FBUIHelperHook) carries it on through /authenticate.
     */
    static void facebookHandsBack(String token) throws Exception {
        // Kept so the wait below can tell a new session id from the old one; null before any
        // login.
        final String before = HTLoginManager.getInstance().getHTSessionId();
        Session session = new Session(LorsaTo.theApp);
        // Made the active session before it opens, so the app's session listener sees the opening.
        Session.setActiveSession(session);
        // Runs pending main-thread work before the session opens.
        shadowOf(Looper.getMainLooper()).idle();
        // The token is valid for an hour with email and user_friends permissions; the null
        // callback leaves the reaction to the app's own session watcher.
        session.open(AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000L),
                new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email", "user_friends")), null);
        waitFor("Facebook login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String now = HTLoginManager.getInstance().getHTSessionId();
                // A Facebook user with an unchanged session id means /authenticate has not
                // answered yet, so only a new id ends the wait.
                return HTLoginManager.getInstance().isFacebookUser() && now != null && !now.equals(before);
            }
        });
    }

    @Test
    public void l2_facebookLoginReachesOnboarding() throws Exception {
        MainFragmentActivity activity = start();
        View pane = shown(activity).getView();
        pane.findViewById(R.id.login_button).performClick();
        // The spinner shows while the Facebook login activity is started.
        assertEquals(View.VISIBLE, pane.findViewById(R.id.login_spinner).getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        facebookHandsBack("fb-alice");
        // The saved session id maps to user u1 in the backend's session table, so the
        // /authenticate reply was stored.
        assertEquals("u1", backend.store.sessions.get(Preferences.get(activity).getSessionId()));
        assertEquals("u1", HTLoginManager.getInstance().getUserId());
        // After a first login the pane moves on to picking interests.
        assertTrue(shown(activity) instanceof InterestsFragment);
    }

    /** Answers the "skip" dialog of the Facebook pane with the given button. */
    static void skipFacebook(MainFragmentActivity activity, int button) {
        // On the Facebook pane the footer link opens the skip dialog.
        shown(activity).getView().findViewById(R.id.footer_link).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the latest alert is the skip dialog and not an older
        // one.
        assertEquals(activity.getString(R.string.antisocial_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idling lets the button's action, a pane change or an activity start, finish before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void l3_declineFacebookWarnsThenConnectsOrShowsGooglePane() throws Exception {
        MainFragmentActivity activity = start();
        // The positive button still goes on to Facebook's login activity; the negative one below
        // shows the Google pane.
        skipFacebook(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The Facebook pane is still shown after the first answer, so the skip dialog can be
        // opened again.
        skipFacebook(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(activity) instanceof LoginWithGoogleFragment);
        assertEquals(View.VISIBLE, shown(activity).getView().findViewById(R.id.google_login_button).getVisibility());
    }

    @Test
    public void l4_googleLoginReachesOnboarding() throws Exception {
        MainFragmentActivity activity = start();
        skipFacebook(activity, DialogInterface.BUTTON_NEGATIVE);
        shown(activity).getView().findViewById(R.id.google_login_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // Running SignInActivity on the recorded intent and then handing RESULT_OK back to the
        // pane plays out the account picker finishing.
        Robolectric.buildActivity(SignInActivity.class, signIn).setup();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        waitFor("Google login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTLoginManager.getInstance().isGoogleUser();
            }
        });
        // The user id from the login manager indexes the backend's users; the Google code stored
        // on that user shows the sign-in reached the backend.
        Store.User user = backend.store.users.get(HTLoginManager.getInstance().getUserId());
        assertEquals("stand-in-code:google.user@example.com", user.googleCode);
        assertEquals(user.id, backend.store.sessions.get(Preferences.get(activity).getSessionId()));
        assertTrue(shown(activity) instanceof InterestsFragment);
    }

    @Test
    public void l5_skipBothSocialLoginsSignsInAnonymously() throws Exception {
        MainFragmentActivity activity = start();
        skipFacebook(activity, DialogInterface.BUTTON_NEGATIVE);
        // On the Google pane the same footer link skips to anonymous login.
        shown(activity).getView().findViewById(R.id.footer_link).performClick();
        waitFor("anonymous login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTLoginManager.getInstance().isLoggedIn();
            }
        });
        // Logged in but not really logged in is how an anonymous session differs from a social
        // one.
        assertFalse(HTLoginManager.getInstance().isReallyLoggedIn());
        // The backend names anonymous users "Guest".
        assertEquals("Guest", backend.store.users.get(HTLoginManager.getInstance().getUserId()).firstName);
        assertTrue(shown(activity) instanceof InterestsFragment);
    }

    /** Taps the Continue of the FTUE tip now shown and checks its title. */
    private static void continueTip(final MainFragmentActivity activity, int title) throws Exception {
        // Each tip replaces the pane, so waiting for ftue_title makes sure the swap has happened
        // before the title is read.
        waitFor("tip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(activity).getView().findViewById(R.id.ftue_title) != null;
            }
        });
        View tip = shown(activity).getView();
        assertEquals(activity.getString(title), ((TextView) tip.findViewById(R.id.ftue_title)).getText().toString());
        tip.findViewById(R.id.ftue_continue).performClick();
        // Idling lets the next pane appear before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void l6_onboardingChainEndsInFeedWithTip() throws Exception {
        final MainFragmentActivity activity = start();
        facebookHandsBack("fb-alice");
        // Lets the interests pane replace the login pane before the grid is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final GridView grid = (GridView) shown(activity).getView().findViewById(R.id.interests_grid);
        waitFor("interests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid must have children and InterestManager.hasInterests be set, so the
                // items come from loaded interests.
                return grid.getChildCount() > 0 && InterestManager.hasInterests;
            }
        });
        int i = 0;
        // Skips interests u1 already has, so the pick is new and the save makes a change the
        // backend can show.
        while (backend.store.users.get("u1").categories.contains(((UserInterest) grid.getItemAtPosition(i)).key)) {
            i++;
        }
        final String picked = ((UserInterest) grid.getItemAtPosition(i)).key;
        // Tapping an item's image picks it; save below sends the picks to the backend.
        grid.getChildAt(i).findViewById(R.id.interests_img).performClick();
        shown(activity).getView().findViewById(R.id.interests_save).performClick();
        waitFor("interests saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.store.users.get("u1").categories.contains(picked);
            }
        });

        // The friends tip comes first and leads to the invite pane; after skipping it, the explore
        // and include-friends tips follow, then the feed.
        continueTip(activity, R.string.ftue_more_friends_title);
        assertTrue(shown(activity) instanceof InviteFriendsFragment);
        shown(activity).getView().findViewById(R.id.inviteFriends_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        continueTip(activity, R.string.ftue_explore_events_title);
        continueTip(activity, R.string.ftue_include_friends_title);

        // Continuing the last tip starts EventActivity, recorded by the shadow.
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), feed.getComponent().getClassName());
        // Built from the recorded intent, as the system would launch it.
        EventActivity events = Robolectric.buildActivity(EventActivity.class, feed).setup().get();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(events.getString(R.string.interest_FTUE_message),
                ((TextView) tip.findViewById(R.id.ftue_dialog_message)).getText().toString());
        // Showing the interest tip in the feed ends first-time use, so the flag reads false.
        assertFalse(Preferences.get(events).isFTUE());
    }

    /** Opens the event feed as the app does once logged in. */
    static EventActivity feed() {
        // An explicit ACTION_VIEW intent with no data, so no link is involved; l8 shows such a
        // start without a session returns to login.
        return Robolectric.buildActivity(EventActivity.class,
                new Intent(LorsaTo.theApp, EventActivity.class).setAction(Intent.ACTION_VIEW)).setup().get();
    }

    /** Clicks the navigation drawer's top-level item that shows the given text. */
    static void clickDrawerItem(Activity activity, int text) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.event_left_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // A group view is built only to pass to performItemClick; the match is on the
            // DrawerItem's text.
            View row = adapter.getGroupView(i, false, null, list);
            if (((DrawerItem) adapter.getGroup(i)).getText().equals(activity.getString(text))) {
                // Clicks with the group id as item id, then idles so the drawer action completes.
                list.performItemClick(row, i, adapter.getGroupId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no top-level item shows the text.
        throw new AssertionError("no drawer item " + activity.getString(text));
    }

    private static void assertBackAtLogin(Activity from) {
        // The logged-out state: MainFragmentActivity started, this activity finishing, the login
        // manager logged out and no session id saved.
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
        assertFalse(HTLoginManager.getInstance().isLoggedIn());
        assertNull(Preferences.get(from).getSessionId());
    }

    @Test
    public void l7_logoutFromAccountPaneAndLoginFromDrawer() throws Exception {
        loginWithFacebook("fb-alice");
        EventActivity events = feed();
        clickDrawerItem(events, R.string.menu_logout);
        // The drawer's logout entry shows LogoutFragment under its TAG.
        View pane = events.getSupportFragmentManager().findFragmentByTag(LogoutFragment.TAG).getView();
        pane.findViewById(R.id.facebook_logout_button).performClick();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertBackAtLogin(events);
        // Logging out also forgets the saved Facebook token.
        assertNull(Preferences.get(events).getFacebookToken());

        loginAnonymously();
        events = feed();
        // An anonymous user sees a login entry in the drawer, and tapping it also returns to the
        // login screen.
        clickDrawerItem(events, R.string.menu_login);
        assertBackAtLogin(events);
    }

    /** What the "skip" of the Google pane leads to. */
    static void loginAnonymously() throws Exception {
        // The callback ignores errors; a failed login shows up as the wait below timing out.
        HTLoginManager.getInstance().anonymousLogin(new DoneCallback() {
            @Override
            public void done(Exception e) {
            }
        });
        waitFor("anonymous login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HTLoginManager.getInstance().isLoggedIn();
            }
        });
    }

    @Test
    public void l8_feedWithoutSessionReturnsToLoginUnlessLinked() throws Exception {
        // Nothing logged in in this test, so the feed has no session.
        EventActivity events = feed();
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        assertTrue(events.isFinishing());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/events/e1"));
        // setClass keeps ACTION_VIEW and the link's URI but targets EventActivity directly; with a
        // link the activity stays open without a session.
        link.setClass(LorsaTo.theApp, EventActivity.class);
        EventActivity linked = Robolectric.buildActivity(EventActivity.class, link).setup().get();
        assertFalse(linked.isFinishing());
    }

    @Test
    public void l9_connectPromptLinksFacebook() throws Exception {
        loginAnonymously();
        EventActivity events = feed();
        // My events asks an anonymous user to connect first.
        clickDrawerItem(events, R.string.menu_my_events);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(events.getString(R.string.myevents_connect_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt starts Facebook's login activity.
        assertEquals(LoginActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());

        facebookHandsBack("fb-alice");
        assertEquals("u1", HTLoginManager.getInstance().getUserId());
        // Connecting leaves u1 logged in as a real, non-anonymous user.
        assertTrue(HTLoginManager.getInstance().isReallyLoggedIn());
    }

    /** Opens the A/B dialog from the drawer's version footer. */
    private static AlertDialog abDialog(EventActivity events) {
        ExpandableListView list = (ExpandableListView) events.findViewById(R.id.event_left_drawer);
        // The version footer is the drawer adapter's last row.
        TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Version 1.0-staging", footer.getText().toString());
        // Tapping the footer opens the A/B dialog, the latest alert after idling.
        footer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a /settings reply other than the given one (null: the one asked for at start). */
    static void settingsArrived(final Settings older) throws Exception {
        waitFor("settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Settings now = LorsaTo.theApp.getSettings();
                return now != older && now.ABTests.containsKey(ABTest.POPULAR_VS_FRIENDS);
            }
        });
    }

    @Test
    public void l10_abOverrideDialogSavesAndResets() throws Exception {
        loginWithFacebook("fb-alice");
        EventActivity events = feed();
        Preferences prefs = Preferences.get(events);
        // Waits for the start-up settings so the dialog has its A/B tests to list.
        settingsArrived(null);

        AlertDialog dialog = abDialog(events);
        // The dialog's rows follow ABTest's order, so the ordinal picks the POPULAR_VS_FRIENDS
        // row.
        ListView rows = (ListView) shadowOf(dialog).getView();
        ((Spinner) rows.getChildAt(ABTest.POPULAR_VS_FRIENDS.ordinal()).findViewById(R.id.ab_test_spinner)).setSelection(1, false);
        // Idling lets the spinner's selection take effect before saving.
        shadowOf(Looper.getMainLooper()).idle();
        // Saving shows the restart toast and stores the mode picked at index 1, which reads
        // "default".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please restart the app.", ShadowToast.getTextOfLatestToast());
        assertEquals("default", prefs.getABTestMode(ABTest.POPULAR_VS_FRIENDS));

        // The choice outlives the next settings from the server until it is reset.
        LorsaTo.theApp.getSettingsFromServer();
        settingsArrived(LorsaTo.theApp.getSettings());
        // The saved mode is still "default" after the newer reply.
        assertEquals("default", prefs.getABTestMode(ABTest.POPULAR_VS_FRIENDS));
        // The negative button clears the override, so after the next reply the mode is the
        // server's "popular" again.
        abDialog(events).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LorsaTo.theApp.getSettingsFromServer();
        settingsArrived(LorsaTo.theApp.getSettings());
        assertEquals("popular", prefs.getABTestMode(ABTest.POPULAR_VS_FRIENDS));
    }

    /** Opens the rate prompt from the drawer's Feedback and taps one of its choices. */
    private static void feedback(EventActivity events, int choice) {
        clickDrawerItem(events, R.string.menu_feedback);
        // choice is the id of one of the rate dialog's buttons.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void l11_ratePromptOnThirdLaunchAndFromFeedback() throws Exception {
        loginWithFacebook("fb-alice");
        // The "apprater" preferences hold the launch count and first-launch date that decide the
        // rate prompt.
        SharedPreferences rater = LorsaTo.theApp.getSharedPreferences("apprater", 0);
        // 4 × 24 × 3 600 000 ms, four days ago.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600000L;
        // Two launches and a first launch four days back: this feed start is the third launch, and
        // the prompt shows.
        rater.edit().putLong("launch_count", 2).putLong("date_firstlaunch", fourDaysAgo).commit();
        EventActivity events = feed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.remind_me_later).performClick();
        assertFalse(prompt.isShowing());
        // Remind me later moves date_firstlaunch forward, starting the wait over.
        assertTrue(rater.getLong("date_firstlaunch", 0) > fourDaysAgo);

        feedback(events, R.id.rate_stars);
        // Rate stars opens the app's store page and turns the prompt off for good.
        assertEquals("market://details?id=com.lorsato.events", shadowOf(events).getNextStartedActivity().getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));
        feedback(events, R.id.share_the_love);
        // Share the love opens the invite pane under the "inviteFriends" tag.
        assertTrue(events.getSupportFragmentManager().findFragmentByTag("inviteFriends") instanceof InviteFriendsFragment);
        feedback(events, R.id.give_feedback);
        // Give feedback opens an alert titled like the drawer's Feedback entry.
        assertEquals(events.getString(R.string.menu_feedback),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void l2_sessionCookieClearedByTheServerReadsEmpty() {
        // A Set-Cookie header with an empty value, as a server sends to clear the cookie, comes
        // back as an empty string rather than null.
        assertEquals("", com.lorsato.events.api.impl.RequestHelper.getSessionCookie(
                java.util.Collections.singletonMap("Set-Cookie", "s=; Path=/")));
    }

    @Test
    public void l4_cancelledAccountPickerOffersTheButtonAgain() throws Exception {
        MainFragmentActivity activity = start();
        skipFacebook(activity, DialogInterface.BUTTON_NEGATIVE);
        View pane = shown(activity).getView();
        pane.findViewById(R.id.google_login_button).performClick();
        // The recorded sign-in request is answered with RESULT_CANCELED, as when the account
        // picker is dismissed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // After a cancel the pane puts the Google button back and hides the spinner, so the user
        // can try again.
        assertEquals(View.VISIBLE, pane.findViewById(R.id.google_login_button).getVisibility());
        assertEquals(View.GONE, pane.findViewById(R.id.login_spinner).getVisibility());
    }
}
