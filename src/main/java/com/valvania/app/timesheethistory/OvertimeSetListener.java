/*
 * Handles the time picked in the dialog that OvertimeClickListener opens. It saves the time as the
 * default end time and shows it in that listener's label when there is one.
 */
package com.valvania.app.timesheethistory;

import model.HourMinute;

import app.util.DateTimeUtils;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class OvertimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final OvertimeClickListener listener;
    final HourMinute time;

    OvertimeSetListener(OvertimeClickListener listener, HourMinute time) {
        this.listener = listener;
        this.time = time;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        time.hour = hourOfDay;
        time.minute = minute;
        // The value is saved before the label is touched, so the setting changes even when no
        // label exists.
        listener.settingsStore.setDefaultEndTime(time.toHours());
        if (listener.timeView != null) {
            listener.timeView.setText(DateTimeUtils.formatTimeOfDay(listener.activity, hourOfDay, minute));
        }
    }
}
