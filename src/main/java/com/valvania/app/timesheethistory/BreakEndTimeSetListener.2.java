package com.valvania.app.timesheethistory;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * Sends the picked time to the activity as the new end of the dialog's break copy.
 */
class BreakEndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final BreakEndClickListener owner;

    BreakEndTimeSetListener(BreakEndClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        owner.activity.updateBreakTime(false, owner.tb, hourOfDay, minute, owner.view);
    }
}
