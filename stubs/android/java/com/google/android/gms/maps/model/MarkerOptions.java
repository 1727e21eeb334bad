// Stand-in for Google Play services maps: com.google.android.gms.maps.model.MarkerOptions (what a new marker shows).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    boolean draggable;
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
