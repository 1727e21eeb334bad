/*
 * Gives each callback of LifeCycleHook an empty body that takes the activity as its first
 * argument, so an overriding hook need not call super: the base method does nothing.
 */
package com.lorsato.events.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsato.events.view.activity.LifeCycleHook;

/**
 * A LifeCycleHook that does nothing, so a hook overrides only the callbacks it needs.
 */
public class LifeCycleHookAdapter implements LifeCycleHook {

	@Override
	public void onCreate(Activity activity, Bundle bundle) {
	}

	@Override
	public void onStart(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	/**
	 * Ignores every result, so a hook that starts activities for a result must override this to
	 * see their replies.
	 */
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	/**
	 * Writes nothing into the bundle, so the restore callback finds nothing put there by this
	 * class.
	 */
	@Override
	public void onSaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onDestroy(Activity activity) {
	}

	@Override
	public void onResumeFragments(Activity activity) {
	}

	@Override
	public void onPostResume(Activity activity) {
	}

	@Override
	public void onRestart(Activity activity) {
	}
}
