/*
 * A list row for a chat that inflates its own layout, showing a creator picture loaded through a
 * Volley ImageLoader, an unread-count badge, an attendee line and the last message. The setters
 * write straight into the child views found once in initView. setOnClickListener spreads one
 * listener over the profile area, the content area and the row itself, so a tap anywhere in the
 * row reaches the same handler.
 */
package com.lorsato.events.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.R;

/**
 * The same initView runs from every constructor, so code or XML creation gives the same child
 * views.
 */
public class ChatThumbnailView extends RelativeLayout {

	View profileContainer;
	View contentContainer;
	NetworkImageView picture;
	TextView unreadCount;
	TextView attendees;
	TextView lastMessage;

	public ChatThumbnailView(Context context) {
		super(context);
		initView(context);
	}

	public ChatThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChatThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Inflating with this as root attaches the layout's children directly to this view. The unread
	 * badge starts hidden until setUnreadCount gets a positive count; a count of 0 hides it again.
	 */
	private void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chat_thumbnail_layout, this);

		this.profileContainer = this.findViewById(R.id.view_chat_creator);
		this.contentContainer = this.findViewById(R.id.view_chat_content);
		this.picture = (NetworkImageView) this.findViewById(R.id.view_chat_pic);
		this.unreadCount = (TextView) this
				.findViewById(R.id.view_chat_unread_count);
		this.unreadCount.setVisibility(View.GONE);
		this.attendees = (TextView) this.findViewById(R.id.view_chat_attendees);
		this.lastMessage = (TextView) this.findViewById(R.id.view_chat_message);
	}

	public void setCreatorPic(String creatorPicUrl, ImageLoader imageLoader) {
		this.picture.setImageUrl(creatorPicUrl, imageLoader);
	}

	public void setUnreadCount(int count) {
		// Any count of 0 or below hides the badge, not just 0; for example -2 leaves it GONE.
		if (count > 0) {
			this.unreadCount.setVisibility(View.VISIBLE);
			// Concatenating with "" turns the int into text; passing the int itself to setText
			// would be taken as a string resource id.
			this.unreadCount.setText("" + count);
		} else {
			this.unreadCount.setVisibility(View.GONE);
		}
	}

	public void setAttendees(String value) {
		this.attendees.setText(value);
	}

	public void setLastMessage(String value) {
		this.lastMessage.setText(value);
	}

	/**
	 * Setting a listener makes the child containers clickable, so they take taps inside their own
	 * area; giving them the same listener keeps those taps on the one handler.
	 */
	public void setOnClickListener(OnClickListener listener) {
		this.profileContainer.setOnClickListener(listener);
		this.contentContainer.setOnClickListener(listener);
		super.setOnClickListener(listener);
	}

}
