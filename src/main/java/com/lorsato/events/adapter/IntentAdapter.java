package com.lorsato.events.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.login.AuthUpsell;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists apps able to handle one mode's intent. Subclasses fill the intent using the app's index in
 * that mode's priority list.
 */
public abstract class IntentAdapter extends ArrayAdapter<ResolveInfo> {

	public static final String TAG = IntentAdapter.class.getSimpleName();

	//Update pairs in both arrays when adjusting intent types
	public static final int SHARING = 0, FEEDBACK = 1, CALENDAR = 2;

	// Indices into the sharing choices
	public static final int SHARING_MESSAGING = 0, SHARING_EMAIL = 1, SHARING_TWITTER = 2, SHARING_FACEBOOK = 3,
			SHARING_INSTAGRAM = 4, SHARING_WHATSAPP = 5, SHARING_WECHAT = 6, SHARING_TANGO = 7, SHARING_GMAIL = 8,
			SHARING_HANGOUTS = 9, SHARING_SLACK = 10, SHARING_PLUS = 11;

	// Indices into the feedback choices
	public static final int FEEDBACK_GMAIL = 0, FEEDBACK_EMAIL = 1;

	// Indices into the calendar choices
	public static final int ANDROID_CALENDAR = 0;

	//Update this when adding modes for additional intents
	public static final int[] ALL_MODES = { SHARING, FEEDBACK, CALENDAR };

	private Context context;
	private int mode;
	private Event event;

	// Package names per mode, in order of priority
	static final SparseArray<ArrayList<String>> choices = new SparseArray<ArrayList<String>>() {
		{
			//0
			put(SHARING, new ArrayList<String>() {
				{
					add("com.android.mms");
					add("com.android.email");
					add("com.twitter.android");
					add("com.facebook.katana"); //special handling
					add("com.instagram.android");
					add("com.whatsapp");
					add("com.tencent.mm"); //WeChat
					add("com.sgiggle.production"); //Tango
					add("com.google.android.gm"); //Gmail
					add("com.google.android.talk"); //Hangouts
					add("com.Slack"); // Slack
					add("com.google.android.apps.plus"); // Google Plus
				}
			});

			//1
			put(FEEDBACK, new ArrayList<String>() {
				{
					add("com.google.android.gm"); //Gmail
					add("com.android.email"); // default Email
				}
			});

			//2
			put(CALENDAR, new ArrayList<String>() {
				{
					add("com.android.calendar");
				}
			});
		}
	};

	/**
	 * Shared static lists keyed by mode; each query for a mode (EventActivity's at start, an
	 * adapter's on creation) replaces that mode's list.
	 */
	static final SparseArray<List<ResolveInfo>> resolveInfos = new SparseArray<List<ResolveInfo>>(choices.size());

	//Update this list when adding modes/intents
	static final List<Intent> templates = new ArrayList<Intent>() {
		{
			add(new Intent(Intent.ACTION_SEND).setType("text/plain")); //Messaging
			add(new Intent(Intent.ACTION_SEND).setType("message/rfc822")); //Email
			add(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));//Calendar
		}
	};

	/**
	 * @param context
	 * @param mode
	 * @param event the event whose sharing is tracked
	 */
	public IntentAdapter(Context context, int mode, Event event) {
		this(context, mode);
		this.event = event;
	}

	public IntentAdapter(Context context, int mode) {
		super(context, R.layout.share_dialogchooser, new ArrayList<ResolveInfo>());
		this.context = context;
		this.mode = mode;
		// Queries this adapter's mode each time, so an app removed since the last query is not
		// offered.
		getApplications(context, new int[] { mode });
		items = resolveInfos.get(mode);
	}

	/**
	 * gets all the applications needed for the given modes
	 * 
	 * @param context
	 * @param modes
	 */
	public static void getApplications(Context context, int[] modes) {
		List<ResolveInfo> filtered, resInfo;
		for (int i : modes) {
			filtered = new ArrayList<ResolveInfo>(choices.get(i).size()); //pre-size to smallest available size

			resInfo = context.getPackageManager().queryIntentActivities(templates.get(i), 0);

			if (!resInfo.isEmpty()) {
				for (ResolveInfo r : resInfo) {
					// Calendar keeps every resolved activity. Other modes keep only listed
					// packages, plus entries without activityInfo. Order follows the package
					// manager, not the priority list.
					if ((i == CALENDAR) || r.activityInfo == null || choices.get(i).contains(r.activityInfo.packageName))
						filtered.add(r);
				}
			}

			// The new query replaces the cached list, so an app removed since is dropped from it.
			resolveInfos.put(i, filtered);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ResolveInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it already shows this position's app.
		if (convertView == null || convertView.getTag() != this.getItem(position)) {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			ResolveInfo item = this.getItem(position);
			layout.setTag(item);
			ImageView icon = new ImageView(context);

			Drawable drawableIcon = item.loadIcon(context.getPackageManager());
			if (drawableIcon != null) {
				icon.setImageBitmap(resizeBitmap(drawableIcon));
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.INVISIBLE);
			}

			TextView displayName = new TextView(context);
			displayName.setGravity(Gravity.CENTER);
			displayName.setTextColor(Color.WHITE);

			displayName.setText(item.loadLabel(context.getPackageManager()));

			layout.addView(icon);
			layout.addView(displayName);

			convertView = layout;
		}
		return convertView;
	}

	private Bitmap resizeBitmap(Drawable drawable) {
		//Grab icon size from system resources (per density class)
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size); //Allows for different sizes as necessary

		// Draws the icon into a square bitmap of the system app icon size, so every icon comes out
		// the same size.
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(new Rect(0, 0, size, size));
		drawable.draw(new Canvas(bmp));
		return bmp;
	}

	private List<ResolveInfo> items;

	public abstract Intent fillIntent(Intent pseudoIntent, int choiceIndex);

	public void respondClick(int position) {
		ResolveInfo info = getItem(position);

		// Cloned so fillIntent cannot modify the shared template.
		Intent intent = (Intent) templates.get(mode).clone();

		// The index is the package's position in this mode's priority list, or -1 when the package
		// is not listed, which can happen for calendar apps.
		intent = fillIntent(intent, choices.get(mode).indexOf(info.activityInfo.packageName));

		// Tracking is sent before the app opens, and only for sharing with an event.
		if (mode == SHARING && event != null) {
			LorsaTo.theApp.getApi().sendShareTracking(event, info.activityInfo.packageName, null);
		}

		// Facebook is never started by intent. It gets the SDK feed dialog, or an upsell when the
		// user has no Facebook login.
		if (info.activityInfo.packageName.equals("com.facebook.katana")) {
			if (!HTLoginManager.getInstance().isFacebookUser()) {
				AuthUpsell.showDialog(context, R.string.share_on_fb_connect_message);
			} else {
				facebookFeedDialog(intent);
			}
		} else { // if not Facebook
			// An explicit component opens the chosen app directly.
			ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
			intent.setComponent(name);
			context.startActivity(intent);
		}
	}

	private void facebookFeedDialog(Intent intent) {

		// Put together the dialog parameters
		Bundle params = new Bundle();
		// These extras from the filled intent become the feed parameters. Missing extras are
		// stored as null.
		for (String s : new String[] { "name", "caption", "description", "link", "picture" }) {
			params.putString(s, intent.getStringExtra(s));
		}

		// Invoke the dialog
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(context, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
			}

		}).build();
		feedDialog.show();

	}
}
