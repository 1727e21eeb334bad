package com.lorsato.events.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.async.GoogleAuthAsyncTask;
import com.lorsato.events.interfaces.AuthorizationCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.User;
import com.lorsato.events.parsers.HTLoginParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in helpers: fetch an auth code, link it to the LorsaTo account, and disconnect.
 */
public class GoogleUtils {
    private static final String TAG = GoogleUtils.class.getSimpleName();

    /**
     * Read by disconnectAccount. The parameter of getGoogleAuthorizationCode has the same name and
     * hides this field.
     */
    public static GoogleApiClient mGoogleApiClient;

    /**
     * Authenticate and get Google authorization code
     *
     * @param context the context
     * @param mGoogleApiClient the Google API client
     * @param authorizationCallback callback to return error or Google authorization code
     */
    public static void getGoogleAuthorizationCode(Context context, GoogleApiClient mGoogleApiClient,
                                                  AuthorizationCallback authorizationCallback) {
        // Runs as an AsyncTask and reports back only through authorizationCallback.
        GoogleAuthAsyncTask asyncTask = new GoogleAuthAsyncTask(context, mGoogleApiClient, authorizationCallback);
        asyncTask.execute();
    }

    /**
     * Send Google auth code to HT server and complete linking Google account to HT account
     *
     * @param user the LorsaTo user
     * @param authorizationCode Google authorization code
     * @param callback callback to return error or succeed
     */
    public static void link(final User user, final String authorizationCode, final DoneCallback callback) {
        // With no user the server is called with a null user id.
        String userId = null;
        if (user != null) {
            userId = user.userId;
        }

        // send Google auth code to HT server
        LorsaTo.theApp.getApi().authenticateUserForGoogle(authorizationCode, userId, Utils.getDeviceInfo(),
                new APIResponse<JSONObject>() {
                    @Override
                    public void onSuccess(final JSONObject responseObject) {
                        Exception ex = null;
                        try {
                            // The auth code is stored and authentication finished only after the
                            // response parses.
                            final User linkedUser = new HTLoginParser(user).parse(responseObject, true);
                            HTLoginManager.getInstance().setGoogleAuthCode(authorizationCode);
                            HTLoginManager.getInstance().finishAuthentication(linkedUser);
                        } catch (JSONException error) {
                            ex = error;
                            Log.e(TAG, "Error while parsing HT authentication response", error);
                        }

                        // The callback runs exactly once on this path: null on success, otherwise
                        // the parse error.
                        callback.done(ex);
                    }

                    @Override
                    public void onError(final Exception error) {
                        Log.e(TAG, "Error while authenticating with HT server", error);
                        callback.done(error);
                    }
                });
    }

    /**
     * Change text on Google sign in button
     *
     * @param signInButton the Google sign in button
     * @param buttonText text to set
     */
    public static void setButtonText(SignInButton signInButton, String buttonText) {
        // Only the first TextView child is changed. If the button has none, nothing is set.
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                break;
            }
        }
    }

    /**
     * Disconnect the currently signed in Google account from LorsaTo
     */
    public static synchronized void disconnectAccount() {
        // Nothing happens unless the shared client exists and is connected. The default account is
        // cleared before access is revoked.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                // Revoke access and disconnect the account
                Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                            }
                        });
            } catch (Exception ex) {
                // Any exception is logged and reported, not rethrown, so a failed disconnect
                // leaves the caller running.
                Log.e(TAG, "Error when disconnecting Google account: " + ex.getMessage(), ex);

                // log to Crashlytics without crashing the app
                Crashlytics.logException(ex);
            }
        }
    }
}
