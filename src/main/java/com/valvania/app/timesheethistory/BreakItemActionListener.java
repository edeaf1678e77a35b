/*
 * Acts on the choice made in a break's Edit/Delete list. Index 0 reopens the break dialog on that
 * break; index 1 asks for confirmation, and BreakDeleteConfirmListener then removes it.
 */
package com.valvania.app.timesheethistory;

import android.content.DialogInterface;

import app.util.DialogHelper;

class BreakItemActionListener implements DialogInterface.OnClickListener {
    final BreakItemClickListener clickListener;

    BreakItemActionListener(BreakItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indexes follow the item order built in BreakItemClickListener; any other value does
        // nothing.
        switch (which) {
            case 0:
                clickListener.activity.showBreakDialog(clickListener.jobBreak);
                break;
            case 1:
                DialogHelper.showConfirmDialog(clickListener.activity,
                        null,
                        clickListener.activity.getString(R.string.confirm_delete_item),
                        new BreakDeleteConfirmListener(this),
                        null);
                break;
        }
    }
}
