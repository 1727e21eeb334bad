/*
 * Guards an activity at creation: when the user is neither logged in nor has a pending login
 * intent, it sends them back to MainFragmentActivity and finishes the current activity.
 */
package com.lorsato.events.view.activity.hooks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorsato.events.adapter.LifeCycleHookAdapter;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.view.activity.LifeCycleHook;
import com.lorsato.events.view.activity.MainFragmentActivity;

public class LoginChecker extends LifeCycleHookAdapter implements LifeCycleHook {
	private static final String TAG = LoginChecker.class.getSimpleName();

	@Override
	public void onCreate(Activity act, Bundle savedInstanceState) {
		if(!HTLoginManager.getInstance().isLoggedIn() && !HTLoginManager.getInstance().hasPendingIntent()) {
			Log.d(TAG, "Not loggedin, redirecting to main");
			// User is not logged in, send them to the main activity
			Intent i = new Intent(act, MainFragmentActivity.class);
			// CLEAR_TOP removes activities above an existing MainFragmentActivity in the task, and
			// SINGLE_TOP reuses that instance instead of creating another.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					   Intent.FLAG_ACTIVITY_SINGLE_TOP);
			act.startActivity(i);
			act.finish();
		}
	}
}
