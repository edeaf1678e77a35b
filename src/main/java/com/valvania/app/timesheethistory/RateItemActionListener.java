/*
 * Acts on the choice made in a rate's Edit/Delete list. Index 0 reopens the rate dialog on that
 * rate; index 1 asks for confirmation before RateDeleteConfirmListener removes it.
 */
package com.valvania.app.timesheethistory;

import android.content.DialogInterface;

import app.util.DialogHelper;

class RateItemActionListener implements DialogInterface.OnClickListener {
    final RateItemClickListener clickListener;

    RateItemActionListener(RateItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indexes follow the item order built in RateItemClickListener; any other value does
        // nothing.
        switch (which) {
            case 0:
                clickListener.activity.showRateDialog(clickListener.rate);
                break;
            case 1:
                DialogHelper.showConfirmDialog(clickListener.activity, null,
                        clickListener.activity.getString(R.string.confirm_delete_item),
                        new RateDeleteConfirmListener(this), null);
                break;
        }
    }
}
