/*
 * Opens a time picker set to a break's current start time, in 24-hour mode if
 * DateTimeUtils.is24HourFormat says so. BreakStartTimeSetListener then hands the pick to
 * JobDetailActivity.updateBreakTime.
 */
package com.valvania.app.timesheethistory;

import app.util.DateTimeUtils;

import android.app.TimePickerDialog;
import android.view.View;

import com.valvania.app.timesheethistory.classes.JobBreak;

class BreakStartClickListener implements View.OnClickListener {
    final JobDetailActivity activity;
    final JobBreak jobBreak;
    /**
     * The dialog layout whose time labels updateBreakTime refreshes after a pick; a null value
     * just skips that refresh.
     */
    final View view;

    BreakStartClickListener(JobDetailActivity activity, JobBreak jobBreak, View view) {
        this.activity = activity;
        this.jobBreak = jobBreak;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        TimePickerDialog timePicker = new TimePickerDialog(activity,
                new BreakStartTimeSetListener(this),
                jobBreak.startHourMin.hour,
                jobBreak.startHourMin.minute,
                DateTimeUtils.is24HourFormat(activity));
        timePicker.show();
    }
}
