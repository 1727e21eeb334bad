/*
 * Extends DialogFragment to run a list of dismiss listeners once when the dialog is dismissed in
 * code, cancelled, or dismissed by the dialog itself. After each run the list is replaced with an
 * empty one. So even when two of these paths fire for one closing, such as onCancel followed by
 * onDismiss, each listener is called only once.
 */
package com.lorsato.events.view.fragment;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DismissableDialogFragment extends DialogFragment {
    private List<OnDismissListener> mDismissListeners = new ArrayList<OnDismissListener>();

    /**
     * show only schedules a fragment transaction, so the listener is registered before the dialog
     * can be dismissed. An empty string is used as the tag.
     */
    public DismissableDialogFragment show(FragmentActivity activity, OnDismissListener dismissListener) {
        this.show(activity.getSupportFragmentManager(), "");
        this.addOnDismissListener(dismissListener);

        return this;
    }

    public void addOnDismissListener(OnDismissListener listener) {
        this.mDismissListeners.add(listener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Passes the current dialog so listeners receive the same interface as on the cancel and
        // dismiss paths.
        this.runDismissListeners(this.getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        this.runDismissListeners(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.runDismissListeners(dialog);
    }

    private void runDismissListeners(DialogInterface dialog) {
        for (OnDismissListener listener : this.mDismissListeners) {
            listener.onDismiss(dialog);
        }

        // Resetting the list makes listeners one-shot; any later closing path finds nothing to
        // run.
        this.mDismissListeners = new ArrayList<OnDismissListener>();
    }
}
