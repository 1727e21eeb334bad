/*
 * Applies the screen orientation passed to the constructor to an activity as soon as it is
 * created.
 */
package com.lorsato.events.view.activity.hooks;

import android.app.Activity;
import android.os.Bundle;

import com.lorsato.events.adapter.LifeCycleHookAdapter;

public class OrientationLocker extends LifeCycleHookAdapter {
	private int orientation;

	public OrientationLocker(int orientation) {
		this.orientation = orientation;
	}

	@Override
	public void onCreate(Activity act, Bundle bundle) {
		act.setRequestedOrientation(orientation);
	}
}
