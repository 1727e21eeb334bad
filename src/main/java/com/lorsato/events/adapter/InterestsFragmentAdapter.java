/*
 * Shows InterestManager's categories as a grid of image cells with checkboxes, in one of two
 * modes. For creating an event, checks are only kept in a local list that callers read or seed.
 * Otherwise each check is written to the interest and sent to InterestManager.update, and the box
 * starts from InterestManager.interested. Both the image and the checkbox lead to onInterestClick.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.R;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.util.InterestManager;

import java.util.ArrayList;
import java.util.List;

public class InterestsFragmentAdapter extends BaseAdapter {

	private Context context;
	private static final String TAG = InterestsFragmentAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	private boolean forCreateEvent;
	
	private List<UserInterest> checkedInterests = new ArrayList<UserInterest>();
	
	public InterestsFragmentAdapter(Context context, boolean forCreateEvent) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.forCreateEvent = forCreateEvent;
	}

	@Override
	public int getCount() {
		return InterestManager.categories != null ? InterestManager.categories.size() : 0;
	}

	@Override
	public UserInterest getItem(int position) {
		return InterestManager.categories != null ? InterestManager.categories.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {

		// Only new cells get a holder; recycled cells reuse the one stored in their tag.
		if (v == null) {
			v = mInflater.inflate(R.layout.interests_grid_cell, parent, false);
			InterestHolder h = new InterestHolder();
			h.checkbox = (CheckBox) v.findViewById(R.id.interests_status);
			h.text = (TextView) v.findViewById(R.id.interests_img_text);
			h.image = (NetworkImageView) v.findViewById(R.id.interests_img);
			v.setTag(h);
		}
		final InterestHolder holder = (InterestHolder) v.getTag();
		final UserInterest interest = getItem(position);
		if (interest != null) {
			holder.text.setText(interest.displayName);
			holder.image.setErrorImageResId(R.drawable.event_null_image);
			holder.image.setImageUrl(interest.picture, NetworkManager.getInstance(context).getImageLoader());
			// Listeners are set again on every bind so they refer to this position's interest, not
			// the one the recycled cell last showed.
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onInterestClick(interest, holder, true);
				}
			});
			// Set on every bind so a recycled cell shows the state of its current interest, not
			// its old one.
			holder.checkbox.setChecked(forCreateEvent ? checkedInterests.contains(interest) : InterestManager.interested.contains(interest.key));
			holder.checkbox.requestLayout();
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox has already flipped itself on this click, so only the image
					// click asks for a manual toggle.
					onInterestClick(interest, holder, false);
				}
			});
		}
		return v;
	}
	
	/**
	 * Reads the checkbox after any toggle, so the stored state always matches what the box shows.
	 */
	protected void onInterestClick(UserInterest interest, InterestHolder holder, boolean updateCheck) {
		if (updateCheck) {
			holder.checkbox.setChecked(!holder.checkbox.isChecked());
		}
		holder.checkbox.requestLayout();
		if (!forCreateEvent) {
			interest.selected = holder.checkbox.isChecked();
			InterestManager.update(interest);
		} else {
			if (holder.checkbox.isChecked()) {
				checkedInterests.add(interest);
			} else {
				checkedInterests.remove(interest);
			}
		}
	}
	
	/**
	 * Returns the adapter's own list, so later clicks still change what the caller holds.
	 */
	public List<UserInterest> getCheckedInterests() { 
		return checkedInterests;
	}
	
	public void setCheckedInterests(List<UserInterest> checked) {
		// Keeps the given list itself; later clicks add to it and remove from it, and the grid
		// shows these checks on its next redraw.
		checkedInterests = checked;
	}
	
	private static class InterestHolder {
		CheckBox checkbox;
		TextView text;
		NetworkImageView image;
	}
}
