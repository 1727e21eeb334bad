package com.lorsato.events;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorsato.events.api.API;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.api.impl.APIImpl;
import com.lorsato.events.api.impl.RequestHelper;
import com.lorsato.events.db.NotificationsDbAdapter;
import com.lorsato.events.gcm.GCMRegistrar;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.SmsHelper;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Settings;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Process-wide application object. onCreate sets up API access, analytics, location, the SMS
 * callback and the login and GCM receivers before any activity starts.
 */
public class LorsaTo extends Application {

	private Context context;
	private API mApi;
	private Tracker gaTracker;
    private MixpanelAPI mixpanel;
    /**
     * Held in memory only, so these flags reset whenever the process restarts.
     */
    private boolean splashShown = false;
    private NotificationsDbAdapter notificationsdbAdapter;
    private Preferences prefs;
    private Settings serverSettings = new Settings();
    private boolean checkGPSShown = false;

    public boolean isSplashShown() {
        return splashShown;
    }

    public void setSplashShown(boolean splashShown) {
        this.splashShown = splashShown;
    }

    public boolean isCheckGPSShown() {
        return checkGPSShown;
    }

    public void setCheckGPSShown(boolean checkGPSShown) {
        this.checkGPSShown = checkGPSShown;
    }

    public static LorsaTo theApp;
	protected static final String TAG = LorsaTo.class.getSimpleName();
	
	@Override
	public void onCreate() {
		super.onCreate();
        // A throwaway WebView is used to read the platform's default user agent. It has to be
        // created here on the main thread.
        WebView webView = new WebView(this);
        Utils.setUserAgent(webView.getSettings().getUserAgentString());
        com.facebook.Settings.setPlatformCompatibilityEnabled(true);

		// Set first so code reached from the steps below can already use LorsaTo.theApp.
		theApp = this;		
		mApi = new APIImpl();
		
		//TODO: A better way to get application context would be really nice		
		context = getApplicationContext();

		RequestHelper.init();

		prefs = Preferences.get(getApplicationContext());
        // Must run after the context field is assigned, because the Mixpanel instance is built
        // from that field.
        initMixPanel();
        
        // Runs asynchronously, so the rest of onCreate does not wait for the server's answer.
        getSettingsFromServer();
        
		NetworkManager.init(this, NetworkManager.CacheType.MEMORY);
		LocationHandler.preLocate(null);

        SmsHelper.enableSmsCallback(getApplicationContext());
        notificationsdbAdapter = new NotificationsDbAdapter(getApplicationContext());
        
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());

        // Login and GCM registration both trigger device registration, so it runs again whenever
        // either one finishes. These receivers stay registered for the life of the process.
        lbm.registerReceiver(new BroadcastReceiver() {

            public void onReceive(Context ctx, Intent intent) {
                Log.d(TAG, "User logged in");
                registerDevice();                
            }
        }, new IntentFilter(BroadcastMessage.HT_LOGIN.toString()));

        lbm.registerReceiver(new BroadcastReceiver() {

            public void onReceive(Context ctx, Intent intent) {
                Log.d(TAG, "Device gcm registered");
                registerDevice();
            }
        }, new IntentFilter(BroadcastMessage.GCM_REGISTRATION.toString()));

        getOverflowMenu();
	}

    /**
     * Synchronized because both onCreate and the settings callback call it. Without a saved token,
     * mixpanel keeps its previous value, which is null on a first run.
     */
    protected synchronized void initMixPanel() {
        Preferences prefs = Preferences.get(getApplicationContext());

        String mixPanelToken = prefs.getMixPanelToken();

        if (mixPanelToken != null) {
            try {
                mixpanel = MixpanelAPI.getInstance(context, mixPanelToken);
                String statsId = prefs.getStatsId();
                if (statsId != null) {
                    TrackingHelper.registerMixPanelForUser(statsId, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting up mixpnel", e);
            }           
        } else {
            Log.d(TAG, "MixPanelToken not found yet");
        }
    }

    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Setting the framework's hidden permanent-menu-key flag to false makes the action bar
            // show the overflow menu even on devices with a hardware menu key. The field may not
            // exist, so any failure is only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public void getSettingsFromServer() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getApi().getSettings(new APIResponse<Settings>() {

					@Override
					public void onSuccess(Settings data) {
						Log.e(TAG, "Received settings from server, " + data);
						saveSettings(data);		
                        // Mix panel token might have changed. So re init it. 
                        initMixPanel();
                    }

					@Override
					public void onError(Exception ex) {
						Log.e(TAG, "Could not get settings from server", ex);
					}
					
				});
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

    protected void registerDevice() {
        GCMRegistrar.instance().registerDeviceWithHT();
    }

    public Preferences getPrefs()
	{
		return prefs;
	}

    protected void saveSettings(Settings data) {

        Preferences prefs = Preferences.get(getApplicationContext());

        prefs.setMixPanelToken(data.mixpanelToken);

        saveABTestSettings(data, prefs);
        // Stored after the AB test step, so getSettings returns the values actually in effect,
        // including local overrides.
        serverSettings = data;

        // The stored mode must be a decimal integer string. Zero or less skips the suggested
        // contacts prefetch.
        Integer suggestedCount = Integer.parseInt(prefs.getABTestMode(ABTest.SUGGESTED_COUNT));
        if (suggestedCount > 0) {
            ContactHandler.getInstance().getSuggestedContactsInBackground(suggestedCount, null);
        }
    }

    public void saveABTestSettings(Settings data, Preferences prefs) {
        if (prefs == null) {
            prefs = Preferences.get(getApplicationContext());
        }

        // With the override flag set, nothing is written to prefs or tracking. Only the values in
        // data are rewritten.
        if (!prefs.getBoolean("ABTestOverride")) {
            for (Map.Entry<ABTest, String> entry : data.ABTests.entrySet()) {
                if (entry.getKey().isRemote) {
                    prefs.setABTestMode(entry.getKey(), entry.getValue());
                    // Expose remote AB test values to tracking
                    TrackingHelper.globalArgs.put(entry.getKey().toString(), entry.getValue());
                }
            }
        } else {
            // Locally overridden modes replace the server values
            for (Map.Entry<ABTest, String> entry : data.ABTests.entrySet()) {
                data.ABTests.put(entry.getKey(), prefs.getABTestMode(entry.getKey()));
            }
        }
    }

    public Context getContext() {
		return context;
	}
	
	public API getApi() {
		return mApi;
	}
	
	public MixpanelAPI getMixPanelAPI() {
		return mixpanel;
	}

    public Settings getSettings() {
        return serverSettings;
    }

    public NotificationsDbAdapter getNotificationsDbAdapter() {
        return notificationsdbAdapter;
    }

    /**
     * Created lazily on first use. Synchronized so that concurrent callers share a single tracker.
     */
    synchronized public Tracker getGaTracker() {
        if (gaTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            gaTracker = analytics.newTracker(R.xml.analytics);
        }
        return gaTracker;
    }

    public void broadcastLocalMessage(BroadcastMessage message) {
        broadcastLocalMessage(message, null);
    }
    public void broadcastLocalMessage(BroadcastMessage message, Bundle extras){
        Intent intent = new Intent(message.toString());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Relies on theApp, so it only works after onCreate has run.
        LocalBroadcastManager.getInstance(theApp.getApplicationContext()).sendBroadcast(intent);
    }
}
