/*
 * Lets the user change the stored default end time. A tap opens a time picker set to that time,
 * and OvertimeSetListener saves the chosen value and updates the row's label.
 */
package com.valvania.app.timesheethistory;

import model.HourMinute;

import app.util.DateTimeUtils;
import app.util.SettingsStore;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

class OvertimeClickListener implements View.OnClickListener {
    /**
     * These fields are package-private so that OvertimeSetListener can reach the store, the
     * activity and the label. The label may be null.
     */
    final SettingsActivity activity;
    final SettingsStore settingsStore;
    final TextView timeView;

    OvertimeClickListener(SettingsActivity activity, SettingsStore settingsStore, TextView timeView) {
        this.activity = activity;
        this.settingsStore = settingsStore;
        this.timeView = timeView;
    }

    @Override
    public void onClick(View v) {
	    // A fresh HourMinute is made on each tap, so a dialog that was cancelled leaves nothing
	    // behind for the next one.
	    HourMinute time = new HourMinute(settingsStore.getDefaultEndTime());

	    TimePickerDialog timePickerDialog = new TimePickerDialog(
				activity,
				new OvertimeSetListener(this, time),
				time.hour,
				time.minute,
				DateTimeUtils.is24HourFormat(activity));

	    timePickerDialog.show();
    }
}
