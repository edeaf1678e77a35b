/*
 * RecyclerView that gives context-menu handlers the adapter position, id and model item of the
 * long-pressed row.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewWithContextMenu extends RecyclerView {

    private RecyclerContextMenuInfo mContextMenuInfo;

    public RecyclerViewWithContextMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Returns the info stored by the latest showContextMenuForChild call, which the framework
        // reads while building the menu.
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        // A row without an adapter position, such as one being removed, gets no menu.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            // The adapter must implement ItemProvider, as HistoryAdapter and JobAdapter do.
            final ItemProvider itemProvider = (ItemProvider) getAdapter();
            final Object item = itemProvider != null ? itemProvider.getItem(longPressPosition) : null;
            mContextMenuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId, item);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    /**
     * Menu handlers read position, id and item directly from these public fields.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public RecyclerContextMenuInfo(int position, long id, Object item) {
            this.position = position;
            this.id = id;
            this.item = item;
        }

        public int position;
        public Object item;
        public long id;
    }
}
