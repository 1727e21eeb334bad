/*
 * Static helpers for HTTP headers: they add the session cookie and User-Agent to outgoing headers
 * and pull the session id out of a response's Set-Cookie header. Version details and the
 * User-Agent string are built once by init on first use and cached in static fields. Each getter
 * calls init first, and init needs LorsaTo.theApp to be set.
 */
package com.lorsato.events.api.impl;

import android.os.Build;
import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.API;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.DeviceInfo;

import java.util.Map;

public final class RequestHelper {
    private static final String TAG = RequestHelper.class.getSimpleName();
    private static DeviceInfo devInfo;
    private static String versionName;
    private static int versionCode;
    private static boolean inited = false;
    private static String userAgent;

    private RequestHelper() {

    }

    /**
     * With session id abc and an existing Cookie header lang=en, the result is s=abc; lang=en, so
     * the session pair comes first. If the id is null or empty, the headers are left unchanged.
     */
    public static final void addSessionIdCookie(final Map<String, String> headers) {
        String sessionId = HTLoginManager.getInstance().getHTSessionId();
        Log.d(TAG, "using sessionId");
        if (sessionId != null && sessionId.length() > 0) {
            StringBuilder cookie = new StringBuilder();
            cookie.append(API.SESSION_COOKIE).append("=").append(sessionId);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (API.COOKIE.equalsIgnoreCase(entry.getKey())) {
                    cookie.append("; ");
                    cookie.append(entry.getValue());
                }
            }
            headers.put(API.COOKIE, cookie.toString());
        } else {
            Log.w(AuthJsonObjectRequest.TAG, "No Session cookie found");
        }
    }

    /**
     * Returns the value of the first pair named exactly s in a Set-Cookie header, or null when
     * there is none. For example, "s=abc; Path=/" gives abc, and "s=; Max-Age=0" gives an empty
     * string. Pairs after "; " keep their leading space, so only an unspaced s pair matches.
     */
    public static String getSessionCookie(Map<String, String> headers) {
        Log.d(TAG, "Found headers: " + headers.keySet());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (API.SET_COOKIE.equalsIgnoreCase(entry.getKey())) {
                String cookie = entry.getValue();

                if (cookie.length() > 0) {
                    String[] cookiePairs = cookie.split(";");
                    for (String s : cookiePairs) {
                        // -1 keeps the empty value of "s=", as when the server clears the session.
                        String[] keyValue = s.split("=", -1);

                        if (API.SESSION_COOKIE.equals(keyValue[0])) {
                            String sessionId = keyValue[1];
                            Log.i(TAG, "Found sessionId");
                            return sessionId;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reuses the casing of an existing User-Agent key, so that entry is overwritten rather than a
     * second one added beside it.
     */
    public static void addUserAgent(Map<String, String> headers) {
        String key = API.USER_AGENT;

        for (Map.Entry<String, String> pair : headers.entrySet()) {
            if (API.USER_AGENT.equalsIgnoreCase(pair.getKey())) {
                key = pair.getKey();
                break;
            }
        }
        headers.put(key, RequestHelper.getUserAgent());
    }

    public static String getUserAgent() {
        init();
        return userAgent;
    }

    public static void init() {
        if (!inited) {
            devInfo = new DeviceInfo(LorsaTo.theApp.getApplicationContext());
            versionName = devInfo.getAppVersionName();
            versionCode = devInfo.getAppVersionCode();
            // Produces a string such as Example App v1.2/12; Android 13/33; Google/Pixel 7; built
            // from the app version and the Build fields.
            userAgent = "Example App v" + versionName + "/" + versionCode
                    + "; Android " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT
                    + "; " + Build.MANUFACTURER + "/" + Build.MODEL
                    + ";";
            inited = true;
        }
    }

    public static String getVersionName() {
        init();
        return versionName;
    }

    public static Integer getVersionCode() {
        init();
        return Integer.valueOf(versionCode);
    }
}
