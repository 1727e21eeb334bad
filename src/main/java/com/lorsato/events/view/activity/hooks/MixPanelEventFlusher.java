package com.lorsato.events.view.activity.hooks;

import android.app.Activity;

import com.lorsato.events.adapter.LifeCycleHookAdapter;
import com.lorsato.events.helper.TrackingHelper;

public class MixPanelEventFlusher extends LifeCycleHookAdapter {
    /**
     * Flushes on pause as well as destroy so queued events are sent even if the process is killed
     * after pausing.
     */
    @Override
    public void onPause(Activity act) {
        // Flush all events to our analytic service
        TrackingHelper.flushMixpanel();
    }

    @Override
    public void onDestroy(Activity act) {
        // Flush all events to our analytic service
        TrackingHelper.flushMixpanel();
    }
}
