/*
 * Static helpers shared across screens: string and id checks, pixel and distance math, badge text,
 * toasts, launching web pages in the browser or in the app, and dialog fragments built from Bundle
 * arguments. Most methods keep no state. The exceptions are the atomic view-id counter, the
 * error-dialog flag that lets only one error dialog exist at a time, and the user agent that
 * isGooglebot reads once setUserAgent has filled it. Display math uses the system display metrics
 * captured once when the class loads. The dialog helpers log and drop the IllegalStateException
 * that showing a fragment throws once the activity has been torn down.
 */
package com.lorsato.events.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.interfaces.StringCallback;
import com.lorsato.events.listener.ErrorDialogCloseListener;
import com.lorsato.events.listener.InfoDialogListener;
import com.lorsato.events.listener.YesNoDialogListener;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.model.Location;
import com.lorsato.events.view.dialog.InfoDialog;
import com.lorsato.events.view.dialog.QuickAddDialog;
import com.lorsato.events.view.dialog.YesNoDialog;
import com.lorsato.events.view.fragment.ErrorFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
	/**
	 * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
	 */
	public static final Long WEEK_IN_MS = 604800000L;
	/**
	 * Captured once when the class loads, from the system resources, so calculateRowItems and
	 * dpToPx(int) use whole-screen metrics rather than those of any particular Context.
	 */
	public static final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
	private static final String TAG = Utils.class.getSimpleName();
	private static final String GOOGLE_BOT = "Googlebot";
	/**
	 * Next id to hand out; generateViewId returns this value and then advances it.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(16645);
	/**
	 * Shared across all activities; true from the moment showErrorDialog starts showing a dialog
	 * until that dialog closes or fails to show.
	 */
	private static boolean errorDialogIsShowing = false;
	/**
	 * Starts empty, so isGooglebot returns false until setUserAgent is called.
	 */
	private static String userAgent = "";

	/**
	 * True only for a value that is non-null, non-empty and not the word null in any letter case;
	 * for example "NULL" and "" both give false, while "0" gives true.
	 */
	public static boolean safeNullCheck(String value) {
		return (value != null && !"null".equalsIgnoreCase(value) && !value.isEmpty());
	}

	/**
	 * Hands out unique ids without locking: it reads the current value, tries to swap in the next
	 * one, and retries if another thread changed it first.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the
			// range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			// Example: with the counter at 0x00FFFFFF, this call returns 0x00FFFFFF and stores 1,
			// so the next call returns 1.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Counts how many children fit across the screen once rightMenuOffset pixels are removed,
	 * where each child is childWidth pixels plus horizontalPadding dp. The float result is
	 * truncated: a screen 1080 px wide, offset 0, child 300 and padding 10 dp at density 3 gives
	 * 1080 / 330 = 3.27, hence 3.
	 */
	public static int calculateRowItems(int rightMenuOffset, int childWidth, int horizontalPadding) {
		return (int) ((dm.widthPixels - rightMenuOffset) / (childWidth + Utils.dpToPx(horizontalPadding)));
	}

	/**
	 * Unrounded conversion using the system density; dpToPx(Context, int) below rounds to the
	 * nearest whole pixel instead.
	 */
	public static float dpToPx(int dp) {
		return dp * dm.density;
	}

	/**
	 * Compares the great-circle (haversine) distance between the two points against the radius; a
	 * null location counts as out of range.
	 */
	public static boolean locationsAreWithinRadius(int withinInKilometers, Location loc1, Location loc2) {
		if (loc1 == null || loc2 == null)
			return false;

		double earthRadius = 6369.63; // Earth's radius in Km
		double dLat = Math.toRadians(loc2.latitude - loc1.latitude);
		double dLng = Math.toRadians(loc2.longitude - loc1.longitude);

		double a = (Math.sin(dLat / 2) * Math.sin(dLat / 2))
				+ (Math.cos(Math.toRadians(loc1.latitude)) * Math.cos(Math.toRadians(loc2.latitude))
						* Math.sin(dLng / 2) * Math.sin(dLng / 2));

		// c is the central angle in radians, so multiplying it by the radius gives kilometres.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = (earthRadius * c);

		// Strictly less than, so two identical points are 0 km apart and still fail a radius of 0.
		if (dist < withinInKilometers) {
			return true;
		}

		return false;
	}

	/**
	 * The resource-id overloads resolve the text on the calling thread, then delegate to the
	 * String version, which holds the null check.
	 */
	public static void showToast(final Activity activity, int msg) {
		showToast(activity, activity.getString(msg), Toast.LENGTH_SHORT);
	}

	public static void showToast(final Activity activity, int msg, int toastLength) {
		showToast(activity, activity.getString(msg), toastLength);
	}

	public static void showToast(final Activity activity, final String msg) {
		showToast(activity, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Posts to the UI thread so it can be called from any thread. A null activity shows nothing,
	 * and any exception from building or showing the toast is swallowed.
	 */
	public static void showToast(final Activity activity, final String msg, final int toastLength) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast.makeText(activity, msg, toastLength).show();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Starts the view intent only when some installed activity can handle it, and otherwise does
	 * nothing; a parse or launch failure is logged and reported with a short toast.
	 */
	public static void openUrlInBrowser(Context context, String url) {
		try {
			Uri webpage = Uri.parse(url);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
			if (myIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(myIntent);
			}
		} catch (Exception e) {
			Log.e(TAG, "Couldn't load web page...", e);
			Toast.makeText(context, "An error occured while opening the page.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * With a session id, stores it as cookie s scoped to the URL's host and syncs the cookie store
	 * so the in-app web view sends it; without one the page opens unauthenticated.
	 */
	public static void openUrlInWebviewAuthed(Context context, String url, String sid) {
		if (sid != null) {
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			Uri parsedUri = Uri.parse(url);
			String cookieString = "s=" + sid + "; domain=" + parsedUri.getHost();
			cookieManager.setCookie(parsedUri.getHost(), cookieString);
			CookieSyncManager.getInstance().sync();
		}
		openUrlInWebview(context, url);
	}

	/**
	 * The context must be a FragmentActivity, or the cast throws.
	 */
	public static void openUrlInWebview(Context context, String url) {
		EventUtils.showWebFragment((FragmentActivity) context, url);
	}

	/**
	 * Negative times are rejected up front; otherwise both instants are formatted in the default
	 * time zone, so 23:59 and 00:01 of the next day count as different days.
	 */
	public static boolean isToday(long timeInMillis) {
		if (timeInMillis < 0)
			return false;

		java.util.Date date = new java.util.Date(timeInMillis);
		// compare calendar days only
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String now = sdf.format(new java.util.Date());
		String isDate = sdf.format(date);
		return now.equals(isDate);
	}

	public static String getDeviceInfo() {
		return "Device Type: " + android.os.Build.MODEL + "/" + android.os.Build.MANUFACTURER
				+ ", " + "Device OS: " + android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Blank or "null" button labels are left out of the arguments, so the dialog gets no yes or no
	 * key for them.
	 */
	public static void showYesNoDialog(final FragmentActivity activity, String msg, String yesText, String noText,
			YesNoDialogListener yesNoListener) {
		Bundle args = new Bundle();
		args.putString("message", msg);
		if (Utils.safeNullCheck(yesText))
			args.putString("yes", yesText);
		if (Utils.safeNullCheck(noText))
			args.putString("no", noText);
		YesNoDialog frag = new YesNoDialog();
		frag.setArguments(args);
		frag.setListener(yesNoListener);
		try {
			frag.show(activity.getSupportFragmentManager(), frag.TAG);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Activity has been destroyed", e);
		}

	}

	public static void showYesNoDialog(FragmentActivity activity, String msg, YesNoDialogListener yesNoListener) {
		showYesNoDialog(activity, msg, null, null, yesNoListener);
	}

	public static void showQuickAddDialog(FragmentActivity activity, String msg, StringCallback callback) {
		Bundle args = new Bundle();
		args.putString("message", msg);
		QuickAddDialog frag = new QuickAddDialog();
		frag.setArguments(args);
		frag.setCallback(callback);
		try {
			frag.show(activity.getSupportFragmentManager(), frag.TAG);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Activity has been destroyed", e);
		}
	}

	/**
	 * A call made while another error dialog is open is dropped entirely, and its listener is
	 * never invoked.
	 */
	public static void showErrorDialog(final FragmentActivity activity, final String errorType, final String errorMsg,
			final ErrorDialogCloseListener listener) {

		// Allows only one error dialog at a time. The flag is cleared when the dialog closes, or
		// when it cannot be shown.
		if (!errorDialogIsShowing) {
			errorDialogIsShowing = true;

			Bundle args = new Bundle();
			args.putString("title", errorType);
			args.putString("message", errorMsg);
			ErrorFragment frag = new ErrorFragment();
			frag.setArguments(args);
			frag.setOnCloseListener(new ErrorDialogCloseListener() {

				@Override
				public void onClose() {
					// Runs the caller's listener first, then clears the flag so the next error can
					// show, then asks LocationHandler for a location update.
					if (listener != null)
						listener.onClose();
					errorDialogIsShowing = false;
					LocationHandler.updateLocation(activity, true);
				}
			});
			try {
				frag.show(activity.getSupportFragmentManager(), "ERROR_FRAG");
			} catch (IllegalStateException e) {
				Log.e(TAG, "Activity has been destroyed", e);
				// Without this reset the flag would stay set and block every later error dialog.
				errorDialogIsShowing = false;
			}
		}

	}

	public static void showInfoDialog(FragmentActivity activity, String infoText, String msg, InfoDialogListener listener) {
		Bundle args = new Bundle();
		args.putString("title", infoText);
		args.putString("message", msg);
		InfoDialog frag = new InfoDialog();
		frag.setArguments(args);
		frag.setListener(listener);
		try {
			frag.show(activity.getSupportFragmentManager(), frag.TAG);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Activity has been destroyed", e);
		}

	}

	/**
	 * 
	 * Purpose: To deal with values that greater than 1000 which need to be
	 * displayed as 1k+ or 1.1k+ etc.
	 * 
	 */
	public static String getBadgeDisplay(int numberReading) {
		// Divides by 1000 for each unit and keeps the hundreds digit from before that division as
		// one decimal: 1234 gives 1.2K and 1500000 gives 1.5M, while 123456 gives 123K because a
		// three-digit value drops the decimal. Values under 1000, negatives included, are returned
		// unchanged.
		if (numberReading >= 1000) {
			char[] units = { 'K', 'M', 'B', 'T', 'Q' };

			for (char unit : units) {
				int decimalPart = (numberReading % 1000) / 100;
				numberReading /= 1000;

				if (numberReading < 1000) {
					String num = String.valueOf(numberReading);
					if (num.length() < 3) {
						return num + "." + decimalPart + unit;
					} else {
						return num + unit;
					}
				}
			}
			return String.valueOf(numberReading);
		}
		return String.valueOf(numberReading);
	}

	/**
	 * Rounds to the nearest pixel using this context's density; for example 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5.
	 */
	public static int dpToPx(Context ctx, int dp) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * The Handler binds to the calling thread's Looper, so the caller must be on a Looper thread
	 * such as the UI thread. The callback then runs on that thread after delay milliseconds.
	 */
	public static void waitAndRun(long delay, final DoneCallback callback) {
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				if (callback != null)
					callback.done(null);
			}
		};
		h.postDelayed(r, delay);
	}
	
	/**
	 * Case-sensitive substring match of the stored user agent against GOOGLE_BOT; a null or empty
	 * agent gives false.
	 */
	public static boolean isGooglebot(){
		if(userAgent != null && userAgent.contains(Utils.GOOGLE_BOT)){
			return true;
		}
		return false;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String userAgent) {
		Utils.userAgent = userAgent;
	}
}
