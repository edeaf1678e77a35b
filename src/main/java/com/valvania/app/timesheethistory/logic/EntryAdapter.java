/*
 * Turns a mixed list of HistoryItem rows into RecyclerView rows: PeriodItem entries become headers
 * with a date and title, and JobTotalsItem entries become job totals with hours and optional
 * amounts. The adapter keeps and edits the same list object passed to its constructor, and
 * notifies the view after each append or prepend. bindItem fills only the views that the inflated
 * layout has, then tags every row for the SuperSLiM layout manager.
 */
package com.valvania.app.timesheethistory.logic;

import app.ui.timesheet.TimesheetPeriodFragment;
import app.util.DateTimeUtils;
import app.util.NumberFormatUtils;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import model.HistoryItem;
import model.JobTotalsItem;
import model.PeriodItem;
import model.ViewType;

public abstract class EntryAdapter extends RecyclerView.Adapter {

	private final List<HistoryItem> items;
	private final TimesheetPeriodFragment.OnListFragmentInteractionListener listener;
	private final Context context;

	public EntryAdapter(Context context, List<HistoryItem> items,
	               TimesheetPeriodFragment.OnListFragmentInteractionListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	public HistoryItem getFirstItem()
	{
		return items.get(0);
	}

	public HistoryItem getItem(int position) { return items.get(position); }

	public int findHeaderPosition(Date date)
	{
		HistoryItem item, item2;
		// Walks adjacent pairs and stops one short of the end so that item i + 1 always exists; a
		// list with zero or one item skips the loop and returns 0.
		for ( int i = 0; i < items.size() - 1; i++)
		{
			item = items.get(i);
			item2 = items.get(i + 1);

			if(DateTimeUtils.isInRange(date, item.date, item2.date))
			{
				// Once a pair brackets the date, this scans backward from i to the nearest header;
				// if none lies above, the outer loop goes on with later pairs.
				for(int x = i; x >= 0; x--) {
					item = items.get(x);
					if(item.viewType == ViewType.VIEW_TYPE_HEADER)
						return x;
				}
			}
		}

		// 0 is returned both when no pair brackets the date and when the header found is at index
		// 0.
		return 0;
	}

	public HistoryItem getLastItem()
	{
		return items.get(items.size() - 1);
	}

	public void bindItem(EntryViewHolder holder, int position) {
		HistoryItem item = items.get(position);
		holder.entry = item;

		// Both the holder's view type and the item's class must match; a mismatched pair skips
		// content binding and only gets the layout params below.
		if (ViewType.VIEW_TYPE_HEADER.getValue() == holder.getItemViewType()
				&& item instanceof PeriodItem) {

			PeriodItem period = (PeriodItem) item;

			// Any holder view may be null when the inflated layout lacks that id, so each one is
			// checked before use.
			if (holder.dateText != null) {
				holder.dateText.setText(DateTimeUtils.formatDateOfDate(context, period.date));
			}

			if (holder.titleText != null) {
				holder.titleText.setText(period.title);
			}

		}
		else if (ViewType.VIEW_TYPE_ITEM.getValue() == holder.getItemViewType()
				&& item instanceof JobTotalsItem) {

			final JobTotalsItem job = (JobTotalsItem) item;

			if (holder.titleText != null) {
				holder.titleText.setText(job.getTitle());
				holder.titleText.setTextColor(job.getTextColor());
			}

			if (holder.hoursText != null) {
				String summary = DateTimeUtils.formatHoursMinutes(job.getDuration());

				holder.hoursText.setText(summary);
				holder.hoursText.setTextColor(job.getTextColor());
			}

			if (holder.durationText != null) {
				if (job.isCostVisible()) {
					holder.durationText.setVisibility(View.VISIBLE);

					// With a deduction the text reads "gross - deduction = net", e.g. 100.00,
					// 20.00 and 80.00 give "100.00 - 20.00 = 80.00" in the formatter's currency
					// style; otherwise only the net amount is shown.
					String value = job.hasDeduction()
							? String.format("%s - %s = %s",
									NumberFormatUtils.formatCurrency(job.getGrossAmount(), false),
									NumberFormatUtils.formatCurrency(job.getDeduction(), false),
									NumberFormatUtils.formatCurrency(job.getNetAmount(), false))
							: NumberFormatUtils.formatCurrency(job.getNetAmount(), false);

					holder.durationText.setText(value);
					holder.durationText.setTextColor(job.getTextColor());

				} else {
					holder.durationText.setVisibility(View.GONE);
				}
			}

			if (holder.icon != null) {
				// Passing the text color as both multiplier and added color tints the icon toward
				// the job's text color.
				LightingColorFilter colorFilter = new LightingColorFilter(job.getTextColor(), job.getTextColor());
				holder.icon.setColorFilter(colorFilter);
			}

			if (holder.container != null) {
				// getCurrent resolves a state-list background to the drawable for the current
				// state, and that drawable's fill is set to the job's background color.
				GradientDrawable shape = (GradientDrawable) holder.container.getBackground().getCurrent();

				if (shape != null) {
					shape.setColor(job.getBackgroundColor());
				}
			}
		}

		// Every row, header or not, is tagged with the linear section manager and with its own
		// position as section start.
		LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(holder.root.getLayoutParams());

		lp.setSlm(LinearSLM.ID);
		lp.setFirstPosition(position);

		holder.root.setLayoutParams(lp);
	}

	@Override
	public EntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		int itemResource = ViewType.VIEW_TYPE_HEADER.getValue() == viewType ? R.layout.list_item_header : R.layout.list_item_jobtotal;

		final View view = inflater.inflate(itemResource, viewGroup, false);
		return new EntryViewHolder(view, viewType);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).viewType.getValue();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((EntryViewHolder) viewHolder, position);
	}

	public void appendItems(HistoryItem[] newItems)
	{
		// The old size is the index of the first new item, e.g. 10 existing items plus 3 new ones
		// notifies positions 10 to 12.
		int pos = items.size();
		items.addAll(Arrays.asList(newItems));
		notifyItemRangeInserted(pos, newItems.length);
	}

	public void prependItems(HistoryItem[] newItems)
	{
		// Each item is inserted at index 0 in turn, so the array lands at the head in reverse
		// order: prepending [a, b] to [c] gives [b, a, c], with one insert notification per item.
		for(HistoryItem item : newItems)
		{
			items.add(0, item);
			notifyItemInserted(0);
		}
	}

	/**
	 * Holds the views of either row layout; fields for views missing from the inflated layout stay
	 * null.
	 */
	public class EntryViewHolder extends RecyclerView.ViewHolder {

		public final View root;
		public final TextView dateText;
		public final TextView hoursText;
		public final TextView durationText;
		public final TextView titleText;
		public final RelativeLayout container;
		public final ImageView icon;

		public HistoryItem entry;
		public final int viewType;

		public EntryViewHolder(final View view, int viewType) {
			super(view);
			root = view;
			this.viewType = viewType;

			dateText = view.findViewById(R.id.dateText);
			titleText = view.findViewById(R.id.titleText);
			hoursText = view.findViewById(R.id.hoursText);
			durationText = view.findViewById(R.id.costText);
			container = view.findViewById(R.id.RelativeLayout);
			icon = view.findViewById(R.id.iconView);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + (titleText != null ? titleText.getText() : "Job") + "'";
		}
	}
}
