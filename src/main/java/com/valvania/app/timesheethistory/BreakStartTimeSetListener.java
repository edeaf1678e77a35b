/*
 * Forwards a picked start time to updateBreakTime with isStart true, using the break and dialog
 * layout held by the click listener that opened the picker.
 */
package com.valvania.app.timesheethistory;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class BreakStartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final BreakStartClickListener clickListener;

    BreakStartTimeSetListener(BreakStartClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker tp, int hr, int min) {
        clickListener.activity.updateBreakTime(true, clickListener.jobBreak, hr, min, clickListener.view);
    }
}
