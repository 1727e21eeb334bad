package com.lorsato.events.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

/**
 * The app's version name and code, read once from the package manager.
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();

    private String appVersionName = "Unknown";
    private int appVersionCode = 0;

    public DeviceInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                appVersionName = info.versionName;
            }
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Could not read the package info", e);
        }
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }
}
