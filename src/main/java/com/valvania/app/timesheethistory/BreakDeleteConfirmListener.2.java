package com.valvania.app.timesheethistory;

import android.content.DialogInterface;

import com.valvania.app.timesheethistory.classes.TimesheetBreak;

import java.util.ArrayList;

/**
 * After confirmation, removes the tapped break from the working list and redraws the rows from a
 * copy of that list.
 */
class BreakDeleteConfirmListener implements DialogInterface.OnClickListener {
    final BreakItemMenuListener owner;

    BreakDeleteConfirmListener(BreakItemMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.owner.activity.breaks.remove(owner.owner.tb);
        owner.owner.activity.showBreaks((ArrayList<TimesheetBreak>) owner.owner.activity.breaks.clone());
    }
}
