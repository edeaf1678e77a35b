/*
 * Removes a break from the activity's break list once the user confirms deletion, then redraws the
 * list.
 */
package com.valvania.app.timesheethistory;

import android.content.DialogInterface;

import com.valvania.app.timesheethistory.classes.JobBreak;

import java.util.ArrayList;

class BreakDeleteConfirmListener implements DialogInterface.OnClickListener {
    final BreakItemActionListener actionListener;

    BreakDeleteConfirmListener(BreakItemActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        actionListener.clickListener.activity.breaks.remove(actionListener.clickListener.jobBreak);
        // A copy is passed because showBreaks clears breaks before refilling it from its argument,
        // so passing breaks itself would empty it.
        actionListener.clickListener.activity.showBreaks((ArrayList<JobBreak>)actionListener.clickListener.activity.breaks.clone());
    }
}
