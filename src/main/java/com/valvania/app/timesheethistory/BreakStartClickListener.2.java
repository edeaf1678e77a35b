package com.valvania.app.timesheethistory;

import app.util.DateTimeUtils;

import android.app.TimePickerDialog;
import android.view.View;

import com.valvania.app.timesheethistory.classes.TimesheetBreak;

/**
 * Opens a time picker preset to the break's start. tb is the dialog's working copy, and view is
 * the dialog content whose labels get updated.
 */
class BreakStartClickListener implements View.OnClickListener {
    final TimesheetDetailActivity activity;
    final TimesheetBreak tb;
    final View view;
    BreakStartClickListener(TimesheetDetailActivity activity, TimesheetBreak b, View v) {
        this.activity = activity;
        this.tb = b;
        this.view = v;
    }

    @Override
    public void onClick(View v) {
        TimePickerDialog dialog = new TimePickerDialog(activity, new BreakStartTimeSetListener(this), tb.startHourMin.hour, tb.startHourMin.minute, DateTimeUtils.is24HourFormat(activity));
        dialog.show();
    }
}
