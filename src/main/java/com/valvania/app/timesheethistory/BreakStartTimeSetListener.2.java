package com.valvania.app.timesheethistory;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * Sends the picked time to the activity as the new start of the dialog's break copy.
 */
class BreakStartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final BreakStartClickListener owner;

    BreakStartTimeSetListener(BreakStartClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        owner.activity.updateBreakTime(true, owner.tb, hourOfDay, minute, owner.view);
    }
}
