package com.valvania.app.timesheethistory;

import android.content.DialogInterface;

import app.util.DialogHelper;

/**
 * Handles the row menu. The indexes match the entry order built in BreakItemClickListener: 0 is
 * edit and 1 is delete.
 */
class BreakItemMenuListener implements DialogInterface.OnClickListener {
    final BreakItemClickListener owner;

    BreakItemMenuListener(BreakItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                owner.activity.showBreakDialog(owner.tb);
                break;

            case 1: {
                String message = owner.activity.getString(R.string.message_delete_item);
                // Deletion waits for confirmation. The confirm listener reaches the break and the
                // activity through this listener.
                DialogHelper.showConfirmDialog(owner.activity, null, message, new BreakDeleteConfirmListener(this), null);
            }
                break;
        }
    }
}
