// Stand-in for Google Play services maps: com.google.android.gms.maps.model.BitmapDescriptor (a marker image, here a hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
