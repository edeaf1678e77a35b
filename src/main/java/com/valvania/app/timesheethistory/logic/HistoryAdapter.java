/*
 * Shows BackupEntry objects as rows of a single layout and exposes them to context menus through
 * ItemProvider. Binding converts each row's params for the SuperSLiM layout manager and then hands
 * the entry to HistoryViewHolder.bindItem, which fills the row's views.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;

import model.BackupEntry;

public class HistoryAdapter extends RecyclerView.Adapter implements ItemProvider {

    private final ArrayList<BackupEntry> items;

    public HistoryAdapter(Context context, ArrayList<BackupEntry> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null instead of throwing; a negative position still
        // reaches get and throws.
        return items.size() > position ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same entry gets a different id when rows are
        // inserted above it.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHistoryHolder((HistoryViewHolder) viewHolder, position);
    }

    public void bindHistoryHolder(HistoryViewHolder viewHolder, int position) {
        final BackupEntry item = items.get(position);

            View convertView = viewHolder.itemView;

            // Converts the row params so that each row is its own linear section starting at its
            // own position.
            LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(convertView.getLayoutParams());
            lp.setSlm(LinearSLM.ID);
            lp.setFirstPosition(position);

        convertView.setLayoutParams(lp);
            viewHolder.bindItem(item);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            // The view type is ignored, and every row uses the same layout.
            final View view = inflater.inflate(R.layout.item_perioden, viewGroup, false);
            return new HistoryViewHolder(view);
    }
}
