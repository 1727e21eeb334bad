package com.lorsato.events.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.BroadcastMessage;

/**
 * Keeps the location that event searches use: the device's own fix, or a point the user picked
 * on the map, which wins for a while. A change is announced with HT_LOCATION_UPDATE.
 */
public final class LocationHandler {
    private static final String TAG = LocationHandler.class.getSimpleName();

    /** Written by EventMapFragment when the user picks a point on the map. */
    private static final String MAP_MANUAL_SET = "map_manual_set";
    private static final String LAST_MANUAL_SET = "last_manual_set";
    /** A point picked on the map is used instead of the device's fix for eight hours. */
    private static final long MANUAL_SET_VALID_MS = 28800000L;

    /** The location searches use; saved in Preferences. */
    private static volatile Location currentLocation;
    /** The newest fix the device gave. */
    private static volatile Location lastKnownLocation;

    private static final LocationListener freshFixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Context context = LorsaTo.theApp.getApplicationContext();
            lastKnownLocation = location;
            if (!isManualSet(context) && (currentLocation == null || EventHandler.getInstance().isNewLocation(location))) {
                setCurrent(context, location);
                LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_LOCATION_UPDATE);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationHandler() {
    }

    /**
     * Called at app start: restores the saved location, takes the device's newest fix unless a
     * map point holds, and asks for a fresh fix. The callback, if given, gets null when a
     * location is known.
     */
    public static void preLocate(DoneCallback callback) {
        Context context = LorsaTo.theApp.getApplicationContext();
        currentLocation = Preferences.get(context).getCurrentLocation();
        Location fix = newestDeviceFix(context);
        if (fix != null) {
            lastKnownLocation = fix;
            if (!isManualSet(context)) {
                setCurrent(context, fix);
            }
        }
        requestFreshFix(context);
        if (callback != null) {
            callback.done(currentLocation == null ? new Exception("No location known yet") : null);
        }
    }

    /**
     * Takes the device's newest fix and asks for a fresh one, unless a map point holds. A new
     * location is broadcast; with forceUpdate the broadcast is sent in any case, so the list
     * reloads.
     */
    public static void updateLocation(FragmentActivity activity, boolean forceUpdate) {
        Context context = activity.getApplicationContext();
        boolean changed = false;
        if (!isManualSet(context)) {
            Location fix = newestDeviceFix(context);
            if (fix != null) {
                lastKnownLocation = fix;
                if (currentLocation == null || EventHandler.getInstance().isNewLocation(fix)) {
                    setCurrent(context, fix);
                    changed = true;
                }
            }
            requestFreshFix(context);
        }
        if (changed || forceUpdate) {
            LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_LOCATION_UPDATE);
        }
    }

    /**
     * The location searches use, or null when none is known.
     */
    public static Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * The device's newest fix, else the location searches use; null when none is known.
     */
    public static Location getLastKnownLocation() {
        return (lastKnownLocation != null) ? lastKnownLocation : currentLocation;
    }

    /**
     * Makes a point picked on the map the search location and broadcasts it. Safe to call from
     * any thread.
     */
    public static void setMapLocationAndNotify(Location location) {
        setCurrent(LorsaTo.theApp.getApplicationContext(), location);
        LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.HT_LOCATION_UPDATE);
    }

    private static void setCurrent(Context context, Location location) {
        currentLocation = location;
        Preferences.get(context).setCurrentLocation(location);
    }

    private static boolean isManualSet(Context context) {
        Preferences prefs = Preferences.get(context);
        return prefs.getBoolean(MAP_MANUAL_SET)
                && System.currentTimeMillis() - prefs.getLong(LAST_MANUAL_SET) < MANUAL_SET_VALID_MS;
    }

    private static Location newestDeviceFix(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm != null) {
            for (String provider : lm.getProviders(true)) {
                try {
                    Location fix = lm.getLastKnownLocation(provider);
                    if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                        best = fix;
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "No permission to read the location of " + provider);
                }
            }
        }
        return best;
    }

    private static void requestFreshFix(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = lm.getBestProvider(criteria, true);
        if (provider != null) {
            try {
                // The same listener replaces its earlier request, so requests do not pile up.
                lm.requestSingleUpdate(provider, freshFixListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.w(TAG, "No permission to request the location from " + provider);
            }
        }
    }
}
