// Stand-in for Flurry analytics: com.flurry.android.FlurryAgent. Nothing is sent; while logging is on, events are
// written to logcat at the set log level.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static boolean logEvents;
    private static int logLevel = Log.INFO;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        if (logEnabled && logEvents) {
            Log.println(logLevel, TAG, "event " + eventId + (timed ? " (timed)" : ""));
        }
    }
}
