/*
 * Forwards a picked end time to updateRateTime with isStart false, using the rate and dialog
 * layout held by the click listener that opened the picker.
 */
package com.valvania.app.timesheethistory;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class RateEndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final RateEndClickListener clickListener;

    RateEndTimeSetListener(RateEndClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker tp, int hr, int min) {
        clickListener.activity.updateRateTime(false, clickListener.rate, hr, min, this.clickListener.view);
    }
}
