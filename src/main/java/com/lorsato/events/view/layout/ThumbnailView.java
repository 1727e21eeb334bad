package com.lorsato.events.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.R;

/**
 * A picture with a short label, as in a row of faces or categories. It uses the same face layout
 * as the attendees screen.
 */
public class ThumbnailView extends FrameLayout {

	NetworkImageView picture;
	TextView label;

	/**
	 * @param showLabel whether the label under the picture is shown
	 */
	public ThumbnailView(Context context, boolean showLabel) {
		super(context);
		initView(context);
		label.setVisibility(showLabel ? View.VISIBLE : View.GONE);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.face_layout, this);

		this.picture = (NetworkImageView) this.findViewById(R.id.frame_face0);
		this.label = (TextView) this.findViewById(R.id.frame_name);
	}

	public void setLabel(String text) {
		this.label.setText(text);
	}

	public void setImageUrl(String url, ImageLoader imageLoader) {
		this.picture.setImageUrl(url, imageLoader);
	}

	/**
	 * Shown when loading fails, and also while there is no picture at all.
	 */
	public void setErrorImage(int resId) {
		this.picture.setErrorImageResId(resId);
		this.picture.setDefaultImageResId(resId);
	}

	public void centerLabel() {
		this.label.setGravity(Gravity.CENTER);
	}
}
