/*
 * Shows one venue's detail pane with a map, the venue's name and address, a picture, its events
 * and a row of photos. newInstance stores the id, name and coordinates as arguments. onCreateView
 * builds a placeholder venue from those arguments and fills the views at once. onCreate asks the
 * API for the full venue, and the success handler fills the same views again. fillVenueDetails
 * does nothing while views is null, so a response that lands before the view exists has no effect.
 * The map point and the directions button both read the coordinates from the arguments.
 */
package com.lorsato.events.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.EventListAdapter;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.ImageInfo;
import com.lorsato.events.model.Location;
import com.lorsato.events.model.Venue;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.layout.FlatButton;
import com.lorsato.events.view.layout.GoogleMapFragment;

import java.util.List;

public class VenueFragment extends GoogleMapFragment {

    /**
     * Null until onCreateView runs, and fillVenueDetails uses that null to tell whether the views
     * are ready.
     */
    private ViewHolder views;

    /**
     * Set only when a filled venue has a non-null event list; onPause flushes its rendered record
     * when it exists.
     */
    private EventListAdapter adapter;

    /**
     * photo0 is a template: its layout width sizes every added photo, and its left edge feeds the
     * count of photos per row.
     */
    private class ViewHolder {
        TextView name;
        TextView city;
        TextView street;
        NetworkImageView image;

        FlatButton directions;
        LinearLayout events;
        LinearLayout photos;
        View photo0;
        View photo_text;
    }

    public static final String TAG = VenueFragment.class.getSimpleName();

    /**
     * The keys "id", "name", "lat" and "lon" are read back by onCreate, onCreateView, the
     * directions click, photoClick and getMapLocation; venueLocation must be non-null because its
     * fields are read here.
     */
    public static VenueFragment newInstance(String venueId, String venueName, Location venueLocation) {
        VenueFragment frag = new VenueFragment();

        Bundle args = new Bundle();
        args.putString("id", venueId);
        args.putString("name", venueName);
        args.putDouble("lat", venueLocation.latitude);
        args.putDouble("lon", venueLocation.longitude);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and can hide the share item.
        setHasOptionsMenu(true);

        // populate venue info
        LorsaTo.theApp.getApi().getVenueInfo(getArguments().getString("id"), new TaskHandler<Venue>() {
            @Override
            public void handleSuccess(Venue venue) {
                super.handleSuccess(venue);
                // The full venue replaces the placeholder's values in the views; before
                // onCreateView the call returns early.
                fillVenueDetails(venue);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Build a placeholder venue from the arguments
        Venue venue;
        // The arguments carry only id, name and coordinates, so the placeholder's street, address,
        // picture, events and photos stay at their defaults until the API answer arrives.
        Bundle bundle = getArguments();
        venue = new Venue();
        venue.id = bundle.getString("id");
        venue.name = bundle.getString("name");

        Location loc = new Location();
        loc.latitude = bundle.getDouble("lat");
        loc.longitude = bundle.getDouble("lon");

        venue.location = loc;

        // Created before the views are looked up so the fill at the end passes the null check.
        views = new ViewHolder();

        View view = inflater.inflate(R.layout.venue_fragment, container, false);

        // Add Map
        initializeMap(view, R.id.fragment_venue_mapview, savedInstanceState);

        // Reference Views
        views.name = (TextView) view.findViewById(R.id.fragment_venue_name);
        views.city = (TextView) view.findViewById(R.id.fragment_venue_city);
        views.street = (TextView) view.findViewById(R.id.fragment_venue_street);

        views.image = (NetworkImageView) view.findViewById(R.id.fragment_venue_image);

        views.directions = (FlatButton) view.findViewById(R.id.fragment_venue_directions);
        views.events = (LinearLayout) view.findViewById(R.id.fragment_venue_event_list);

        views.photos = (LinearLayout) view.findViewById(R.id.fragment_venue_photos);
        views.photo0 = view.findViewById(R.id.fragment_venue_photo);
        views.photo_text = view.findViewById(R.id.fragment_venue_photo_text);

        // The first fill shows the name from the arguments before the network answer comes in.
        fillVenueDetails(venue);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_bar_share).setVisible(false);
    }

    /**
     * Can run twice per view, once for the placeholder and once for the API venue; each run sets a
     * new click listener and, when events exist, a new adapter.
     */
    private void fillVenueDetails(final Venue venue) {
        if (views == null) {
            return;
        }

        views.name.setText(venue.name);
        views.street.setText(venue.street);
        views.city.setText(venue.address);

        // Set Image, Hide If Nonexistent
        if (Utils.safeNullCheck(venue.picture)) {
            views.image.setVisibility(View.VISIBLE);
            views.image.setImageUrl(venue.picture, NetworkManager.getInstance(activity).getImageLoader());
            views.image.setDefaultImageResId(R.drawable.null_picture);
            views.image.setErrorImageResId(R.drawable.null_picture);
        } else {
            views.image.setVisibility(View.GONE);
        }

        // Directions
        views.directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = getArguments();
                // Uses the argument coordinates rather than the venue's, so directions point to
                // the same spot as the map.
                LatLng latLng = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lon"));
                mapClick(latLng);
            }
        });

        // Setup Adapter
        if (venue.events != null) {
            // The subclass reads venue.events directly, so its count and items follow that list
            // and not the adapter's own data.
            adapter = new EventListAdapter(activity, R.layout.event_card, Filter.USER, "Venue Pane", null, null, null, null) {
                @Override
                public int getCount() {
                    return venue.events.size();
                }

                @Override
                public Event getItem(int position) {
                    return venue.events.get(position);
                }

                @Override
                public void notifyDataSetChanged() {
                    super.notifyDataSetChanged();

                    // needDivider is one less than the count: with 3 events the loop adds cards 0,
                    // 1 and 2 with dividers after 0 and 1, so 5 children; with 0 events it is -1,
                    // the loop does not run and the container is only emptied.
                    int needDivider = getCount() - 1;
                    // Old children are dropped first so repeated notifications do not stack
                    // duplicates.
                    views.events.removeAllViews();

                    for (int i = 0; i < needDivider+1; i++) {
                        // Inflate View, Add onClick Listener, Add View
                        View v = getView(i, null, views.events);
                        v.setOnClickListener(eventClick(getItem(i)));
                        views.events.addView(v);

                        if (i < needDivider) {
                            // No divider after the last item
                            View divider = new View(activity);
                            divider.setBackgroundResource(R.drawable.event_card_divider);
                            // Each divider spans the full width and is 10 pixels tall.
                            divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10));
                            views.events.addView(divider);
                        }
                    }

                    views.events.invalidate();
                }

                @Override
                public String getFeedSource() {
                    return "Venue: "+venue.name;
                }
            };
        }

        // The photo strip and its label appear only when there is at least one photo.
        if (venue.photos != null && !venue.photos.isEmpty()) {
            views.photos.setVisibility(View.VISIBLE);
            views.photo_text.setVisibility(View.VISIBLE);
            fillPhotos(venue.photos);
        } else {
            views.photos.setVisibility(View.GONE);
            views.photo_text.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener eventClick(final Event event) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventUtils.showDetailsFragment(activity, event.eventId, "venuePane");
            }
        };
    }

    /**
     * Adds at most min(photosCount, images.size()) square photos to the strip, each tagged with
     * its index for photoClick.
     */
    private void fillPhotos(final List<ImageInfo> images) {
        // The template's width is used as both width and height.
        int photo_dimens = views.photo0.getLayoutParams().width;
        int photosCount = Utils.calculateRowItems(views.photo0.getLeft(), photo_dimens, 8);
        int size = images.size();
        NetworkImageView curr = new NetworkImageView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photo_dimens, photo_dimens);
        // One params object with a 16-pixel right margin is shared by every photo view.
        params.rightMargin = 16;

        for (int i = 0; i < photosCount && i < size; i++) {
            curr.setErrorImageResId(R.drawable.null_picture);
            curr.setDefaultImageResId(R.drawable.null_picture);
            curr.setLayoutParams(params);
            curr.setImageUrl(images.get(i).url, NetworkManager.getInstance(activity).getImageLoader());

            // Only a view with no id yet is added, so a view that is reconfigured is not added a
            // second time.
            if (curr.getId() == View.NO_ID) {
                curr.setId(Utils.generateViewId());
                views.photos.addView(curr);
            }

            curr.setTag(i);
            curr.setOnClickListener(photoClick(images));

            // A fresh view is made for the next photo only while the fragment is attached;
            // otherwise the same view is set up again on the next pass and, already carrying an
            // id, is not re-added.
            if (isAdded()) {
                curr = new NetworkImageView(activity);
            }
        }
    }

    /**
     * Every photo shares this list; the tapped view's tag gives the starting position passed to
     * the photos pane.
     */
    private View.OnClickListener photoClick(final List<ImageInfo> images) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos = (Integer) v.getTag();
                EventUtils.showPhotosFragment(activity, images, getArguments().getString("id"), getArguments().getString("name"), pos);
            }
        };
    }


    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.flushRendered();
        }
    }

    @Override
    public LatLng getMapLocation() {
        Bundle bundle = getArguments();
        return new LatLng(bundle.getDouble("lat"), bundle.getDouble("lon"));
    }
}
