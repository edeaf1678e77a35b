/*
 * Removes a pay rate from the activity's payRates once the user confirms deletion, then redraws
 * the rate list.
 */
package com.valvania.app.timesheethistory;

import android.content.DialogInterface;

import com.valvania.app.timesheethistory.classes.JobPayRate;

import java.util.ArrayList;

class RateDeleteConfirmListener implements DialogInterface.OnClickListener {
    private final RateItemActionListener actionListener;

    RateDeleteConfirmListener(RateItemActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        actionListener.clickListener.activity.payRates.remove(actionListener.clickListener.rate);
        // A copy is passed because showPayRates clears payRates before refilling it from its
        // argument.
        actionListener.clickListener.activity.showPayRates((ArrayList<JobPayRate>)actionListener.clickListener.activity.payRates.clone());
    }
}
