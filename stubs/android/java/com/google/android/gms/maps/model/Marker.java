// Stand-in for Google Play services maps: com.google.android.gms.maps.model.Marker (a marker placed on a map).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    final MarkerOptions options;

    /** markers is the list of the map that holds this marker. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.options = options;
    }

    public void remove() {
        markers.remove(this);
    }
}
