/*
 * Opens a Flurry analytics session when an activity starts and ends it when the activity stops,
 * with Flurry's own logging turned on at INFO level.
 */
package com.lorsato.events.view.activity.hooks;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lorsato.events.adapter.LifeCycleHookAdapter;

public class FlurryHook extends LifeCycleHookAdapter {
    private static final String TAG = FlurryHook.class.getSimpleName();

    private static final String API_KEY = "YOUR_FLURRY_API_KEY";

    @Override
    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");

        // Each session started here is paired with onEndSession in onStop for the same activity.
        FlurryAgent.onStartSession(activity, API_KEY);

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.INFO);
    }

    @Override
    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");

        FlurryAgent.onEndSession(activity);
    }
}
