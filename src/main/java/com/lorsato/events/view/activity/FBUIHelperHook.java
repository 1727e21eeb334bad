/*
 * Connects the Facebook UiLifecycleHelper to the activity hook scheme by forwarding each lifecycle
 * callback it overrides to a single helper instance, which getLogger also exposes for app-event
 * logging.
 */
package com.lorsato.events.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.AppEventsLogger;
import com.facebook.UiLifecycleHelper;
import com.lorsato.events.adapter.LifeCycleHookAdapter;
import com.lorsato.events.util.FacebookUtils;

public class FBUIHelperHook extends LifeCycleHookAdapter {

	private UiLifecycleHelper fbhelper;

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		// The helper is built here only, so onCreate must run before any other forwarded callback
		// or getLogger; the activity must be a FragmentActivity for the cast.
		fbhelper = new UiLifecycleHelper(activity, FacebookUtils.getStatusCallback((FragmentActivity) activity));
		fbhelper.onCreate(savedInstanceState);
	}

	@Override
	public void onResume(Activity activity) {
		fbhelper.onResume();
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
		fbhelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause(Activity activity) {
		fbhelper.onPause();
	}

	@Override
	public void onDestroy(Activity activity) {
		fbhelper.onDestroy();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		fbhelper.onActivityResult(requestCode, resultCode, data);
	}

	public AppEventsLogger getLogger() {
		return fbhelper.getAppEventsLogger();
	}

}
