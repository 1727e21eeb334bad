package com.lorsato.events.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.flurry.FlurryUtils;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.model.User;
import com.lorsato.events.parsers.HTLoginParser;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.GoogleUtils;
import com.lorsato.events.view.activity.MainFragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login state of the app, kept in Preferences so it survives a restart:
 * <ul>
 * <li>none: no HT session (fresh install, or after logoutUser);</li>
 * <li>anonymous: an HT session without a social login (anonymousLogin);</li>
 * <li>Facebook: an HT session linked with a Facebook token;</li>
 * <li>Google: an HT session linked with a Google auth code.</li>
 * </ul>
 * The session id comes from the "s" cookie of the /authenticate reply; every other request
 * sends it back.
 */
public class HTLoginManager {
	private static final String TAG = HTLoginManager.class.getSimpleName();

	private static HTLoginManager instance;

	/** Read on Volley's network threads. */
	private volatile String sessionId;
	private User user;
	private String facebookToken;
	private String googleAuthCode;
	/** Set while EventActivity handles a link, so the login gate lets it through. */
	private boolean pendingIntent = false;

	private HTLoginManager() {
		Preferences prefs = getPrefs();
		sessionId = prefs.getSessionId();
		facebookToken = prefs.getFacebookToken();
		googleAuthCode = prefs.getGoogleAuthCode();
		user = userFromString(prefs.getUser());
	}

	public static synchronized HTLoginManager getInstance() {
		if (instance == null) {
			instance = new HTLoginManager();
		}
		return instance;
	}

	private static Preferences getPrefs() {
		return Preferences.get(LorsaTo.theApp);
	}

	public String getHTSessionId() {
		return sessionId;
	}

	/**
	 * Called by HTJsonObjectRequest with the session id of an /authenticate reply; null clears it.
	 */
	public void setHTSessionId(String sessionId) {
		this.sessionId = sessionId;
		getPrefs().setSessionId(sessionId);
	}

	public User getUser() {
		return user;
	}

	public String getUserId() {
		return (user == null) ? null : user.userId;
	}

	/**
	 * True once an authentication has finished and an HT session exists, anonymous or not.
	 */
	public boolean isLoggedIn() {
		return user != null && sessionId != null && sessionId.length() > 0;
	}

	/**
	 * True when the HT session is linked with Facebook or Google.
	 */
	public boolean isReallyLoggedIn() {
		return isLoggedIn() && (isFacebookUser() || isGoogleUser());
	}

	public boolean isFacebookUser() {
		return facebookToken != null && facebookToken.length() > 0;
	}

	public boolean isGoogleUser() {
		return googleAuthCode != null && googleAuthCode.length() > 0;
	}

	public void setFacebookAccessToken(String token) {
		facebookToken = token;
	}

	public void setGoogleAuthCode(String code) {
		googleAuthCode = code;
	}

	/**
	 * Forgets the social tokens, before a new authentication or after a failed one.
	 */
	public void resetAuthParams() {
		facebookToken = null;
		googleAuthCode = null;
		Preferences prefs = getPrefs();
		prefs.setFacebookToken(null);
		prefs.setGoogleAuthCode(null);
	}

	/**
	 * Authenticates without a social token (POST /authenticate with no body). The callback gets
	 * null on success and the error otherwise.
	 */
	public void anonymousLogin(final DoneCallback callback) {
		resetAuthParams();
		LorsaTo.theApp.getApi().authenticateUser(null, null, null, new APIResponse<JSONObject>() {
			@Override
			public void onSuccess(JSONObject data) {
				Exception ex = null;
				try {
					finishAuthentication(new HTLoginParser(null).parse(data, false));
				} catch (JSONException e) {
					ex = e;
					Log.e(TAG, "Error while parsing HT authentication response", e);
				}
				callback.done(ex);
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "Error while authenticating anonymously with HT server", e);
				callback.done(e);
			}
		});
	}

	/**
	 * Keeps the authenticated user and the tokens set just before, tracks the login and
	 * broadcasts HT_LOGIN.
	 */
	public void finishAuthentication(User user) {
		this.user = user;

		Preferences prefs = getPrefs();
		prefs.setUsername(userToString(user));
		prefs.setFacebookToken(facebookToken);
		prefs.setGoogleAuthCode(googleAuthCode);
		if (user.statsId != null) {
			prefs.setStatsId(user.statsId);
		}
		prefs.setInitialLoginDone();

		TrackingHelper.trackLogin(user);
		FlurryUtils.logLoginEvent(user);

		LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_LOGIN);
	}

	/**
	 * Closes the Facebook session, disconnects Google, forgets the session, user and tokens, and
	 * returns to the login screen. A closed Facebook session calls this again; that call finds
	 * the caller already finishing and only clears again.
	 */
	public void logoutUser(Activity activity) {
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.getState() == SessionState.CREATED_TOKEN_LOADED)) {
			session.closeAndClearTokenInformation();
		}
		GoogleUtils.disconnectAccount();

		resetAuthParams();
		setHTSessionId(null);
		user = null;
		Preferences prefs = getPrefs();
		prefs.setUsername(null);
		prefs.setStatsId(null);

		if (!(activity instanceof MainFragmentActivity) && !activity.isFinishing()) {
			Intent i = new Intent(activity, MainFragmentActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(i);
			activity.finish();
		}
	}

	public void setPendingIntent(boolean pendingIntent) {
		this.pendingIntent = pendingIntent;
	}

	public boolean hasPendingIntent() {
		return pendingIntent;
	}

	/**
	 * User.toJSON leaves out the name, so it is added here.
	 */
	private static String userToString(User user) {
		JSONObject json = user.toJSON();
		try {
			json.put("name", user.name);
		} catch (JSONException e) {
			Log.e(TAG, "Could not store the user name", e);
		}
		return json.toString();
	}

	private static User userFromString(String stored) {
		if (stored == null || stored.length() == 0) {
			return null;
		}
		User restored = User.fromJSON(stored);
		if (restored != null) {
			try {
				restored.name = new JSONObject(stored).optString("name", null);
			} catch (JSONException e) {
				Log.e(TAG, "Could not read the stored user name", e);
			}
		}
		return restored;
	}
}
