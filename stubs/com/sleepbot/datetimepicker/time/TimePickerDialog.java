// Stand-in for the DateTimePicker library's TimePickerDialog (the served library's version extends the
// old support DialogFragment, while the callers show it with an Activity's framework FragmentManager): a
// framework DialogFragment showing a TimePicker; OK hands the chosen time to the OnTimeSetListener.
package com.sleepbot.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {
    private static final String KEY_HOUR = "hour_of_day";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_24H = "is_24_hour_view";

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;
    private boolean vibrate;
    private RadialPickerLayout pickerLayout;

    public TimePickerDialog() {
    }

    /** vibrate is kept but this picker has no haptics. */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
                                               boolean is24HourMode, boolean vibrate) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        dialog.vibrate = vibrate;
        return dialog;
    }

    /** The time the picker shows when it is next shown (or now, if it is showing). */
    public void setStartTime(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        if (pickerLayout != null) {
            pickerLayout.setTime(hourOfDay, minute, is24HourMode);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            hourOfDay = savedInstanceState.getInt(KEY_HOUR, hourOfDay);
            minute = savedInstanceState.getInt(KEY_MINUTE, minute);
            is24HourMode = savedInstanceState.getBoolean(KEY_24H, is24HourMode);
        }
        final RadialPickerLayout layout = new RadialPickerLayout(getActivity());
        layout.setTime(hourOfDay, minute, is24HourMode);
        pickerLayout = layout;
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    hourOfDay = layout.getHours();
                    minute = layout.getMinutes();
                    if (listener != null) {
                        listener.onTimeSet(layout, hourOfDay, minute);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pickerLayout != null) {
            outState.putInt(KEY_HOUR, pickerLayout.getHours());
            outState.putInt(KEY_MINUTE, pickerLayout.getMinutes());
        } else {
            outState.putInt(KEY_HOUR, hourOfDay);
            outState.putInt(KEY_MINUTE, minute);
        }
        outState.putBoolean(KEY_24H, is24HourMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pickerLayout = null;
    }
}
