/*
 * Shows a vertically scrolling list of photos for one venue, starting at a chosen photo.
 * newInstance packs an id, the venue, the images (as an array) and the start index into the
 * fragment arguments. onCreate unpacks them into a typed list, and onCreateView hands that list
 * and the venue to a PhotosAdapter and scrolls to the index. The action bar search item is hidden
 * while the fragment's menu is built.
 */
package com.lorsato.events.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorsato.events.R;
import com.lorsato.events.adapter.PhotosAdapter;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.model.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends Fragment {
	public static final String TAG = PhotosFragment.class.getSimpleName();
	
	private List<ImageInfo> images;
	private int position = -1;
	private String venue;
	
	public static PhotosFragment newInstance(List<ImageInfo> images, final String uniqueId, final String venue, final int position) {
		PhotosFragment f = new PhotosFragment();
		Bundle args = new Bundle();
		args.putString("id", uniqueId);
		args.putString("venue", venue);
		// List.toArray returns an Object[], so onCreate has to cast each element back to
		// ImageInfo; images must not be null here.
		args.putSerializable("images", images.toArray());
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}
	
	public String getUniqueId() {
		return getArguments().getString("id");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		TrackingHelper.trackViewedPane("Photos Pane", null);
		
		this.images = new ArrayList<ImageInfo>();
		// A non-ImageInfo element in the stored array would throw ClassCastException during this
		// copy.
		for (Object obj : (Object[])getArguments().getSerializable("images")) {
			this.images.add((ImageInfo)obj);
		}
		this.position = getArguments().getInt("position");
		this.venue = getArguments().getString("venue");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View photos = inflater.inflate(R.layout.photos_layout, parent, false);
		ListView pics = (ListView)photos.findViewById(R.id.photos_listview);
		PhotosAdapter pa = new PhotosAdapter(getActivity(), R.layout.photos_frame, images, this.venue);
		pics.setAdapter(pa);
		// Any negative index, such as the field's default of -1, falls back to the first row.
		pics.setSelection(this.position >= 0 ? this.position : 0);
		return photos;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
		menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
    }
	
	/**
	 * Only read at the next onCreateView, and onCreate resets position from the arguments, so a
	 * value set before onCreate is overwritten.
	 */
	public void setSelected(int position) {
	    this.position = position;
	}
}
