package com.lorsato.events.view.layout;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that lets one click through and ignores the clicks that follow within a
 * short time, so a double tap does not open a screen twice.
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {

	private static final long MIN_CLICK_INTERVAL = 1000;

	private long lastClickTime = 0;

	public abstract void onSingleClick(AdapterView<?> parent, View view, int position, long id);

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime < MIN_CLICK_INTERVAL) {
			return;
		}
		lastClickTime = now;
		onSingleClick(parent, view, position, id);
	}
}
