package com.lorsato.events.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.listener.InfoDialogListener;

/**
 * A note with a title, a message and one button, which closes it and calls onConfirm. It expects
 * "title" and "message" in its arguments and uses the error dialog's layout.
 */
public class InfoDialog extends DialogFragment {
	public final String TAG = InfoDialog.class.getSimpleName();
	private InfoDialogListener listener;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = getActivity().getLayoutInflater().inflate(R.layout.error_dialog, null);
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		TextView messageTextView = (TextView) view.findViewById(R.id.message);
		Button ok = (Button) view.findViewById(R.id.close);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				dismiss();
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
		titleTextView.setText(args.getString("title"));
		messageTextView.setText(args.getString("message"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		AlertDialog dialogfrag = builder.create();
		dialogfrag.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialogfrag;
	}

	public void setListener(final InfoDialogListener listener) {
		this.listener = listener;
	}
}
