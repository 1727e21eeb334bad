// Stand-in for Crashlytics: com.crashlytics.android.Crashlytics. Nothing is reported anywhere; logs go to logcat.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Empty here; the real start sets up crash reporting.
     */
    public static void start(Context context) {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }
}
