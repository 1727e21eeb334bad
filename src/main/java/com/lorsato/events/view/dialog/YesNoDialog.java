/*
 * Dialog fragment with a message and yes/no buttons, whose labels the "yes" and "no" arguments may
 * replace. Yes dismisses and calls onConfirm; No dismisses and calls onClose. The buttonClicked
 * flag tells a button dismiss apart from any other dismiss, which onDismiss routes through the No
 * button.
 */
package com.lorsato.events.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.listener.YesNoDialogListener;

public class YesNoDialog extends DialogFragment {
	public final String TAG = YesNoDialog.class.getSimpleName();
	private YesNoDialogListener listener;
	/**
	 * Set by either button before dismissing, so onDismiss does not route that dismiss through No.
	 */
	private boolean buttonClicked = false;
	/**
	 * Kept as a field so onDismiss can click it.
	 */
	private Button no;
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Bundle b = this.getArguments();
		View view = this.getActivity().getLayoutInflater().inflate(R.layout.yes_no_dialog, null);

		TextView messageTextView = (TextView) view.findViewById(R.id.message);
		Button yes = (Button) view.findViewById(R.id.yes);
		no = (Button) view.findViewById(R.id.no);
		
		yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View buttonView) {
			    // Must be set before dismiss, because dismissing can reach onDismiss.
			    buttonClicked = true;
				dismiss();
				if (listener != null)
					listener.onConfirm();
			}
		});
		
		no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View buttonView) {
				buttonClicked = true;
				dismiss();
				if (listener != null)
					listener.onClose();
			}
		});
		
		String message = b.getString("message");
		String yesButton = b.getString("yes");
		String noButton = b.getString("no");

		// A null label argument keeps the layout's text.
		if(yesButton != null)
			yes.setText(yesButton);
		
		if(noButton != null)
		    no.setText(noButton);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		
		messageTextView.setText(message);
		
		builder.setView(view);
		
		AlertDialog dialogfrag = builder.create();

		dialogfrag.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		return dialogfrag;
	}
	
	public void setListener(final YesNoDialogListener listener) {
		this.listener = listener;
	}

	// Dismissing without a button counts as pressing "no". The dismiss of the fragment's own
	// teardown (the screen is rebuilt or closed, so the fragment is no longer resumed) does not.
	@Override
	public void onDismiss(final DialogInterface dialog) {
	    // performClick runs the No handler, which sets buttonClicked, dismisses and calls onClose.
	    if (!buttonClicked && isResumed())
	        no.performClick();
	    else
	        super.onDismiss(dialog);
	}
	
	@Override
	public void dismiss() {
	    // Dismisses only while the fragment has a fragment manager; otherwise the call does
	    // nothing.
	    if (this.getFragmentManager() != null)
	        super.dismiss();
	}	
}
