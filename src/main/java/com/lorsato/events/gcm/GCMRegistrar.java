package com.lorsato.events.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.api.impl.RequestHelper;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.BroadcastMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class that handles the gcm device and HT device registration.
 * 
 * Use this class as follows: call instance().getRegid() to get the
 * device registration id generated from the GCM service. Note: This will be
 * blank or old the very first time because the registration happens in the
 * background and will be up to date next time.
 * 
 * instance().registerDeviceWithHT to register it with the HT Events API.
 * 
 */
public final class GCMRegistrar {

	static final String TAG = GCMRegistrar.class.getSimpleName();

	private static final String STAGING_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), the ceiling for the retry backoff in
	 * reScheduleTask.
	 */
	private static final long MAX_DELAY = 1000L * 60 * 60;

	private static final GCMRegistrar instance = new GCMRegistrar();
	/**
	 * Null until registerDevice runs. After that it is either the stored id or an empty string
	 * until the background registration assigns a new one.
	 */
	protected static String regid = null;

	/**
	 * Doubles on each failed backend call and goes back to 10 after a success. It is shared by
	 * every task posted through this registrar.
	 */
	private long delay = 10L; // start with REST calls every 10 ms
	private Handler handler = new Handler();

	private GCMRegistrar() { /* Don't allow instances here */
	}

	public static final GCMRegistrar instance() {
		return instance;
	}

	/**
	 * The version code is saved with the id so getRegistrationId can throw the id away after an
	 * app update.
	 */
	static void storeRegistrationId(Context context, String regid) {
		final Preferences prefs = Preferences.get(context);
		int appVersion = RequestHelper.getVersionCode();
		Log.i(TAG, "Saving regId on app version " + appVersion);
		prefs.setGCMRegistrationId(regid);
		prefs.setGCMRegisteredVersion(appVersion);
	}

	public String getRegid() {
		return regid;
	}

	/**
	 * A stored id is reused when it is still valid. Only an empty result starts a new GCM
	 * registration off the main thread.
	 */
	public void registerDevice() {
		regid = getRegistrationId(LorsaTo.theApp.getApplicationContext());
		if (regid.isEmpty()) {
			registerInBackground();
		}
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final Preferences prefs = Preferences.get(context);
		String registrationId = prefs.getGCMRegistrationId();
		if (registrationId == null) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getGCMRegisteredVersion();
		int currentVersion = RequestHelper.getVersionCode();
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * gcm.register blocks on the network, so it runs in an AsyncTask. On IOException, regid keeps
	 * its previous value and nothing is stored or broadcast.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(LorsaTo.theApp
									.getApplicationContext());
					regid = gcm.register(SENDER_ID);
					Log.i(TAG, "Device registered, registration ID=" + regid);

					// Persist the regID - no need to register again.
					storeRegistrationId(
							LorsaTo.theApp.getApplicationContext(), regid);

					// Local broadcast so in-app listeners can react once a fresh id exists.
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
							.getInstance(LorsaTo.theApp
									.getApplicationContext());
					localBroadcastManager.sendBroadcast(new Intent(
							BroadcastMessage.GCM_REGISTRATION.toString()));

				} catch (IOException ex) {
					Log.e(TAG, "Error in gcm device registration", ex);
				}
				return null;
			}
		}.execute();
	}

	public void registerDeviceWithHT() {
		registerDeviceWithHT(0);
	}

	/**
	 * The task checks login and a non-empty regid at run time. If either check fails it only logs
	 * and is not posted again. It passes itself along, so retries and removeCallbacks act on the
	 * same Runnable.
	 */
	public void registerDeviceWithHT(long millis) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (HTLoginManager.getInstance().isLoggedIn()
						&& !TextUtils.isEmpty(GCMRegistrar.instance().getRegid())) {
					Log.d(TAG, "Time to register device");
					sendRegistrationIdToBackend(this);
				} else {
					Log.d(TAG, "Not yet time to register device");
				}
			}
		}, millis);
	}

	/**
	 * Sends the registration ID to the server over REST via the HT API
	 * object.
	 */
	private void sendRegistrationIdToBackend(final Runnable task) {
		Map<String, String> regData = new HashMap<String, String>();
		regData.put("deviceId", regid);
		regData.put("deviceInfo",
				"Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
						+ "; " + Build.MANUFACTURER + "/" + Build.MODEL + ";");
		LorsaTo.theApp.getApi().registerDevice(regData,
				new APIResponse<String>() {
					@Override
					public void onSuccess(String data) {
						Log.i(TAG, "Device registered successfully");
						delay = 10L; // reset the delay as there were no
										// connection issues
						handler.removeCallbacks(task);
					}

					@Override
					public void onError(Exception ex) {
						Log.e(TAG, "Device not registered successfully", ex);
						reScheduleTask(task);
					}
				});
	}

	/**
	 * Worked example: 10, 20, 40, 80 ms and so on, capped at 3,600,000. The log prints the
	 * uncapped value.
	 */
	private void reScheduleTask(Runnable task) {
		long newDelay = delay * 2;
		Log.e(TAG, getClass().getSimpleName() + " failed, retrying after "
				+ newDelay);
		delay = Math.min(MAX_DELAY, newDelay);
		handler.postDelayed(task, delay);
	}

}
