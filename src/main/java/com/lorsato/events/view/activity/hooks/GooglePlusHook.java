/*
 * Ties the shared static Google API client in GoogleUtils to an activity's lifecycle: it connects
 * on every resume, and on destroy it clears the default Plus account and disconnects.
 */
package com.lorsato.events.view.activity.hooks;

import android.app.Activity;

import com.google.android.gms.plus.Plus;
import com.lorsato.events.adapter.LifeCycleHookAdapter;
import com.lorsato.events.util.GoogleUtils;

public class GooglePlusHook extends LifeCycleHookAdapter {
    public GooglePlusHook() {
    }

    @Override
    public void onResume(Activity act) {
        // Connect to Google Play services
        GoogleUtils.mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy(Activity act) {
        // Skipped when the client is not connected, so nothing is cleared if the connection never
        // completed.
        if(GoogleUtils.mGoogleApiClient.isConnected()) {
            // Disconnect from Google+ account
            Plus.AccountApi.clearDefaultAccount(GoogleUtils.mGoogleApiClient);
            GoogleUtils.mGoogleApiClient.disconnect();
        }
    }
}
