package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.PlacesAutoCompleteAdapter;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.LocationCallback;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.location.LocationUtils;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.Location;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.MapUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.layout.ClearAutoCompleteTextView;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map that shows the selected location and, optionally, the events
 * matching the current filter as markers at their venue locations.
 */
public class EventMapFragment extends Fragment implements GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener {

	/** Logging tag **/
	public static final String TAG = EventMapFragment.class.getSimpleName();

	/** This controls 'zoom in' level the map will load to **/
	private final int DEFAULT_ZOOM_DISTANCE = 14;

	/** Map view container (drawn on) **/
	private MapView mapView;

	/** Map drawn on mapView **/
	private GoogleMap map;

	/** Marker of user's selected location **/
	private Marker currentLocationMarker;

	/**
	 * Set only by the three-argument factory, directly on the field rather than through the
	 * arguments bundle; onCreate restores showDone from the arguments but never drawEvents.
	 */
	private boolean drawEvents = true;
	private boolean showDone = true;

	/**
	 * Events that already have a marker, so repeated createMarkers calls skip them. Markers are
	 * never removed for events that later drop out of the filter.
	 */
	private HashSet<Event> addedEvents = new HashSet<Event>();
	private Filter filter = Filter.NONE;
	/** Mapping of each {@link Marker} to its respective {@link Event}. */
	private LruCache<Marker, Event> markerEventMap;

	/** Last known zoom level, persisted in the preferences **/
	private float savedZoom;

	private View button;

	private LocationCallback callback;

	/**
	 * Starts at the device location; initMap reads that again on resume only while no point is
	 * held, so a point picked before a pause survives it.
	 */
	private LatLng selectedPoint = LocationUtils.locToLatLng(LocationHandler.getCurrentLocation());

	private FragmentActivity activity;

	private ClearAutoCompleteTextView searchLocation;

	private String locationName;

	Preferences prefs;

	/**
	 * Factory used to create the event map
	 * 
	 * @param drawEvents
	 *            - should we draw the events
	 * @param showDone
	 *            - should we show the done button
	 * @param callback
	 *            - what to do when a location has been selected
	 * @return the new fragment
	 */
	public static EventMapFragment newInstance(boolean drawEvents, boolean showDone, LocationCallback callback) {
		// This overload always uses Filter.NONE and sets drawEvents and callback after the
		// arguments are built.
		EventMapFragment fragment = newInstance(showDone, Filter.NONE);
		fragment.drawEvents = drawEvents;
		fragment.callback = callback;
		return fragment;
	}

	public static EventMapFragment newInstance(boolean showDone, Filter filter) {
		EventMapFragment f = new EventMapFragment();

		Bundle args = new Bundle();
		args.putString("filter", filter.toString());
		args.putBoolean("showDone", showDone);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Required so onPrepareOptionsMenu is called and can hide the other action items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
		// activity is set in onAttach, which runs before onCreate.
		prefs = Preferences.get(activity);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Relies on toString giving the constant name, as it does for an enum that doesn't
			// override it.
			filter = Filter.valueOf(bundle.getString("filter"));
			showDone = bundle.getBoolean("showDone");
		}

		// size the marker cache from the device memory class
		ActivityManager am = ((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass();
		// LruCache counts entries by default, so this caps the number of cached markers. For
		// example, a memory class of 64 gives 1024 * 1024 * 64 / 10 = 6,710,886 entries.
		final int maxSize = 1024 * 1024 * memClass / 10;
		markerEventMap = new LruCache<Marker, Event>(maxSize);

	}

	/** Inflates the map layout and sets up the location search and the 'done' button. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.map, container, false);

		// Gets the MapView from the XML layout and creates it
		mapView = (MapView) view.findViewById(R.id.map);
		searchLocation = (ClearAutoCompleteTextView) view.findViewById(R.id.search_location);
		final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(activity, R.layout.location_result);
		searchLocation.setAdapter(adapter);

		searchLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				locationName = adapter.getItem(position);
				String reference = adapter.getReference(position);
				mapView.requestFocus();
				searchLocation.clearFocus();
				searchLocation.hideKeyboard();
				LorsaTo.theApp.getApi().getLocationFromReference(reference, new APIResponse<JSONObject>() {
					
					// moves the pin and map to location
					@Override
					public void onSuccess(JSONObject result) {
						try {
							JSONObject geometry = result.getJSONObject("geometry").getJSONObject("location");
							selectedPoint = new LatLng(geometry.getDouble("lat"), geometry.getDouble("lng"));
							String name = result.getString("name");
							if(Utils.safeNullCheck(name)){
								locationName = name;
							} else {
								locationName = result.getString("formatted_address");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// If parsing fails, these steps still run with the previous selectedPoint
						// and locationName. false keeps the saved zoom.
						moveCurrentLocation(false);
						drawCurrentLocation();
						searchLocation.clearCallback();
						((EventActivity)activity).setActionBarTitle(locationName);
					}

					@Override
					public void onError(Exception ex) {
					}
				});
			}

		});

		// Needs to call MapView.onCreate()
		mapView.onCreate(savedInstanceState);

		// Initializes the Maps library
		MapsInitializer.initialize(activity);

		// Returning false declines drag-and-drop events on the map view.
		mapView.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View view, DragEvent event) {
				return false;
			}
		});

		
		if (showDone) {
			// Gets the button for 'done'
			button = view.findViewById(R.id.map_done);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						try {
							callback.done(selectedPoint, locationName);
						} catch (Exception e) {
							// If the callback throws, it is called a second time with an empty
							// name. The fragment is closed either way.
							callback.done(selectedPoint, "");
							e.printStackTrace();
						}
					}
					activity.onBackPressed();
				}
			});

			// With no point yet, 'done' stays disabled until selectLocation enables it.
			if (selectedPoint == null) {
				button.setClickable(false);
				button.setBackgroundColor(getResources().getColor(R.color.app_not_done_bg));
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mapView != null) {
			mapView.onResume();
		}

		// -1 is treated as 'no zoom saved yet'.
		savedZoom = prefs.getFloat("zoom");
		if (savedZoom == -1) {
			savedZoom = (float) DEFAULT_ZOOM_DISTANCE;
		}

		// Must come before createMarkers, which returns early while map is null.
		initMap();
		createMarkers();

		// receive events to be drawn
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventDataReciever,
				new IntentFilter(BroadcastMessage.HT_NEW_EVENTS.toString()));

		TrackingHelper.trackLocationSelect("Launched", LocationUtils.locToLatLng(LocationHandler.getCurrentLocation()));
	}

	private BroadcastReceiver eventDataReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// valueOf throws for an action that is not a BroadcastMessage. The filter admits only
			// HT_NEW_EVENTS, so the default branch needs a wider registration to be reached.
			BroadcastMessage action = BroadcastMessage.valueOf(intent.getAction());
			switch (action) {
			case HT_NEW_EVENTS:
				createMarkers();
				break;
			default:
				Log.e(TAG, "not handling " + intent.getAction());
				break;
			}
		}
	};

	/**
	 * Sets up the map listeners and moves the camera to the current
	 * location.
	 **/
	private void initMap() {

		// A null map leaves the listeners unset, and createMarkers does nothing.
		map = getMap();
		if (map != null) {
			map.setMyLocationEnabled(true);
			map.setOnMapClickListener(this);
			map.setOnMapLongClickListener(this);
			map.setOnCameraChangeListener(this);
			map.setOnInfoWindowClickListener(this);
			// A point picked before a pause is kept; without one, the device location is used.
			if (selectedPoint == null) {
				selectedPoint = LocationUtils.locToLatLng(LocationHandler.getCurrentLocation());
			}
			getCurrentAddress();
			moveCurrentLocation(true);
		}
	}

	/** Paints all of the markers for the current region onto the map */
	private void createMarkers() {
		if (map == null) {
			Log.e(TAG, "Map not initialized yet");
			return;
		}

		// Called on every refresh. addMarker swaps out the old location marker, so only one
		// remains.
		drawCurrentLocation();
		if (drawEvents) {
			EventHandler handler = EventHandler.getInstance();
			List<Event> events = handler.getEvents(filter);
			for (Event event : events) {
				if (!addedEvents.contains(event)) {
					drawMarker(event);
					addedEvents.add(event);
				}
			}
		}
	}

	/**
	 * Moves the map to the current location and zoom level
	 * 
	 * @param resetZoom
	 *            - use the default zoom instead of the saved one
	 */
	private void moveCurrentLocation(boolean resetZoom) {
		// Dereferences map without a check, so callers must only run this once initMap has set it.
		if (selectedPoint != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPoint, resetZoom ? DEFAULT_ZOOM_DISTANCE
					: savedZoom), 300, null);
		}
	}

	/** Draws marker on where the selectedPoint is located */
	private void drawCurrentLocation() {
		if (selectedPoint != null) {
			MarkerOptions markerOptions = MapUtils.createMarker(selectedPoint);
			markerOptions.title("Current location");
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
			addMarker(markerOptions, null);
		}
	}

	public GoogleMap getMap() {
		return mapView.getMap();
	}

	/**
	 * Add the given marker options to the map view.
	 * 
	 * @param event
	 *            event associated with the marker (cached), or null for the
	 *            current location marker
	 */
	protected void addMarker(MarkerOptions markerOptions, Event event) {
		// The new marker is added before the old location marker is removed, so the location
		// marker is always the latest one.
		Marker m = map.addMarker(markerOptions);

		// without an event this is the current location marker, which replaces the previous one
		if (event == null) {
			if (currentLocationMarker == null) {
				currentLocationMarker = m;
			} else {
				currentLocationMarker.remove();
				currentLocationMarker = m;
			}
		}
		// Only event markers enter the cache. Clicking the location marker's info window therefore
		// does nothing.
		if (m == null || event == null) {
			return;
		}

		markerEventMap.put(m, event);
	}

	/**
	 * Adds a new map marker to maps from the given event parsed.
	 * 
	 * @param event
	 *            the event to draw
	 */
	private void drawMarker(Event event) {
		if (event == null) {
			Log.e(TAG, "null event found");
			return;
		}

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.draggable(false);
		StringBuilder micro = new StringBuilder();

		markerOptions.title(event.name);

		List<Attendee> orderedAttendees = event.getOrderedAttendees();
		// Example: three ordered attendees whose first is named Sam gives "3 Others Going: Sam".
		// The count includes the named attendee.
		if(orderedAttendees.size() > 0){
			micro.append(orderedAttendees.size() + " Others Going");
			String name = orderedAttendees.get(0).name;
			if (name != null) {
				micro.append(": " + name);
			}
		} else if(event.venue != null){
			if(event.venue.name != null){
				micro.append(event.venue.name);
			}
		}
		
		// add snippet to marker info window
		markerOptions.snippet(micro.toString());

		// Add marker to map if location exists
		Location loc = event.venue != null ? event.venue.location : null;
		if (loc != null) {
			LatLng latLng = new LatLng(loc.latitude, loc.longitude);
			markerOptions.position(latLng);
			addMarker(markerOptions, event);
		} else {
			Log.w(TAG, "Event [" + event.name + "] has no location");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		LocalBroadcastManager.getInstance(LorsaTo.theApp.getApplicationContext()).unregisterReceiver(
				eventDataReciever);

		if (map != null) {
			// Read back in onResume as the zoom for moves that keep the saved level.
			prefs.setFloat("zoom", map.getCameraPosition().zoom);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((EventActivity)activity).setActionBarTitle(activity.getResources().getString(R.string.location));
		((EventActivity)activity).displayUpCaret(true);
		menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_map).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_bar_share).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_notification).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_my_events).setEnabled(false).setVisible(false);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		// A long press selects exactly like a tap.
		onMapClick(point);
	}

	/**
	 * @param point
	 *            - point on the map that has been clicked on
	 */
	@Override
	public void onMapClick(LatLng point) {
		selectLocation(point);
	}

	private void selectLocation(LatLng point) {
		if (showDone) {
			button.setClickable(true);
			button.setBackgroundColor(getResources().getColor(R.color.app_done_bg));
		}
		selectedPoint = point;
		getCurrentAddress();
		// Marks the location as chosen by hand, with the time of the choice.
		prefs.setBoolean("map_manual_set", true);
		prefs.setLong("last_manual_set", System.currentTimeMillis());
		updateLocation(point);
	}
	
	/*
	 * Tracks the selection and, when events are drawn, sets the map location
	 * after a short delay
	 */
	protected void updateLocation(final LatLng point){
		TrackingHelper.trackLocationSelect("Moved User", point);	
		if (drawEvents) {
			prefs.setBoolean("map_manual_set", true);
			prefs.setLong("last_manual_set", System.currentTimeMillis());
			// Each task sleeps one second before publishing the point. execute runs tasks one
			// after another, so a burst of selections is published in order, one per second.
			new AsyncTask<Void, Void, Void>() {
	
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(1000);
					
						android.location.Location location = new android.location.Location("User");
						location.setLatitude(point.latitude);
						location.setLongitude(point.longitude);
						location.setTime(new Date().getTime());
						
						LocationHandler.setMapLocationAndNotify(location);
						Log.i(TAG, "Setting new currentLocation: " + location);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					return null;
				}
	
			}.execute();
		}
		// Runs whether or not events are drawn, so the location marker follows the new point at
		// once.
		createMarkers();
	}

	/**
	 * When events are not drawn, looks up the address of the selected point
	 * and shows it as the title
	 */
	private void getCurrentAddress() {
		// The address is only looked up in picker mode, where it becomes the title and the name
		// passed to 'done'.
		if (drawEvents) {
			return;
		}
		if (selectedPoint != null) {
			LorsaTo.theApp.getApi().getAddressFromLatLng(selectedPoint, new APIResponse<String>() {

				@Override
				public void onSuccess(String data) {
					((EventActivity)activity).setActionBarTitle(data);
					locationName = data;
				}

				@Override
				public void onError(Exception ex) {
				}
			});
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Event event = markerEventMap.get(marker);
		if (event != null) {
			// Broadcast a request to open the event detail
			Intent intent = new Intent(BroadcastMessage.HT_EVENT_DETAIL_REQUESTED.toString());
			intent.putExtra("eventId", event.eventId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			// The fragment removes itself after requesting the detail view.
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	/** if the camera changes, we want to know what the latest zoom is */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// With events drawn, every pan or zoom treats the camera centre as a new selection. That
		// writes the prefs, enables 'done' and schedules a location update.
		savedZoom = cameraPosition.zoom;
		if (drawEvents) {
			onMapClick(cameraPosition.target);
		}
	}

}
