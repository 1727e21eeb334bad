/*
 * Delivers a map coordinate together with an address string.
 */
package com.lorsato.events.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface LocationCallback {
	public void done(LatLng location, String address);
}
