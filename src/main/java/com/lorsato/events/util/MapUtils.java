package com.lorsato.events.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Builds map markers. It has only static methods.
 */
public final class MapUtils {

	private MapUtils() {
		/* not instantiable */
	}

	/**
	 * Creates a MarkerOption matching the User's location
	 * 
	 * @param location
	 *            User's location
	 * @return MarkerOption
	 */
	public static MarkerOptions createMarker(final Location location) {
		final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		return createMarker(latLng);
	}

	/**
	 * Creates a non-draggable MarkerOption at the given position
	 * 
	 * @param latLng
	 *            marker position
	 * @return MarkerOption
	 */
	public static MarkerOptions createMarker(final LatLng latLng) {

		final MarkerOptions markerOptions = new MarkerOptions();
		// Markers from here can never be dragged by the user.
		markerOptions.draggable(false);
		markerOptions.position(latLng);

		return markerOptions;
	}

}
