/*
 * Handles a not-interested click on an event. It gives button feedback when the view is an
 * IButton, shows a short toast, asks the API to hide the event and tracks the move from the
 * current status. It then sets the status to NOT_INTERESTED and drops the event from the list.
 * Tracking runs before the status changes so that it records the old status.
 */
package com.lorsato.events.listener;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.EventListAdapter;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Interest;
import com.lorsato.events.view.layout.IButton;

public class NotInterestedButtonListener implements View.OnClickListener {

	Event event;
	EventListAdapter adapter;
	Context context;
	String source;
	
	public NotInterestedButtonListener(Context context,Event event,EventListAdapter adapter, String source) {
		this.event=event;
		this.adapter=adapter;
		this.context=context;
		this.source = source;
	}
	
	@Override
	public void onClick(View v) {
		if(v!=null && v instanceof IButton) {
			((IButton)v).click();
		}
		
		Toast.makeText(context, context.getString(R.string.not_interested), Toast.LENGTH_SHORT).show();
		// Tell the api
		LorsaTo.theApp.getApi().hideEvent(event, true, null);
		
		//Track the interest action
		TrackingHelper.trackInterestedEvent("Event Feed", Interest.NOT_INTERESTED.toString(), event.getUserInterestStatus(), event);
		
		//Update Ui
		event.setUserInterestStatus(Interest.NOT_INTERESTED);
		// A null adapter still hides and tracks the event but leaves any list untouched.
		if (adapter != null) {
			adapter.removeEvent(event);
			adapter.notifyDataSetChanged();
		}
	}

}
