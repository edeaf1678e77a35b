/*
 * Turns arrays of history items into the rows of a sectioned RecyclerView list laid out by the
 * SuperSLim layout manager. Each row keeps its item, its view type and a link to the most recent
 * total header before it in the same batch. bindHolder turns that link into the section's first
 * position. The constructor, append and prepend build rows the same way, adding them at the end or
 * the front, and the two mutators then notify the RecyclerView of the inserted range. Clicks from
 * holders created here are forwarded to the abstract onItemClicked.
 */
package com.valvania.app.timesheethistory.logic;

import model.HistoryItem;
import model.ViewType;

import app.util.DateTimeUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Date;

public abstract class TimesheetSectionAdapter extends RecyclerView.Adapter {
    private static class SectionRow {
        public ViewType type;
        public HistoryItem data;
        /**
         * Total header that opens this row's section. It is null for headers themselves and for
         * rows that come before any header in their batch.
         */
        public SectionRow header;

        public SectionRow(HistoryItem data, ViewType type, SectionRow header) {
            this.type = type;
            this.data = data;
            this.header = header;
        }
    }

    private final ArrayList<SectionRow> entries;

    public TimesheetSectionAdapter(Context context, HistoryItem[] items) {
        this.entries = new ArrayList<>();

        SectionRow header = null;

        for (HistoryItem data : items) {
            switch (data.viewType) {
                case VIEW_TYPE_HEADER: {
                    // A total header starts a new section, and every following row in the batch up
                    // to the next header points to it.
                    header = new SectionRow(data, data.viewType, null);
                    this.entries.add(header);
                    break;
                }

                case VIEW_TYPE_MONTH_HEADER:
                case VIEW_TYPE_DAY_HEADER:
                case VIEW_TYPE_ITEM:
                case VIEW_TYPE_ITEM_EX: {
                    this.entries.add(new SectionRow(data, data.viewType, header));
                    break;
                }
            }
        }
    }

    abstract public void onItemClicked(int jobId, Long timesheetId, Long date);

    public HistoryItem getFirstItem() {
        // Throws IndexOutOfBoundsException when no rows exist, as does getLastItem.
        return entries.get(0).data;
    }

    public HistoryItem getItem(int position) {
        return entries.get(position).data;
    }

    /**
     * Linear scan that considers only day header rows and compares by calendar day. It returns the
     * first match's index, or 0 when none matches, which is the same as the first row's position.
     */
    public int findDayIndex(Date date) {
        for (SectionRow row : this.entries) {
            if (row.type == ViewType.VIEW_TYPE_DAY_HEADER) {
                if (DateTimeUtils.areSameDay(row.data.date, date)) {
                    return this.entries.indexOf(row);
                }
            }
        }

        return 0;
    }

    public HistoryItem getLastItem() {
        return entries.get(entries.size() - 1).data;
    }

    public void bindHolder(ItemViewHolder holder, int position) {
        SectionRow row = this.entries.get(position);

        View itemView = holder.itemView;
        holder.bind(row.data, position);

        final LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(itemView.getLayoutParams());

        lp.setSlm(LinearSLM.ID);
        // SuperSLim groups rows by the adapter position of their section's first row. A row under
        // a header gets the header's index, found by a linear indexOf, while a header or a row
        // without a header uses its own position. Example: a header at 0 with rows at 1 and 2
        // gives all three first position 0.
        lp.setFirstPosition(row.header != null ? entries.indexOf(row.header) : position);

        itemView.setLayoutParams(lp);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutType;

        // Total headers use the day header layout, month headers use their own, and all other
        // types share the day layout.
        if (ViewType.VIEW_TYPE_HEADER.getValue() == viewType) {
            layoutType = R.layout.list_day_header;
        } else if (ViewType.VIEW_TYPE_MONTH_HEADER.getValue() == viewType) {
            layoutType = R.layout.list_month_header;
        } else {
            layoutType = R.layout.list_day;
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutType, parent, false);

        // The anonymous holder routes onRowClick to this adapter's onItemClicked, so subclasses
        // implement only one callback.
        return new ItemViewHolder(itemView, viewType) {
            @Override
            public void onRowClick(int jobId, Long timesheetId, Long date) {
                TimesheetSectionAdapter.this.onItemClicked(jobId, timesheetId, date);
            }
        };
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        return entries.get(position).type.getValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemViewHolder) holder, position);
    }


    public void append(HistoryItem[] items) {
        int previousPosition = entries.size();
        // header starts at null for each batch. Appended rows before the batch's first header are
        // therefore not joined to the last existing section, and bindHolder uses their own
        // positions.
        SectionRow header = null;

        for (HistoryItem data : items) {
            switch (data.viewType) {
                case VIEW_TYPE_HEADER: {
                    header = new SectionRow(data, data.viewType, null);
                    this.entries.add(header);
                    break;
                }

                case VIEW_TYPE_MONTH_HEADER:
                case VIEW_TYPE_DAY_HEADER:
                case VIEW_TYPE_ITEM:
                case VIEW_TYPE_ITEM_EX: {
                    SectionRow row = new SectionRow(data, data.viewType, header);
                    this.entries.add(row);
                    break;
                }
            }
        }

        // Example: with 10 existing rows and 4 new ones, this reports positions 10 to 13 as
        // inserted.
        notifyItemRangeInserted(previousPosition, entries.size() - previousPosition);
    }

    /**
     * Items are inserted at the front in their given order, and every existing row shifts down by
     * one for each item kept. Rows that come before the first header in items get a null header.
     */
    public void prepend(HistoryItem[] items) {
        SectionRow header = null;
        int index = 0;

        for (HistoryItem data : items) {
            switch (data.viewType) {
                case VIEW_TYPE_HEADER: {
                    header = new SectionRow(data, data.viewType, null);
                    // Each item goes in at the running index, so the batch keeps its order ahead
                    // of the existing rows.
                    this.entries.add(index, header);
                    break;
                }

                case VIEW_TYPE_MONTH_HEADER:
                case VIEW_TYPE_DAY_HEADER:
                case VIEW_TYPE_ITEM:
                case VIEW_TYPE_ITEM_EX: {
                    SectionRow row = new SectionRow(data, data.viewType, header);
                    this.entries.add(index, row);
                    break;
                }
            }
            index++;
        }
        // For 3 items this reports positions 0 to 2. Because bindHolder looks up header positions
        // with indexOf at bind time, shifted rows still resolve to their header's new index.
        notifyItemRangeInserted(0, index);
    }
}
