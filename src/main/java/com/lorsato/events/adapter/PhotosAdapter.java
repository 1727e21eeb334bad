/*
 * Shows a list of ImageInfo photos, each with its network image, author name, a location shared by
 * every row and how long ago it was created. getView reuses rows through a PhotoHolder kept in the
 * view tag. It reads the list passed to the constructor, and getCount follows the size of that
 * same list.
 */
package com.lorsato.events.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.R;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.ImageInfo;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.Utils;

import java.util.List;

public class PhotosAdapter extends ArrayAdapter<ImageInfo>{

	private Context mContext;
	private int mResource;
	private List<ImageInfo> images;
	private ImageLoader mImageLoader;
	private String location;

	public PhotosAdapter(Context context, int resource,
			List<ImageInfo> objects, String location) {
		super(context, resource, objects);
		mContext = context;
		mImageLoader = NetworkManager.getInstance(context).getImageLoader();
		mResource = resource;
		// Kept so getCount and getView read the same list the superclass was given.
		images = objects;
		this.location = location;
	}
	
	@Override
	public int getCount() {
		return images.size();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PhotoHolder holder;
		
		if(view == null){
			holder = new PhotoHolder();
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(mResource, parent, false);
			holder.image = (NetworkImageView) view.findViewById(R.id.photos_image);
			holder.username = (TextView) view.findViewById(R.id.photos_username);
			holder.location = (TextView) view.findViewById(R.id.photos_location);
			holder.time = (TextView) view.findViewById(R.id.photos_time);
			
			view.setTag(holder);
		} else {
			holder = (PhotoHolder) view.getTag();
		}
		
		ImageInfo img = images.get(position);
		// Only a URL passing safeNullCheck starts a load, with the event placeholder as both
		// default and error image.
		if(Utils.safeNullCheck(img.url)){
			holder.image.setErrorImageResId(R.drawable.event_null_image);
			holder.image.setDefaultImageResId(R.drawable.event_null_image);
			holder.image.setImageUrl(img.url, mImageLoader);
		}
		
		holder.username.setText(img.username);
		holder.location.setText(location);
		// created_time must be a numeric string in seconds, the unit of the current time passed
		// beside it; a non-numeric value makes parseLong throw.
		long created = Long.parseLong(img.created_time);
		holder.time.setText(FormatUtils.formatTimeDifferences(created, System.currentTimeMillis()/1000));
	
		return view;
	}
	
	private static class PhotoHolder {
		NetworkImageView image;
		TextView username;
		TextView location;
		TextView time;
	}

}
