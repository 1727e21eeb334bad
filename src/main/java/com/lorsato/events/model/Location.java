package com.lorsato.events.model;

/**
 * A geographic point. The coordinates are boxed so a missing value stays null.
 * Not to be confused with android.location.Location.
 */
public class Location {

    public Double latitude;
    public Double longitude;

    public Location() {
    }

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "Location [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
