/*
 * Callbacks that HTFragmentActivity forwards from its own lifecycle methods, each receiving the
 * activity; implementations are registered through addLifeCycleHook and called in registration
 * order.
 */
package com.lorsato.events.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Implementations must provide all twelve methods; FBUIHelperHook instead extends an adapter and
 * overrides only the ones it needs.
 */
public interface LifeCycleHook {
	public void onCreate(Activity activity, Bundle bundle);
	public void onStart(Activity activity);
	public void onStop(Activity activity);
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	public void onResume(Activity activity);
	public void onSaveInstanceState(Activity activity, Bundle bundle);
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
	public void onPause(Activity activity);
	public void onDestroy(Activity activity);
	public void onResumeFragments(Activity activity);
	public void onPostResume(Activity activity);
	public void onRestart(Activity activity);

}
