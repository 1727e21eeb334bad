/*
 * Writes one debug log line for each activity lifecycle callback the hook receives, tagged with
 * the activity's simple class name so output from several activities can be told apart. The "lch:"
 * prefix marks lines from this hook, and the bundle, request and result arguments are not logged.
 */
package com.lorsato.events.view.activity.hooks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorsato.events.adapter.LifeCycleHookAdapter;

public class LogLifecycleHook extends LifeCycleHookAdapter {
	@Override
	public void onCreate(Activity act, Bundle bundle) {
		// Using the activity class as the tag means a logcat filter on one activity shows its
		// whole sequence, for example onCreate, onStart, onResume, onPostResume.
		Log.d(act.getClass().getSimpleName(), "lch: onCreate");
	}
	
	@Override
	public void onResume(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onResume");
	}
	
	@Override
	public void onSaveInstanceState(Activity act, Bundle bundle) {
		Log.d(act.getClass().getSimpleName(), "lch: onSaveInstanceState");
	}
	
	@Override
	public void onPause(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onPause");
	}
	
	@Override
	public void onDestroy(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onDestroy");
	}
	
	@Override
	public void onStart(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onStart");
	}
	
	@Override
	public void onRestart(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onRestart");
	}
	
	@Override
	public void onStop(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onStop");
	}
	
	@Override
	public void onPostResume(Activity act) {
		Log.d(act.getClass().getSimpleName(), "lch: onPostResume");
	}
	
	@Override
	public void onRestoreInstanceState(Activity act, Bundle bundle) {
		Log.d(act.getClass().getSimpleName(), "lch: onRestoreInstanceState");
	}
	
	@Override
	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		Log.d(act.getClass().getSimpleName(), "lch: onActivityResult");
	}
}
