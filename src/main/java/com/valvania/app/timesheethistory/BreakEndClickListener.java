/*
 * Opens a time picker set to a break's current end time, in 24-hour mode if
 * DateTimeUtils.is24HourFormat says so. BreakEndTimeSetListener then hands the pick to
 * JobDetailActivity.updateBreakTime.
 */
package com.valvania.app.timesheethistory;

import app.util.DateTimeUtils;

import android.app.TimePickerDialog;
import android.view.View;

import com.valvania.app.timesheethistory.classes.JobBreak;

class BreakEndClickListener implements View.OnClickListener {
    final JobDetailActivity activity;
    final JobBreak jobBreak;
    /**
     * The dialog layout whose time labels updateBreakTime refreshes after a pick; a null value
     * just skips that refresh.
     */
    final View view;

    BreakEndClickListener(JobDetailActivity activity, JobBreak jobBreak, View view) {
        this.activity = activity;
        this.jobBreak = jobBreak;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        TimePickerDialog timePicker = new TimePickerDialog(activity,
                new BreakEndTimeSetListener(this),
                jobBreak.endHourMin.hour,
                jobBreak.endHourMin.minute,
                DateTimeUtils.is24HourFormat(activity));
        timePicker.show();
    }
}
