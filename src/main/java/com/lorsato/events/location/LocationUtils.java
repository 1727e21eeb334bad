package com.lorsato.events.location;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Conversions between the location types used by the app.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * Returns null for a null location.
     */
    public static LatLng locToLatLng(Location location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * "lat,lng", or null for a null point.
     */
    public static String latLngToCSVString(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        return latLng.latitude + "," + latLng.longitude;
    }
}
