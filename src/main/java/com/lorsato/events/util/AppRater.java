/*
 * Decides when to show a rate-the-app dialog and records the user's choice in the "apprater"
 * shared preferences. appLaunched runs once per launch: it bumps the launch count, stamps the
 * first-launch time, and opens the dialog on every third launch once three days have passed since
 * that stamp. Each of the dialog's four buttons sends a tracking event and then either stops
 * future prompts by setting dontshowagain or postpones them by resetting the first-launch stamp.
 */
package com.lorsato.events.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.lorsato.events.R;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.view.fragment.InviteFriendsFragment;

import java.util.HashMap;
import java.util.Map;

public class AppRater {
	public final static String APP_TITLE = "Lorsato";
	public final static String APP_PNAME = "com.lorsato.events";

	/**
	 * Three days in milliseconds is 3 * 86,400,000 = 259,200,000, which still fits in the int
	 * arithmetic used below.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 3;

	/**
	 * Returns the count as read before the increment, or 0 when the user has opted out, in which
	 * case nothing is written. Example: a stored count of 2 gives 2 % 3 == 2, so the stored count
	 * becomes 3 and the dialog opens if three days have passed; the next chance comes when the
	 * read count is 5.
	 */
	public static long appLaunched(final Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        long launchCount = 0;
		if (prefs.getBoolean("dontshowagain", false)) {
			return launchCount;
		}
		
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		launchCount = prefs.getLong("launch_count", 0);
		editor.putLong("launch_count", launchCount + 1);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		long showTime = date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000);

		// Wait at least n days before opening
		if (launchCount % LAUNCHES_UNTIL_PROMPT == 2 && System.currentTimeMillis() >= showTime) {
			// The same editor is passed on so that button clicks write through it. The dialog does
			// not block, so the commit below runs right after it opens.
			showRateDialog(mContext, editor);
		}

		editor.commit();
        return launchCount;
	}

    public static void showRateDialog(final Context mContext) {
        showRateDialog(mContext, null);
    }

    /**
     * A null editor makes this method open its own editor on the same preferences file. The share
     * button casts the context to FragmentActivity, so that button needs an activity of that kind.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editorIn) {
        final SharedPreferences.Editor editor = (editorIn != null)?editorIn:mContext.getSharedPreferences("apprater", 0).edit();
        final Map<String, Object> trackMap = new HashMap<String, Object>();
        trackMap.put("Type", "Rate App");
        TrackingHelper.trackEvent("Viewed Modal", trackMap);
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(R.string.rate_dialog_title);

        View ll = ( (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rate_dialog, null, false);

        ll.findViewById(R.id.rate_stars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Rate App");
                dismissPermanently(dialog, editor);
                // Opens the store listing through the market URI scheme; startActivity throws
                // ActivityNotFoundException if no app handles it.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
            }
        });

        ll.findViewById(R.id.remind_me_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Reminder");
                dismissTemporarily(dialog, editor);
            }
        });
        ll.findViewById(R.id.give_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Feedback");
                dismissPermanently(dialog, editor);
                AppChooser.rateAppChooser(mContext);
            }
        });
        ll.findViewById(R.id.share_the_love).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick("Add Friends");
                dismissPermanently(dialog, editor);
                InviteFriendsFragment inviteFragment = InviteFriendsFragment.newInstance("navPane");
                inviteFragment.show(((FragmentActivity) mContext).getSupportFragmentManager(), "inviteFriends");
            }
        });

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Uses the same Type value as the "Viewed Modal" event, so views and actions on this dialog
     * can be matched up.
     */
    public static void trackClick(String trackType) {
        Map<String, Object> trackMap = new HashMap<String, Object>();
        trackMap.put("Type", "Rate App");
        trackMap.put("Action", trackType);
        TrackingHelper.trackEvent("Acted on Modal", trackMap);
    }

    public static void dismissPermanently(Dialog dialog, SharedPreferences.Editor editor){
        dialog.dismiss();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }

    /**
     * Resetting the first-launch time restarts the three-day wait while keeping the launch count,
     * so the prompt returns at the first launch after that where the read count gives remainder 2.
     */
    public static void dismissTemporarily(Dialog dialog, SharedPreferences.Editor editor){
        dialog.dismiss();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
    }
}
