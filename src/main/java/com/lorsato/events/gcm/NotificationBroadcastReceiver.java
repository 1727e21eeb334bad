/*
 * Receives the broadcast sent when a posted notification is tapped. It logs the intent and each
 * extra at debug level, then hands the intent to the dispatcher, which changes its target class
 * and flags and starts an activity.
 */
package com.lorsato.events.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();
    private NotificationIntentDispatcher dispatcher = new NotificationIntentDispatcher();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        logIntent(intent);
        dispatcher.dispatchIntent(context, intent);
    }
    
    /**
     * Logs the intent, the whole extras bundle, its key set and then one "[key]=[value]" line per
     * key; with no extras, only the intent is logged.
     */
    public void logIntent(Intent intent) {
        Log.d(TAG, "Received broadcast for intent: " + intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d(TAG, extras.toString());
            Set<String> keys = extras.keySet();
            Log.d(TAG, keys.toString());
            for (String key : keys) {
                Log.d(TAG, "[" + key + "]=[" + extras.get(key) + "]");
            }
        }
    }
}
