package com.lorsato.events.view.dialog;

import com.lorsato.events.listener.ErrorDialogCloseListener;
import com.lorsato.events.listener.InfoDialogListener;
import com.lorsato.events.view.fragment.ErrorFragment;

/**
 * A note with a title, a message and one button: the error dialog, whose close calls onConfirm.
 * It expects "title" and "message" in its arguments.
 */
public class InfoDialog extends ErrorFragment {
	public final String TAG = InfoDialog.class.getSimpleName();

	public void setListener(final InfoDialogListener listener) {
		setOnCloseListener(new ErrorDialogCloseListener() {
			@Override
			public void onClose() {
				if (listener != null) {
					listener.onConfirm();
				}
			}
		});
	}
}
