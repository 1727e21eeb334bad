/*
 * Drives the app's entry flow. On first creation it may show a timed splash dialog, then checks
 * Google Play services, registers for push messages, and either sends a logged-in user straight to
 * EventActivity or walks a first-time user through a chain of steps. showFtueStep is the single
 * switch for that chain: it records mCurrentStep and, while the activity is resumed, swaps in the
 * fragment for the step, and each fragment's dismiss or skip listener calls showFtueStep with the
 * next step. The chain runs LOGIN, optionally LOGIN_GPLUS, then, after the HT_LOGIN broadcast,
 * INTEREST, MORE_FRIENDS, INVITE, EXPLORE_EVENTS, INCLUDE_FRIENDS and DONE; three of these steps
 * are shown only under A/B tests. mCurrentStep survives recreation through the saved-state bundle
 * and is shown again from onResume.
 */
package com.lorsato.events.view.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.flurry.FlurryEvent;
import com.lorsato.events.flurry.FlurryUtils;
import com.lorsato.events.gcm.GCMRegistrar;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.model.handler.FriendsHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.InterestManager;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.fragment.FTUEFragment;
import com.lorsato.events.view.fragment.InterestsFragment;
import com.lorsato.events.view.fragment.InviteFriendsFragment;
import com.lorsato.events.view.fragment.LoginFragment;
import com.lorsato.events.view.fragment.LoginWithGoogleFragment;
import com.lorsato.events.view.fragment.SplashFragment;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentActivity extends HTFragmentActivity {
    protected static final String TAG = MainFragmentActivity.class.getSimpleName();
    /**
     * Request code passed to the Play services error dialog, so the result of that dialog comes
     * back to the activity tagged with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    protected static final long SPLASH_DELAY = 2000;

    /**
     * Last step requested, and also the step that onResume shows again, so a step requested while
     * the activity was not resumed is not lost.
     */
    protected FtueStep mCurrentStep = FtueStep.LOGIN;

    /**
     * Cleared when the Play services check in startApplication fails; onResume then shows no step.
     */
    private boolean mPlayServicesOk = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The application-wide flag limits the splash to once per process, and the null bundle
        // check skips it when the activity is being recreated, for example after a rotation.
        if(!LorsaTo.theApp.isSplashShown() && savedInstanceState == null) {
            // Show splash screen for 2 seconds
            showSplashScreen();
            LorsaTo.theApp.setSplashShown(true);
        }

        Crashlytics.start(this);

        FlurryUtils.logEvent(FlurryEvent.HT_ACTIVE_USER);
        // For a logged-out user this sets mCurrentStep to LOGIN. Android calls
        // onRestoreInstanceState after onCreate, so a saved step can still overwrite it before
        // onResume shows it.
        startApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first open, so coming back from another app is
        // also tracked as an open.
        sendUserOpenedAppEvent();
        if (mPlayServicesOk) {
            // Shows the recorded step again, including one that showFtueStep only recorded because
            // the activity was not resumed when it was called.
            showFtueStep(mCurrentStep);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in result is forwarded. The fragment is looked up by the tag it was
        // added with in the LOGIN_GPLUS step, and if no such fragment exists the result is
        // dropped.
        if(requestCode == LoginWithGoogleFragment.RC_SIGN_IN) {
            LoginWithGoogleFragment fragment = (LoginWithGoogleFragment) getSupportFragmentManager().findFragmentByTag(LoginWithGoogleFragment.TAG);
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current step
        savedInstanceState.putString("FtueStep", mCurrentStep.name());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Retrieve current step
        mCurrentStep = FtueStep.valueOf(savedInstanceState.getString("FtueStep"));
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {
        // The intent action must be the exact name of a BroadcastMessage constant; any other
        // action makes valueOf throw IllegalArgumentException before the switch is reached.
        BroadcastMessage message = BroadcastMessage.valueOf(intent.getAction());

        switch (message) {
            case HT_LOGIN:
                Log.i(TAG, "User logged in to HT, getting events");

                // When we're successfully logged in, check to see if we're an FTUE user
                if (Preferences.get(this).isFTUE()) {
                    showFtueStep(FtueStep.INTEREST);

                    // Log a completed registration for FB
                    AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
                }
                else {
                    // Otherwise, go to EventActivity
                    showActivity(EventActivity.class);
                }
                break;
            default:
                Log.i(TAG, "Unhandled message: " + message);
                break;
        }
    }

    protected void showSplashScreen() {
        final SplashFragment splashFragment = new SplashFragment();
        splashFragment.show(getSupportFragmentManager(), "");

        // Dismiss the splash screen after "SPLASH_DELAY" ms
        Utils.waitAndRun(SPLASH_DELAY, new DoneCallback() {
            @Override
            public void done(Exception e) {
                // This code is executed after the timeout

                if (splashFragment != null && splashFragment.isAdded()) {
                    // Remove the fragment
                    splashFragment.dismissAllowingStateLoss();
                }
            }
        });
    }

    public void startApplication() {
        // Let facebook track that we activate the app
        fbHelperHook.getLogger().logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);

        // Check if google play services are available
        if(checkPlayServices()) {
            // Enable notifications
            GCMRegistrar.instance().registerDevice();

            // A logged-in user skips every FTUE step. Contacts and interest categories are fetched
            // only for users who still have to log in.
            if(HTLoginManager.getInstance().isReallyLoggedIn()) {
                showActivity(EventActivity.class);
            }
            else {
                // Retrieve contacts
                ContactHandler.getInstance().retrieveContacts(getApplicationContext(), 150, null);

                // Retrieve categories
                InterestManager.pullServerCategories(this, null);

                // User is not logged in, so show the login step
                showFtueStep(FtueStep.LOGIN);
            }
        }
    }

    public void sendUserOpenedAppEvent() {
        Preferences p = Preferences.get(this);
        // Only users who have completed at least one login are tracked. The event carries the
        // current local hour from 0 to 23, for example 21 for an open at 9:41 pm.
        if(p.isInitialLoginDone()) {
            Log.d(TAG, "User has a prior login");

            // Track the hour of the day the app is opened
            try {
                JSONObject attrs = new JSONObject();
                attrs.put("hour of the day", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                TrackingHelper.trackEvent("User Opened the App", attrs);
            }
            catch (JSONException e) {
                // A JSONException is rethrown here as an unchecked exception, which would
                // propagate out of onResume.
                throw new RuntimeException("Could not encode hour of the day in JSON");
            }
        }
        else {
            Log.w(TAG, "User has not yet logged in ever");
        }
    }

    /**
     * Steps for FTUE
     */
    protected enum FtueStep {
        LOGIN,
        LOGIN_GPLUS,
        INTEREST,
        MORE_FRIENDS,
        INVITE,
        EXPLORE_EVENTS,
        INCLUDE_FRIENDS,
        DONE
    }

    protected void showFtueStep(FtueStep step) {
        // The step is recorded before the resume check, so a call made while the activity is not
        // resumed changes only mCurrentStep, and the step appears on the next onResume. Each
        // recursive call below overwrites the field again, so it ends on the step actually shown.
        mCurrentStep = step;
        Preferences pref = Preferences.get(this);
        // Each of the three optional steps is shown only when the user is in the FTUE_2014 test
        // and also in that step's own test; otherwise the step falls straight through to the next
        // one.
        boolean newFTUE = pref.isATest(ABTest.FTUE_2014);

        if (mIsResumed) {
            switch (step) {
                case INTEREST:
                    // Show interests selection
                    InterestsFragment fragment = InterestsFragment.newInstance(true);
                    fragment.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showFtueStep(FtueStep.MORE_FRIENDS);
                        }
                    });

                    TrackingHelper.trackViewedPane("Category Pane", null, "FTUE");

                    replaceFragment(R.id.main_base_content, fragment, false);

                    // Prefetch suggest friends
                    FriendsHandler.getInstance().retrieveSuggestedFriends(null);
                    break;
                case MORE_FRIENDS:
                    if(newFTUE && pref.isATest(ABTest.FTUE_MORE_FRIENDS)) {
                        // Show more friends suggestions
                        FTUEFragment dialog = FTUEFragment.newInstance(R.string.ftue_more_friends_title,
                                R.string.ftue_more_friends_message,
                                R.drawable.ftue_addfriends_phone);
                        dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showFtueStep(FtueStep.INVITE);
                            }
                        });

                        TrackingHelper.trackViewedPane("FTUE More Friends", null);
                        replaceFragment(R.id.main_base_content, dialog, false);
                    }
                    else {
                        // Skipped steps recurse at once. For example, with newFTUE false,
                        // MORE_FRIENDS shows the invite fragment immediately, and after that is
                        // dismissed, EXPLORE_EVENTS and INCLUDE_FRIENDS both fall through to DONE
                        // and EventActivity.
                        showFtueStep(FtueStep.INVITE);
                    }
                    break;
                case INVITE:
                    // Show invite friends
                    InviteFriendsFragment invitesFragment = InviteFriendsFragment.newInstance("FTUE");
                    invitesFragment.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            showFtueStep(FtueStep.EXPLORE_EVENTS);
                        }
                    });

                    replaceFragment(R.id.main_base_content, invitesFragment, false);
                    break;
                case EXPLORE_EVENTS:
                    if(newFTUE && pref.isATest(ABTest.FTUE_EXPLORE_EVENTS)) {
                        // Explain what to do with events
                        FTUEFragment interestedFragment = FTUEFragment.newInstance(R.string.ftue_explore_events_title,
                                R.string.ftue_explore_events_message,
                                R.drawable.ftue_interested_phone);
                        interestedFragment.addOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showFtueStep(FtueStep.INCLUDE_FRIENDS);
                            }
                        });

                        TrackingHelper.trackViewedPane("FTUE Explore Events", null);
                        replaceFragment(R.id.main_base_content, interestedFragment, false);
                    }
                    else {
                        showFtueStep(FtueStep.INCLUDE_FRIENDS);
                    }
                    break;
                case INCLUDE_FRIENDS:
                    if(newFTUE && pref.isATest(ABTest.FTUE_INCLUDE_FRIENDS)) {
                        // Explain including friends
                        FTUEFragment includeFragment = FTUEFragment.newInstance(R.string.ftue_include_friends_title,
                                R.string.ftue_include_friends_message,
                                R.drawable.ftue_include_friends_phone);
                        includeFragment.addOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showFtueStep(FtueStep.DONE);
                            }
                        });

                        TrackingHelper.trackViewedPane("FTUE Include Friends", null);
                        replaceFragment(R.id.main_base_content, includeFragment, false);
                    }
                    else {
                        showFtueStep(FtueStep.DONE);
                    }
                    break;
                case DONE:
                    showActivity(EventActivity.class);
                    break;
                case LOGIN_GPLUS:
                    // An existing sign-in fragment is reused by tag rather than creating a second
                    // one, which keeps the instance that onActivityResult forwards RC_SIGN_IN to.
                    LoginWithGoogleFragment googleFragment = (LoginWithGoogleFragment) getSupportFragmentManager().findFragmentByTag(LoginWithGoogleFragment.TAG);
                    if(googleFragment != null) {
                        showUniqueFragment(R.id.main_base_content, googleFragment, true, false, LoginWithGoogleFragment.TAG);
                    }
                    else {
                        showUniqueFragment(R.id.main_base_content, LoginWithGoogleFragment.newInstance(), true, false, LoginWithGoogleFragment.TAG);
                    }
                    break;
                // LOGIN is the only constant that reaches this branch, since every other step has
                // its own case.
                default:
                    // Show login buttons
                    LoginFragment loginFragment = LoginFragment.newInstance();
                    // Skipping the Facebook login moves to the Google sign-in step. Within this
                    // activity, the chain moves past login only through the HT_LOGIN broadcast in
                    // handleBroadcastMessage.
                    loginFragment.addOnSkipFacebookLogin(new LoginFragment.OnSkipFacebookLoginListener() {
                        @Override
                        public void onSkipFacebookLogin() {
                            showFtueStep(FtueStep.LOGIN_GPLUS);
                        }
                    });

                    replaceFragment(R.id.main_base_content, loginFragment, false);
                    break;
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * platform's resolution dialog, and an unsupported device finishes the activity; both cases
     * return false and clear mPlayServicesOk.
     */
    private boolean checkPlayServices() {
        boolean flag = true;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            flag = false;
            mPlayServicesOk = false;
        }
        return flag;
    }
}
