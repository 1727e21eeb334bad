/*
 * Shows a title-less dialog with the message from a string resource. Touches that reach the
 * dialog, and touches outside it, cancel it and call the cancel listener, which defaults to a
 * no-op when null.
 */
package com.lorsato.events.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorsato.events.R;

public class FTUEDialog {
    public static void show(final Context context, final int message, DialogInterface.OnCancelListener listener) {
        // A null listener is replaced so setOnCancelListener always receives an object.
        if(listener == null)
            listener = new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                }
            };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.ftue_dialog, null);
        Dialog d = new Dialog(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Cancels first, which runs the cancel listener, then lets the base class handle
                // the event.
                cancel();
                return super.onTouchEvent(event);
            }
        };
        // Window features must be requested before the content view is set, so this comes before
        // setContentView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(true);

        ((TextView) v.findViewById(R.id.ftue_dialog_message)).setText(context.getString(message));
        d.setOnCancelListener(listener);
        d.setContentView(v);
        d.show();
    }
}
