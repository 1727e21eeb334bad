package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.AuthorizationCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.model.User;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.GoogleUtils;
import com.lorsato.events.util.Utils;

import java.io.IOException;

/**
 * Fragment to allow user login using their Google Plus account.
 * 
 */
public class LoginWithGoogleFragment extends Fragment
		implements
			View.OnClickListener,
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

	public static LoginWithGoogleFragment newInstance() {
		return new LoginWithGoogleFragment();
	}

	// A magic number we will use to know that our sign-in error
	// resolution activity has completed
	public static final int RC_SIGN_IN = 0;

	/**
	 * Request code for the consent screen started from a UserRecoverableAuthException. It must
	 * differ from RC_SIGN_IN so onActivityResult can tell the two flows apart.
	 */
	public static final int RC_REQUEST_PERMISSION = 1;

	// Tag
	public static final String TAG = LoginWithGoogleFragment.class
			.getSimpleName();

	// Dialog id shown when no sign-in resolution is available
	private static final int DIALOG_PLAY_SERVICES_ERROR = 0;

	// Saved instance state keys
	private static final String SAVED_PROGRESS = "sign_in_progress";

	// The possible states for the signin button
	private static final int STATE_DEFAULT = 0;
	/**
	 * STATE_SIGN_IN: the user has clicked, so each connection failure is resolved as it arrives.
	 * STATE_IN_PROGRESS: a resolution intent is out, so new failures must not replace
	 * mSignInIntent. STATE_SUCCESS: onConnected has run and found the person.
	 */
	private static final int STATE_SIGN_IN = 1;
	private static final int STATE_IN_PROGRESS = 2;
	private static final int STATE_SUCCESS = 3;

	// The activity
	private Activity activity;

	private SignInButton googleSignInButton;
	// The current signin state
	private int mSignInProgress;

	private User mGoogleUser;

	/**
	 * Latest resolution reported by onConnectionFailed. While it is null, a sign-in click shows
	 * the Play services error dialog instead.
	 */
	private PendingIntent mSignInIntent;

	private View spinner;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get saved state
		if (savedInstanceState != null) {
			// Restoring the state lets a recreated fragment keep showing the spinner mid sign-in
			// instead of offering the button again.
			mSignInProgress = savedInstanceState.getInt(
					SAVED_PROGRESS,
					STATE_DEFAULT);
		}

		// Create the Google Api Client with access to the Google+ API
		Log.i(TAG, "[onCreate] Instanciating Google API client...");
		// The client is stored in a static field, so each new instance replaces the one other code
		// sees, with callbacks pointing at this fragment.
		GoogleUtils.mGoogleApiClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.login, container, false);

		TrackingHelper.trackViewedPane("Google Login Pane", null);
		
		spinner = view.findViewById(R.id.login_spinner);
		// hide Facebook button
		view.findViewById(R.id.login_button).setVisibility(View.GONE);

		// Find the Google+ sign in button.
		googleSignInButton = (SignInButton) view
				.findViewById(R.id.google_login_button);
		googleSignInButton.setVisibility(View.VISIBLE);

		// Set the texts of the login elements
		GoogleUtils.setButtonText(googleSignInButton, getResources()
				.getString(R.string.google_login_button));
		
		((TextView) view.findViewById(R.id.title))
				.setText(R.string.personalize_lorsato_better_events);
		((TextView) view.findViewById(R.id.login_privacy))
				.setText(R.string.lorsato_never_reveals_google);
		
		((TextView) view.findViewById(R.id.footer_link))
			.setText(R.string.skip_login);
		
		googleSignInButton.setOnClickListener(this);
		view.findViewById(R.id.footer_link).setOnClickListener(this);

		if (mSignInProgress != STATE_DEFAULT) {
			// We're currently in the process of trying to sign in. Reset
			// the UI.
			googleSignInButton.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onClick(View view) {
		// We only process button clicks when GoogleApiClient is not
		// transitioning between connected and not connected.
		if (!GoogleUtils.mGoogleApiClient.isConnecting()) {
			switch (view.getId()) {
				case R.id.google_login_button:
					signInButtonClicked();
					break;
				case R.id.footer_link:
					LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.SKIPPED_SOCIAL_LOGIN);
					break;
				default:
					break;
			}
		}
	}

	private void signInButtonClicked() {
		TrackingHelper.trackPaneAction("Google Login Pane", "Connect with Google", null, null);
		googleSignInButton.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);

		Log.i(TAG, "[onClick] Resolving signin error...");
		resolveSignInError();
	}

	/* Starts an appropriate intent or dialog for user interaction to resolve
	 * the current error preventing the user from being signed in. This could be
	 * a dialog allowing the user to select an account, an activity allowing the
	 * user to consent to the permissions being requested by your app, a setting
	 * to enable device networking, etc. */
	private void resolveSignInError() {

		if (mSignInIntent != null) {
			// We have an intent which will allow our user to sign in or
			// resolve an error. For example if the user needs to
			// select an account to sign in with, or if they need to consent
			// to the permissions your app is requesting.

			try {
				// Set before sending, so an onConnectionFailed that arrives while the resolution
				// screen is up neither overwrites mSignInIntent nor starts a second resolution.
				// The intent is started through the activity, so the host must pass the RC_SIGN_IN
				// result on to this fragment.
				mSignInProgress = STATE_IN_PROGRESS;
				// Send the pending intent that we stored on the most recent
				// OnConnectionFailed callback. This will allow the user to
				// resolve the error currently preventing our connection to
				// Google Play services.
				activity
						.startIntentSenderForResult(mSignInIntent.getIntentSender(),
								RC_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.i(
						TAG,
						"[resolveSignInError] Sign in intent could not be sent: "
								+ e.getLocalizedMessage());
				// The intent was canceled before it was sent. Attempt to
				// connect
				// to get an updated ConnectionResult.
				mSignInProgress = STATE_SIGN_IN;
				// Going back to STATE_SIGN_IN makes the next onConnectionFailed start a resolution
				// automatically.
				GoogleUtils.mGoogleApiClient.connect();
			}
		} else {
			Log.i(TAG, "[resolveSignInError] mSignInIntent is null!");
			activity.showDialog(DIALOG_PLAY_SERVICES_ERROR);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// We've resolved any connection errors. mGoogleApiClient can be used to
		// access Google APIs on behalf of the user.
		Log.i(TAG, "[onConnected] Yay! Google API Client is connected.");

		// Gets the current person object
		Person currentUser = Plus.PeopleApi
				.getCurrentPerson(GoogleUtils.mGoogleApiClient);

		// getCurrentPerson may return null. Then no user is built and no code is requested, and
		// the pane goes back to its button instead of reaching STATE_SUCCESS.
		if (currentUser != null) {
			Log.i(TAG, "[onConnected] User is signed in as: ID=["
					+ currentUser.getId()
					+ "], username=[" + currentUser.getNickname()
					+ "], firstname=[" + currentUser.getName().getGivenName()
					+ "], lastname=[" + currentUser.getName().getFamilyName()
					+ "], birthday=[" + currentUser.getBirthday() + "]");
			mGoogleUser = new User(currentUser.getId(),
					currentUser.getNickname(),
					currentUser.getName().getGivenName(), currentUser.getName()
							.getFamilyName(),
					currentUser.getBirthday(), null
			);

			Log.i(TAG, "[onConnected] Getting authorization code...");
			getGoogleAuthorizationCode();
		} else {
			authenticationFailed(null);
			return;
		}
		// With STATE_SUCCESS, a late RC_SIGN_IN result is ignored.
		mSignInProgress = STATE_SUCCESS;
	}

	/**
	 * Retrieves a Google Auth code then links the user and her Google
	 * account to LorsaTo.
	 */
	public void getGoogleAuthorizationCode() {

		GoogleUtils.getGoogleAuthorizationCode(activity, GoogleUtils.mGoogleApiClient, new AuthorizationCallback() {

			@Override
			public void done(String resultCode, Exception e) {
				if (e != null) {
					if (e instanceof UserRecoverableAuthException) {
						/* There was a user recoverable exception. Start the
						 * activity required to resolve the issue passed in as
						 * a parameter. */
						Log.e(TAG,
								"[getGoogleAuthorizationCode] Recoverable exception thrown. Starting activity to request offline access to user...");
						// Started from the fragment, so the result comes back here as
						// RC_REQUEST_PERMISSION, and a granted result requests the code again.
						startActivityForResult(((UserRecoverableAuthException) e)
								.getIntent(), RC_REQUEST_PERMISSION);
					} else if (e instanceof IOException) {
						Log.e(
								TAG,
								"[getGoogleAuthorizationCode] A network error occured when retrieving authorization code from Google: "
										+ e.getMessage());
						authenticationFailed(e);
					} else {
						Log.e(
								TAG,
								"[getGoogleAuthorizationCode] An error occured when retrieving authorization code from Google: "
										+ e.getMessage());
						authenticationFailed(e);
					}
				} else {
					Log.i(TAG, "[getGoogleAuthorizationCode] Linking Google account...");
					// mGoogleUser comes from onConnected. A successful link changes nothing in
					// this pane; only a failure resets it.
					GoogleUtils.link(mGoogleUser, resultCode, new DoneCallback() {
						@Override
						public void done(Exception e) {
							if (e != null) {
								Log.i(TAG, "[getGoogleAuthorizationCode] Authentication failed.");
								authenticationFailed(e);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * This methods restores the "log-in-with-Google" page to initial state when
	 * the log-in process went wrong.
	 */
	private void authenticationFailed(Exception e) {
		// Log the exception thrown to Crashlytics
		if (e != null) {
			// Only called with an exception does this show a toast. A cancelled permission request
			// passes null and resets silently.
			Crashlytics.logException(e);
			Utils.showToast(activity, "An error occurred while authenticating...");
		}
		// Restore the initial page
		GoogleUtils.disconnectAccount();
		spinner.setVisibility(View.GONE);
		googleSignInButton.setVisibility(View.VISIBLE);
		// Set the signin flag to default 
		mSignInProgress = STATE_DEFAULT;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "[onConnectionSuspended] Connection suspended.");
		// Reconnects immediately, whatever the suspension cause.
		GoogleUtils.mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		Log.i(TAG, "[onConnectionFailed] ConnectionResult.getErrorCode() = "
				+ result.getErrorCode());

		// While a resolution is in progress the stored intent is left alone. Otherwise it is
		// refreshed, and it is acted on right away only if the user has already clicked.
		if (mSignInProgress != STATE_IN_PROGRESS) {
			// We do not have an intent in progress so we should store the latest
			// error resolution intent for use when the sign in button is
			// clicked.
			mSignInIntent = result.getResolution();

			if (mSignInProgress == STATE_SIGN_IN) {
				// STATE_SIGN_IN indicates the user already clicked the sign in
				// button
				// so we should continue processing errors until the user is
				// signed in
				// or they click cancel.
				resolveSignInError();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "[onActivityResult] Request code is: " + requestCode
				+ ". Result code OK? " + (resultCode == Activity.RESULT_OK));

		switch (requestCode) {
			case RC_SIGN_IN:
				Log.i(TAG, "[onActivityResult] Coming back from SIGNIN request...");
				// After onConnected has set STATE_SUCCESS, this result is ignored.
				if (mSignInProgress != STATE_SUCCESS) {
					if (resultCode == Activity.RESULT_OK) {
						// The error resolution succeeded, keep resolving
						// errors until the user is signed in.
						Log.i(TAG,
								"[onActivityResult] SIGNIN request granted. Continue resolving errors...");
						mSignInProgress = STATE_SIGN_IN;
					} else {
						// If the error resolution was not successful or the
						// user canceled,
						// we should stop processing errors.
						Log.i(TAG, "[onActivityResult] SIGNIN request canceled. Disconnecting...");
						// A cancel stops automatic resolution and offers the button again. The
						// reconnect below then only refreshes mSignInIntent for the next click.
						mSignInProgress = STATE_DEFAULT;
						spinner.setVisibility(View.GONE);
						googleSignInButton.setVisibility(View.VISIBLE);

						if (GoogleUtils.mGoogleApiClient.isConnected()) {
							GoogleUtils.mGoogleApiClient.disconnect();
						}
					}

					// Re-attempt connection unless one is already under way.
					if (!GoogleUtils.mGoogleApiClient.isConnecting()) {
						GoogleUtils.mGoogleApiClient.connect();
					}
				}
				break;
			case RC_REQUEST_PERMISSION:
				Log.i(TAG, "[onActivityResult] Coming back from PERMISSION request...");
				// Request the offline use of the google account again
				if (resultCode == Activity.RESULT_OK) {
					Log.i(TAG,
							"[onConnected] PERMISSION request granted. Getting authorization code...");
					getGoogleAuthorizationCode();
				} else {
					// If action is cancelled, close off all connections.
					Log.i(TAG, "[onActivityResult] PERMISSION request canceled. Disconnecting...");
					authenticationFailed(null);
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "[onResume] Connecting Google API client...");
		// Connects on every resume, so a failure stores its resolution before the user taps the
		// button.
		GoogleUtils.mGoogleApiClient.connect();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated fragment resumes the same sign-in state.
		outState.putInt(SAVED_PROGRESS, mSignInProgress);
	}

}
