/*
 * Forwards a picked end time to updateBreakTime with isStart false, using the break and dialog
 * layout held by the click listener that opened the picker.
 */
package com.valvania.app.timesheethistory;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class BreakEndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final BreakEndClickListener clickListener;

    BreakEndTimeSetListener(BreakEndClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker tp, int hr, int min) {
        clickListener.activity.updateBreakTime(false, clickListener.jobBreak, hr, min, clickListener.view);
    }
}
