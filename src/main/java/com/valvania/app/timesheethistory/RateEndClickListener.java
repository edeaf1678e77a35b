/*
 * Opens a time picker set to a pay rate's current end time, in 24-hour mode if
 * DateTimeUtils.is24HourFormat says so. RateEndTimeSetListener then sends the pick to
 * updateRateTime.
 */
package com.valvania.app.timesheethistory;

import app.util.DateTimeUtils;

import android.app.TimePickerDialog;
import android.view.View;

import com.valvania.app.timesheethistory.classes.JobPayRate;

class RateEndClickListener implements View.OnClickListener {
    final JobDetailActivity activity;
    final JobPayRate rate;
    /**
     * Dialog layout whose labels updateRateTime refreshes; the refresh is skipped when this is
     * null.
     */
    final View view;

    RateEndClickListener(JobDetailActivity activity, JobPayRate rate, View view) {
        this.activity = activity;
        this.rate = rate;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        TimePickerDialog timePicker = new TimePickerDialog(activity,
                new RateEndTimeSetListener(this),
                rate.endHourMin.hour,
                rate.endHourMin.minute,
                DateTimeUtils.is24HourFormat(activity));
        timePicker.show();
    }
}
