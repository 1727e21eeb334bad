package com.lorsato.events.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorsato.events.R;
import com.lorsato.events.util.FacebookUtils;

/**
 * The "connect to use this" prompt for features that need a social login.
 */
public final class AuthUpsell {

	private AuthUpsell() {
	}

	/**
	 * Shows the given message with Connect and Later. Connect opens a Facebook session with the
	 * read permissions; the activity's Facebook session watcher then links the account and
	 * HT_LOGIN follows. The context must be an Activity.
	 */
	public static void showDialog(final Context context, int messageResId) {
		new AlertDialog.Builder(context)
				.setMessage(messageResId)
				.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Session.openActiveSession((Activity) context, true, FacebookUtils.getReadPermissions(),
								new Session.StatusCallback() {
									// The session watcher of the activity handles the result.
									@Override
									public void call(Session session, SessionState state, Exception exception) {}
								});
					}
				})
				.setNegativeButton(R.string.later, null)
				.show();
	}
}
