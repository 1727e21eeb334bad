/*
 * Base fragment for screens that show one fixed location on a MapView. A subclass calls
 * initializeMap with its inflated layout, which creates the MapView, turns off every gesture and
 * control, and places a marker at getMapLocation. The lifecycle overrides forward resume, pause,
 * save, low-memory and destroy to the MapView once it exists, as MapView requires its host to do.
 * Any tap on the map or the marker opens a maps directions URL to the shown location, adding the
 * device's current position as start point when one is known.
 */
package com.lorsato.events.view.layout;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.location.LocationUtils;
import com.lorsato.events.util.MapUtils;

import java.util.Locale;

/**
 * This Fragment encapsulates common functionality to any Fragment in the app
 * that uses a MapView. It allows subclasses to inherit all this basic behavior.
 * 
 */
public abstract class GoogleMapFragment extends Fragment {
	
	public static final String TAG = GoogleMapFragment.class.getSimpleName();
	
	/**
	 * Set in onAttach and used for map initialisation and for starting the directions activity, so
	 * those need the fragment to be attached.
	 */
	protected FragmentActivity activity;
	private GoogleMap map;
	private MapView mapView;
	
	private boolean locationDisplayed = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
	}
	
	@Override
	public void onResume() {
		// The MapView exists only after initializeMap, so lifecycle calls before that are skipped.
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Must run before the lifecycle forwarding has anything to forward; the bundle given to
	 * mapView.onCreate should be the fragment's saved state so the map restores itself.
	 */
	protected void initializeMap(View layout, int viewId, Bundle savedInstance) {
		mapView = (MapView) layout.findViewById(viewId);
		mapView.onCreate(savedInstance);
		
		// Initialize GoogleMap
		this.map = mapView.getMap();
		// getMap can return null, in which case no settings, marker or listeners are applied and
		// locationDisplayed stays false.
		if (map != null) {
			map.setMyLocationEnabled(false);
			
			// Initialize UI Settings
			UiSettings mapUISettings = map.getUiSettings();
			mapUISettings.setMyLocationButtonEnabled(false);
			mapUISettings.setCompassEnabled(false);
			mapUISettings.setZoomControlsEnabled(false);
			mapUISettings.setZoomGesturesEnabled(false);
			mapUISettings.setScrollGesturesEnabled(false);
			mapUISettings.setTiltGesturesEnabled(false);
			mapUISettings.setRotateGesturesEnabled(false);
			
			displayLocation();
		}
	}
	
	/**
	 * A null location leaves the map empty and locationDisplayed false, so a subclass can call
	 * this again once its location is known.
	 */
	protected void displayLocation() {
		
		final LatLng latLng = getMapLocation();
		
		if (latLng != null && map != null) {
			// Initialize GoogleMaps
			MapsInitializer.initialize(activity);
			
			// Add Event Marker
			MarkerOptions mop = MapUtils.createMarker(latLng);
			mop.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			map.addMarker(mop);
			
			// Move to Event Location
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
			
			// Returning true consumes the marker tap so the map's default marker handling does not
			// run; both listeners navigate to the captured event location, not to the point
			// tapped.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					mapClick(latLng);
					return true;
				}
			});
			
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng clickedLatLng) {
					mapClick(latLng);
				}
			});
			
			locationDisplayed = true;
		}
	}
	
	/**
	 * Removes markers and listeners' targets stay unchanged; locationDisplayed is not reset.
	 */
	public void clearMarkers() {
		map.clear();
	}
	
	public abstract LatLng getMapLocation();
	
	public void mapClick(LatLng latLng) {
		LatLng curLatLng = LocationUtils.locToLatLng(LocationHandler
				.getCurrentLocation());
		// Locale.US forces a dot as decimal separator and %f gives six decimals, so 45.5, -73.6
		// becomes daddr=45.500000,-73.600000.
		String navigationUrl = String.format(Locale.US,
				"http://maps.google.com/maps?daddr=%f,%f", latLng.latitude,
				latLng.longitude);
		// Without a current location only the destination is sent, and the receiving maps app
		// chooses the start.
		if (curLatLng != null) {
			navigationUrl += String.format(Locale.US, "&saddr=%f,%f",
					curLatLng.latitude, curLatLng.longitude);
		}
		Intent navIntent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(navigationUrl));
		activity.startActivity(navIntent);
	}
	
	public boolean locationIsDisplayed() {
		return this.locationDisplayed;
	}
	
}
