/*
 * Shows an Edit/Delete list dialog when a row of the break list is tapped, keeping the activity
 * and break so BreakItemActionListener can act on the chosen entry.
 */
package com.valvania.app.timesheethistory;

import android.view.View;

import app.util.DialogHelper;

import com.valvania.app.timesheethistory.classes.JobBreak;

class BreakItemClickListener implements View.OnClickListener {
    final JobDetailActivity activity;
    final JobBreak jobBreak;

    BreakItemClickListener(JobDetailActivity activity, JobBreak jobBreak) {
        this.activity = activity;
        this.jobBreak = jobBreak;
    }

    @Override
    public void onClick(View view) {
        // Order matters: BreakItemActionListener treats index 0 as edit and 1 as delete.
        CharSequence[] items = new CharSequence[2];
        items[0] = activity.getString(R.string.label_edit);
        items[1] = activity.getString(R.string.label_delete);
        DialogHelper.showListDialog(activity, activity.getString(R.string.action_item_title), items, new BreakItemActionListener(this));
    }
}
