/*
 * Shows a custom dialog whose title and message come from the "title" and "message" arguments. Its
 * close button dismisses the dialog and then tells an optional listener. The fragment must be
 * given an arguments bundle, since getArguments is read without a check. The listener is stored
 * only in a field, so it is lost if the framework recreates the fragment.
 */
package com.lorsato.events.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.listener.ErrorDialogCloseListener;

public class ErrorFragment extends DialogFragment {

    private ErrorDialogCloseListener closeListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = getActivity().getLayoutInflater().inflate(R.layout.error_dialog, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        TextView messageTextView = (TextView) view.findViewById(R.id.message);
        Button done = (Button) view.findViewById(R.id.close);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Dismisses before notifying, so the listener runs after the dialog has started
                // closing.
                dismiss();
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        String title = args.getString("title");
        String message = args.getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        titleTextView.setText(title);
        messageTextView.setText(message);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Removes the platform title bar, since the inflated layout has its own title view;
        // requestFeature must run before the dialog's content is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setOnCloseListener(ErrorDialogCloseListener listener) {
        this.closeListener = listener;
    }
}
