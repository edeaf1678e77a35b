package com.valvania.app.timesheethistory;

import android.view.View;

import app.util.DialogHelper;

import com.valvania.app.timesheethistory.classes.TimesheetBreak;

/**
 * Row click handler for one listed break. It holds the actual list item, not a copy.
 */
class BreakItemClickListener implements View.OnClickListener {
    final TimesheetDetailActivity activity;
    final TimesheetBreak tb;

    BreakItemClickListener(TimesheetDetailActivity activity, TimesheetBreak tb) {
        this.activity = activity;
        this.tb = tb;
    }

    @Override
    public void onClick(View v) {
        // The entry order must stay in step with the index cases in BreakItemMenuListener.
        CharSequence[] entries = new CharSequence[2];
        entries[0] = activity.getString(R.string.action_edit);
        entries[1] = activity.getString(R.string.action_delete);
        DialogHelper.showListDialog(activity, activity.getString(R.string.action_menu),
                entries, new BreakItemMenuListener(this));
    }
}
