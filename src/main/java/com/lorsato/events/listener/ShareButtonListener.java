/*
 * Opens the share chooser for an event. When the event has no facebook share text yet, it shows a
 * cancelable progress dialog and fetches the event from the API. Success shares the returned
 * event, while failure fills every share text locally from the event name and URL and shares the
 * held event. When the texts are already present, the chooser opens at once without a request.
 */
package com.lorsato.events.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.model.Event;
import com.lorsato.events.util.AppChooser;

public class ShareButtonListener implements View.OnClickListener {

	Event event;
	Context context;
	ImageView imageView;
	
	public ShareButtonListener(Context context,Event event, ImageView image) {
		this.context=context;
		this.event=event;
		imageView = image;
	}

	@Override
	public void onClick(View v) {
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.share_loading)
			.setCancelable(true)
			.setView(new ProgressBar(context))
			.create();
		
		// A facebook entry is taken to mean the share texts are present; once the failure path has
		// filled them, later clicks skip the request.
		if (!event.shareMessages.containsKey("facebook")) {
			dialog.show();
			TaskHandler<Event> handler = new TaskHandler<Event>() {
				@Override
				public void handleSuccess(Event obj) {
					dialog.dismiss();
					
					// Shares the event returned by the request, not the held one.
					AppChooser.shareEventChooser(ShareButtonListener.this.context, obj, ShareButtonListener.this.imageView);
					
					super.handleSuccess(obj);
				}
				
				@Override
				public void handleFailure(Exception obj) {
					//The server request failed, so build the share texts locally
					event.shareMessages.put("emailSubject", event.name);
					event.shareMessages.put("title",event.name );
					// The event URL fills the share_message format string, and that same text
					// serves as the message, email body, facebook and twitter text.
					String message = String.format(ShareButtonListener.this.context.getString(R.string.share_message), event.eventURL);
					event.shareMessages.put("message",message);
					event.shareMessages.put("emailBody", message);
					event.shareMessages.put("facebook", message);
					event.shareMessages.put("twitter", message);
					
					dialog.dismiss();
					AppChooser.shareEventChooser(ShareButtonListener.this.context, event, ShareButtonListener.this.imageView);
					
					super.handleFailure(obj);
				}
			};
			LorsaTo.theApp.getApi().getEvent(event.eventId, handler);
		} else {
			AppChooser.shareEventChooser(context, event, imageView);
		}
	}

}
