/*
 * Shows an Edit/Delete list dialog when a pay-rate row is tapped, keeping the activity and rate so
 * RateItemActionListener can act on the chosen entry.
 */
package com.valvania.app.timesheethistory;

import android.view.View;

import app.util.DialogHelper;

import com.valvania.app.timesheethistory.classes.JobPayRate;

class RateItemClickListener implements View.OnClickListener {
    final JobDetailActivity activity;
    final JobPayRate rate;

    RateItemClickListener(JobDetailActivity activity, JobPayRate rate) {
        this.activity = activity;
        this.rate = rate;
    }

    @Override
    public void onClick(View view) {
        // Order matters: RateItemActionListener treats index 0 as edit and 1 as delete.
        CharSequence[] items = new CharSequence[2];
        items[0] = activity.getString(R.string.label_edit);
        items[1] = activity.getString(R.string.label_delete);
        DialogHelper.showListDialog(activity, activity.getString(R.string.action_rate_title), items, new RateItemActionListener(this));
    }
}
