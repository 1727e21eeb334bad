/*
 * Lets the user pick a date and a time on two ViewPager pages, with tab views that switch pages.
 * Both pickers edit one Calendar, created from the initial millis in the default time zone. The
 * time page writes hour and minute on every change. The date page writes year, month and day only
 * when Done is pressed. Done rejects any instant before now with a toast; otherwise it passes the
 * calendar to the callback and dismisses. The pages are created in onAttach, so they exist before
 * onCreateView builds the pager over them.
 */
package com.lorsato.events.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorsato.events.R;
import com.lorsato.events.interfaces.DateTimeCallback;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.layout.NestedFragment;

import org.joda.time.LocalDate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DateTimeDialog extends DialogFragment {

    /**
     * Reflective handle to Fragment's private child fragment manager field; it stays null when the
     * lookup fails, and onDetach then skips the reset.
     */
    private static final Field sChildFragmentManagerField;

    static
    {
        Field f = null;
        try
        {
            // getDeclaredField looks only at fields declared on Fragment itself; setAccessible
            // lets onDetach write the private field.
            f = Fragment.class.getDeclaredField( "mChildFragmentManager" );
            f.setAccessible( true );
        }
        catch ( NoSuchFieldException e )
        {
            // On failure f stays null, which is the value stored below.
            e.printStackTrace();
        }
        sChildFragmentManagerField = f;
    }

    /**
     * The calendar being edited; both picker pages receive this same object, so their writes land
     * in it directly.
     */
    Calendar time;
    /**
     * Index 0 is the date page and index 1 the time page, matching pager positions and tab clicks.
     */
    Fragment[] frags;
    /**
     * Chooses between the start and end strings for the title and description.
     */
    boolean isEnd;
    DateTimeCallback setTime;

    /**
     * Set in onAttach and used for inflating, resources and toasts.
     */
    FragmentActivity activity;
    View timeTab;
    View dateTab;

    /**
     * The initial value is epoch millis read in the default time zone; fields the pickers never
     * set, such as seconds, keep this value.
     */
    public DateTimeDialog(final long initial, final boolean isEnd, final DateTimeCallback setTime) {
        this.time = Calendar.getInstance(TimeZone.getDefault());
        this.time.setTimeInMillis(initial);
        this.frags = new Fragment[2];
        this.isEnd = isEnd;
        this.setTime = setTime;
    }

    // Drops the child fragment manager so a detached dialog can be attached again
    @Override
    public void onDetach()
    {
        super.onDetach();
        if ( sChildFragmentManagerField != null )
        {
            try
            {
                sChildFragmentManagerField.set( this, null );
            }
            catch ( Exception e )
            {
                // Failures while clearing the field are printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity; any other Activity makes this cast throw.
        this.activity = (FragmentActivity)activity;
        // New page fragments are made on each attach, each bound to the dialog's calendar and to a
        // callback that copies the fields it owns.
        frags[0] = new HTDatePicker(time, new DateTimeCallback() {
            @Override
            public void selected(Calendar time) {
                // Only the date fields are copied, so the hour and minute from the time page are
                // kept.
                DateTimeDialog.this.time.set(Calendar.YEAR, time.get(Calendar.YEAR));
                DateTimeDialog.this.time.set(Calendar.MONTH, time.get(Calendar.MONTH));
                DateTimeDialog.this.time.set(Calendar.DAY_OF_MONTH, time.get(Calendar.DAY_OF_MONTH));
            }
        });
        frags[1] = new HTTimePicker(time, new DateTimeCallback() {
            @Override
            public void selected(Calendar time) {
                // Seconds and millis are left alone: an initial 10:07:42 changed to 10:35 becomes
                // 10:35:42.
                DateTimeDialog.this.time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                DateTimeDialog.this.time.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(isEnd ? R.string.pick_end_time : R.string.pick_start_time);
        getDialog().setCanceledOnTouchOutside(true);
        // Inflated with the activity's inflater and no parent; the view is returned as the
        // dialog's content.
        View view = activity.getLayoutInflater().inflate(R.layout.datetime_picker, null, false);

        final ViewPager pager = (ViewPager) view.findViewById(R.id.datetime_pager);
        ((TextView)view.findViewById(R.id.datetime_picker_description))
                .setText(isEnd ? R.string.create_event_end_description : R.string.create_event_start_description);

        // The page listener registered here reads dateTab and timeTab, which setupTabs assigns
        // next; it reads them only on a later page change.
        setupPager(pager);
        setupTabs(view, pager);
        setupExitButtons(view);

        return view;
    }

    private void setupTabs(View view, final ViewPager pager) {
        dateTab = view.findViewById(R.id.datetime_picker_date_tab);
        timeTab = view.findViewById(R.id.datetime_picker_time_tab);
        dateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
            }
        });
        timeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1);
            }
        });
    }

    private void setupExitButtons(View view) {
        view.findViewById(R.id.datetime_picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HTDatePicker)frags[0]).setDate();
                // Compares against the current instant, so today's date with an hour already past
                // is rejected.
                if(time.getTimeInMillis() < System.currentTimeMillis())
                    Utils.showToast(activity, R.string.time_selected_error);
                else {
                    // The callback receives the dialog's own Calendar instance, not a copy.
                    setTime.selected(time);
                    getDialog().dismiss();
                }
            }
        });
        view.findViewById(R.id.datetime_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
    }

    private void setupPager(ViewPager pager) {
        // The pages are children of this dialog fragment, so they use its child fragment manager.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return frags[position];
            }

            @Override
            public int getCount() {
                // Fixed at two to match the length of frags.
                return 2;
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The selected page's tab gets the theme color and the other tab gets dark grey.
                Resources res = activity.getResources();
                if (position == 0) {
                    dateTab.setBackgroundColor(res.getColor(R.color.create_event_theme));
                    timeTab.setBackgroundColor(res.getColor(R.color.dark_grey));
                } else {
                    dateTab.setBackgroundColor(res.getColor(R.color.dark_grey));
                    timeTab.setBackgroundColor(res.getColor(R.color.create_event_theme));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Static, so it reaches the calendar and callback only through the references passed in.
     */
    private static class HTDatePicker extends NestedFragment {

        DatePicker picker;
        Calendar cal;
        DateTimeCallback callback;

        public HTDatePicker(final Calendar c, final DateTimeCallback callback) {
            cal = c;
            this.callback = callback;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int year = cal.get(Calendar.YEAR);
            final int month = cal.get(Calendar.MONTH);
            final int day = cal.get(Calendar.DAY_OF_MONTH);
            // A DatePickerDialog is built only to borrow its DatePicker widget; that dialog is
            // never shown and has no listener.
            picker = new DatePickerDialog(getActivity(), null, year, month, day).getDatePicker();
            // The minimum is the start of today so today's date stays selectable (the platform's
            // calendar throws when the minimum falls later on the selected day). Earlier days are
            // blocked here, and earlier times are caught by the Done check.
            picker.setMinDate(new LocalDate().toDateTimeAtStartOfDay().getMillis());
            // Hides the calendar view, leaving the picker's other controls.
            picker.setCalendarViewShown(false);
            return picker;
        }

        /**
         * DatePicker months are zero-based like Calendar.MONTH, so the values copy across
         * unchanged.
         */
        public void setDate() {
            cal.set(Calendar.YEAR, picker.getYear());
            cal.set(Calendar.MONTH, picker.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
            callback.selected(cal);
        }
    }

    private class HTTimePicker extends NestedFragment implements TimePicker.OnTimeChangedListener {

        /**
         * Five-minute steps give 60 / 5 = 12 spinner positions, indexes 0 to 11.
         */
        private static final int TIME_PICKER_INTERVAL = 5;

        /**
         * Minutes per step of the picker's minute value: TIME_PICKER_INTERVAL, or 1 where the
         * picker has no minute spinner to reshape (such as the clock-style picker).
         */
        int minuteStep = TIME_PICKER_INTERVAL;

        Calendar cal;
        DateTimeCallback callback;

        public HTTimePicker(final Calendar c, final DateTimeCallback callback) {
            cal = c;
            this.callback = callback;
        }

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final int hour = cal.get(Calendar.HOUR_OF_DAY);
            final int minute = cal.get(Calendar.MINUTE);
            // Uses the outer dialog's activity, which is why this class is not static.
            TimePicker timePicker = new TimePicker(activity);
            timePicker.setCurrentHour(hour);
            // Sets the step index: a minute of 37 gives 37 / 5 = 7, shown as "35" once the spinner
            // is reshaped below.
            timePicker.setCurrentMinute(minute/TIME_PICKER_INTERVAL);
            // The listener is attached after the initial values, so those do not call back (the
            // whole-minute reset below, without the spinner, calls back with the same time). cal
            // keeps its unrounded minute until the user changes the time.
            timePicker.setOnTimeChangedListener(this);
            // The minute spinner shows steps of TIME_PICKER_INTERVAL; its value is the step index
            try {
                // Looks up the platform's internal id for the minute spinner by reflection. Any
                // failure is printed and the picker keeps whole minutes.
                Class<?> rClass = Class.forName("com.android.internal.R$id");
                Field minutePickerField = rClass.getField("minute");
                int minuteId = minutePickerField.getInt(null);
                // If the picker has no view with this id, the result is null and the next line
                // throws into the catch below.
                NumberPicker mMinuteSpinner = (NumberPicker)timePicker.findViewById(minuteId);
                mMinuteSpinner.setMinValue(0);
                // Highest index is 60 / 5 - 1 = 11.
                mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
                List<String> displayedValues = new ArrayList<String>();
                // Labels "00", "05", ... "55": twelve entries, one per index from 0 to 11.
                for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                    displayedValues.add(String.format("%02d", i));
                }
                mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
            } catch (Exception e) {
                e.printStackTrace();
                // The picker keeps its own 0-59 minutes, so its value is the minute itself.
                minuteStep = 1;
                // Puts back the true minute, 37 rather than 7, since the picker now counts whole
                // minutes.
                timePicker.setCurrentMinute(minute);
            }
            return timePicker;
        }

        @Override
        public void onTimeChanged(TimePicker timePicker, int i, int i2) {
            // i is the hour of day, 0 to 23.
            cal.set(Calendar.HOUR_OF_DAY, i);
            // i2 is the step index, so index 7 gives 35 minutes (the minute itself without the
            // spinner).
            cal.set(Calendar.MINUTE, i2 * minuteStep);
            callback.selected(cal);
        }
    }
}
