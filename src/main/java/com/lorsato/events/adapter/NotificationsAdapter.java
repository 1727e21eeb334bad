/*
 * Binds rows of the notifications database cursor to list items showing a message, an image and a
 * relative time. bindView rebuilds a NotificationInfo from each row by fixed column positions and
 * stores it in the row's view holder, where click handling can read it. remove and clear change
 * the database through the app's notifications database adapter, then swap in a freshly queried
 * cursor. The replaced cursor is closed only when this adapter had queried it itself.
 */
package com.lorsato.events.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.gcm.NotificationInfo;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.util.FormatUtils;

public class NotificationsAdapter extends CursorAdapter {
	public static final String TAG = NotificationsAdapter.class.getSimpleName();
	private ImageLoader imageLoader;
	private boolean isChatNotif = false;
	/** The cursor remove or clear queried last; cursors from the loader are the loader's to close. */
	private Cursor ownCursor;
	
	public NotificationsAdapter(Context context, Cursor c, int flags, boolean isChatNotifications) {
		super(context, c, flags);
		isChatNotif = isChatNotifications;
		
		imageLoader = NetworkManager.getInstance(context).getImageLoader();
	}
	
	public NotificationsAdapter(Context context, Cursor c, int flags) {
		this(context, c, flags, false);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The parent's context must be an Activity, or this cast throws.
		Activity activity = (Activity)parent.getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		View rowView;

		// Inflated with a null root, hence the suppressed lint warning.
		rowView = inflater.inflate(R.layout.notification_center_item, null);
		NotificationViewHolder viewCache = new NotificationViewHolder(rowView);
		rowView.setTag(viewCache);
		return rowView;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		// Columns are read by position: 0 id, 1 type, 2 time, 3 event id, 4 title, 5 message, 6
		// read flag, 7 data; column 8 is not read.
		int id = cursor.getInt(0);
		int type = cursor.getInt(1); 
		long when = cursor.getLong(2);
		String eventId = (cursor.getString(3));
		String title = cursor.getString(4);
		String message = cursor.getString(5);
		// Only a stored 1 counts as read; any other value leaves the notification unclicked.
		boolean isRead = (cursor.getInt(6) == 1) ? true : false;
		String data = cursor.getString(7);
		// Columns 9 to 11 are read only when the cursor has them, otherwise the value stays null;
		// a 10-column cursor yields userId but no chatId or what.
		String userId = (cursor.getColumnCount() > 9) ? cursor.getString(9) : null;
		String chatId = (cursor.getColumnCount() > 10) ? cursor.getString(10) : null;
		String what = (cursor.getColumnCount() > 11) ? cursor.getString(11) : null;
		NotificationInfo ni = new NotificationInfo(type, title, message, eventId, userId, chatId, what);
		ni.when = when;
		ni.id = id;
		ni.data = data;
		ni.clicked = isRead;
		
		NotificationViewHolder viewCache = (NotificationViewHolder) v.getTag();
		// The title view shows the message column; the title column only reaches the
		// NotificationInfo.
		viewCache.title.setText(message);
		
		String imageURL = null;
		
		// types 1 and 2 show the sender's profile picture, others the event image
		if(type == 2 || type == 1) {
			// The fallback picture is set to match what is fetched: a profile placeholder for
			// person images, an event placeholder otherwise.
			viewCache.defaultImage.setImageResource(R.drawable.nullprofpic);
			imageURL = LorsaTo.theApp.getApi().getPersonProfileImageUrl(userId, 100);
		} else {
			viewCache.defaultImage.setImageResource(R.drawable.event_null_image);
			imageURL = LorsaTo.theApp.getApi().getEventImageUrl(eventId, 100);
		}
		viewCache.image.setImageUrl(imageURL, imageLoader);
		
		// The stored time is divided by 1000 before formatting, the seconds scale PhotosAdapter
		// also passes to this formatter.
		viewCache.dateTime.setText(FormatUtils.formatTimeDifferences(when/1000));
		
		// Overwritten on every bind, so a recycled row carries the info of the row it now shows.
		viewCache.notificationInfo = ni;
	}
	
	public static class NotificationViewHolder {
		ImageView defaultImage;
		NetworkImageView image;
		TextView  title;
		TextView dateTime;
		public NotificationInfo notificationInfo;
		
		public NotificationViewHolder(View base) {
			this.defaultImage = (ImageView) base.findViewById(R.id.notif_default_image);
			this.image = (NetworkImageView) base.findViewById(R.id.notif_image);
			this.title = (TextView) base.findViewById(R.id.notif_title);
			this.dateTime = (TextView) base.findViewById(R.id.notif_date_time);
		}
	}

	/**
	 * position is a cursor position. The row is deleted by its id in column 0, then a fresh cursor
	 * is queried so the list reflects the database. The cursor it replaces is closed if this
	 * adapter queried it.
	 */
	public void remove(int position) {
		getCursor().moveToPosition(position);
		LorsaTo.theApp.getNotificationsDbAdapter().delete(getCursor().getInt(0));
		Cursor old = swapCursor(LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor());
		if (old != null && old == ownCursor) old.close();
		ownCursor = getCursor();
		notifyDataSetChanged();
	}

	/**
	 * Deletes every row, then swaps and closes cursors the same way remove does.
	 */
	public void clear() {
		LorsaTo.theApp.getNotificationsDbAdapter().deleteAll();
		Cursor old = this.swapCursor(LorsaTo.theApp.getNotificationsDbAdapter().getNotificationsCursor());
		if (old != null && old == ownCursor) old.close();
		ownCursor = getCursor();
		notifyDataSetChanged();
	}
}
