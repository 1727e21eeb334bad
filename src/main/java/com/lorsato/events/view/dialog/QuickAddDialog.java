/*
 * Dialog fragment with a message taken from the "message" argument, a text field and Add and
 * Cancel buttons. Add dismisses and passes the entered text to the callback; Cancel dismisses and
 * passes null. The callback is held only in a field set by setCallback, so without that call the
 * buttons only dismiss.
 */
package com.lorsato.events.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsato.events.R;
import com.lorsato.events.interfaces.StringCallback;

public class QuickAddDialog extends DialogFragment {
    public final String TAG = QuickAddDialog.class.getSimpleName();
    private StringCallback callback;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The fragment must be given an arguments bundle; a missing "message" key gives null,
        // which the TextView shows as empty.
        final Bundle b = this.getArguments();
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.quick_add_dialog, null);

        TextView messageTextView = (TextView) view.findViewById(R.id.message);
        Button add = (Button) view.findViewById(R.id.add);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        final EditText text = (EditText) view.findViewById(R.id.text);

        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View buttonView) {
                // The dialog is dismissed before the callback runs.
                dismiss();
                if (callback != null)
                    callback.done(text.getText().toString());
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View buttonView) {
                dismiss();
                if (callback != null)
                    callback.done(null);
            }
        });

        String message = b.getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        messageTextView.setText(message);

        builder.setView(view);

        AlertDialog dialogfrag = builder.create();

        // Requested on the created dialog before it is shown, which removes the title area.
        dialogfrag.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialogfrag;
    }

    public void setCallback(final StringCallback callback) {
        this.callback = callback;
    }

}
