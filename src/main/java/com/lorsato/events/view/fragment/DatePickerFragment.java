/*
 * Shows a calendar dialog covering the current moment through 14 days ahead and preselects the
 * time passed to newInstance. Picking a valid day reports it to the listener and closes the
 * dialog. The listener is kept in a field rather than in the arguments, so a fragment recreated by
 * the framework has none until setListener is called again. That is why every listener call is
 * null-checked.
 */
package com.lorsato.events.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;

import com.lorsato.events.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment {

    private static final int SELECTABLE_DAYS_RANGE = 14;
    private DatePickedListener listener;

    public static DatePickerFragment newInstance(final long startTime, DatePickedListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        // Only the start time goes into the arguments; the listener would not survive in a Bundle.
        fragment.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putLong("startDate", startTime);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The range starts now. For example, if today is the 3rd, the range end is the 17th at the
        // same time of day.
        Calendar startDate = Calendar.getInstance(TimeZone.getDefault());
        // Cloned so that moving the selected date does not shift the start of the range.
        Calendar selectedDate = (Calendar) startDate.clone();
        if (getArguments().containsKey("startDate")) {
            selectedDate.setTime(new Date(getArguments().getLong("startDate")));
        }
        Calendar rangeEnd = (Calendar) startDate.clone();
        rangeEnd.add(Calendar.DATE, SELECTABLE_DAYS_RANGE);

        CalendarPickerView calView = (CalendarPickerView) getActivity().getLayoutInflater().inflate(R.layout.calendar_dialog, null, false);
        calView.init(startDate.getTime(), rangeEnd.getTime());
        try {
            // The picker throws IllegalArgumentException for a day outside its range, which is
            // handled below.
            calView.selectDate(selectedDate.getTime());
        } catch (IllegalArgumentException e) {
            // The picker rejects a day outside its range (a start date on a past day, or beyond
            // the range); the calendar then opens with no day preselected.
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(calView)
                .create();

        calView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                if (listener != null) {
                    listener.onDatePicked(date);
                }
                // Closes the dialog after every valid pick, whether or not a listener is present.
                dialog.dismiss();
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });

        // A tap outside the range gives a 50 ms vibration instead of a selection, and the dialog
        // stays open.
        calView.setOnInvalidDateSelectedListener(new CalendarPickerView.OnInvalidDateSelectedListener() {
            @Override
            public void onInvalidDateSelected(Date date) {
                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            }
        });

        return dialog;
    }

    public void setListener(DatePickedListener listener) {
        this.listener = listener;
    }

    public static interface DatePickedListener {
        public void onDatePicked(Date date);
    }
}
