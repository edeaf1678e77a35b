/*
 * Forwards a picked start time to updateRateTime with isStart true, using the rate and dialog
 * layout held by the click listener that opened the picker.
 */
package com.valvania.app.timesheethistory;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class RateStartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final RateStartClickListener clickListener;

    RateStartTimeSetListener(RateStartClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker tp, int hr, int min) {
        clickListener.activity.updateRateTime(true, clickListener.rate, hr, min, clickListener.view);
    }
}
