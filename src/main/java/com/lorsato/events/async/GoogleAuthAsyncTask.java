/*
 * Fetches a Google OAuth token off the main thread and reports it through an
 * AuthorizationCallback. The scope string joins a client id read from resources with the Plus
 * login scope. doInBackground stores the token in a field and returns any exception, and
 * onPostExecute hands both to the callback. The callback therefore sees either a token with a null
 * exception, or the caught exception with a null token.
 */
package com.lorsato.events.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.lorsato.events.R;
import com.lorsato.events.interfaces.AuthorizationCallback;

public class GoogleAuthAsyncTask extends AsyncTask<Void, Void, Exception> {
	private static final String TAG = GoogleAuthAsyncTask.class.getSimpleName();
	private Context context;
	private GoogleApiClient mGoogleApiClient;
	private AuthorizationCallback callback;
	private String token;

	public GoogleAuthAsyncTask(Context context, GoogleApiClient mGoogleApiClient, AuthorizationCallback callback) {
		this.context = context;
		this.mGoogleApiClient = mGoogleApiClient;
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		Bundle appActivities = new Bundle();
		appActivities.putString("request_visible_actions", "http://schemas.google.com/" + "AddActivity");
		String scopes = "oauth2:server:client_id:"
				+ context.getResources().getString(R.string.google_oauth_client_id)
				+ ":api_scope:https://www.googleapis.com/auth/plus.login";
		try {
			// This is a blocking call; the callback runs on the main thread in onPostExecute.
			token = GoogleAuthUtil.getToken(context, Plus.AccountApi.getAccountName(mGoogleApiClient),
					scopes, appActivities);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Fail. Triggering callback function with Exception: " + e.toString());
			// Returning the exception instead of throwing it lets onPostExecute report the failure
			// through the same callback.
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception e) {
		callback.done(token, e);
	}
}
