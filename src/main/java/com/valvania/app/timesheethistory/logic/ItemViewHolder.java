/*
 * Binds one row of the timesheet history list and turns taps on it into row-click callbacks. The
 * view type given at construction drives both jobs. Total headers and month headers get no click
 * listeners. bind picks its branch by view type, casting the item to DayTotals for a total header
 * and to TimesheetItem for day and entry rows. A click reports nothing until bind has stored an
 * item. Subclasses receive clicks through onRowClick as a job id plus either a timesheet id or a
 * day in milliseconds.
 */
package com.valvania.app.timesheethistory.logic;

import model.DayTotals;
import model.HistoryItem;
import model.TimesheetItem;
import model.ViewType;

import app.util.DateTimeUtils;
import app.util.NumberFormatUtils;
import app.util.SettingsStore;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;

import java.util.Calendar;

abstract class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Row kind as a ViewType value. It is set once, so a holder serves only the kind it was
     * created for.
     */
    private int viewType;
    /**
     * Last item passed to bind. It is null until the first bind, and until then onClick does
     * nothing.
     */
    private HistoryItem item;

    ItemViewHolder(View itemView, int viewType) {
        super(itemView);

        this.viewType = viewType;

        // set click events for day and item rows
        if (ViewType.VIEW_TYPE_MONTH_HEADER.getValue() != viewType
                && ViewType.VIEW_TYPE_HEADER.getValue() != viewType) {
            LinearLayout container = this.itemView.findViewById(R.id.llTimesheetListEntry);
            if (container != null) {
                container.setOnClickListener(this);
            }

            RelativeLayout entryBody = this.itemView.findViewById(R.id.rlTimesheetListEntryBody);
            if (entryBody != null) {
                entryBody.setOnClickListener(this);
            }

            RelativeLayout dayNumberContainer = this.itemView.findViewById(R.id.rlDayNumber);
            if (dayNumberContainer != null) {
                dayNumberContainer.setOnClickListener(this);
            }

            // The listener is set on the root view as well as the three inner views, and onClick
            // tells them apart by view id.
            this.itemView.setOnClickListener(this);
        }
    }

    @Override
    public String toString() {
        // Yields the bound item's date formatted through DateTimeUtils, or an empty string before
        // any bind.
        if (null != item && null != itemView) {
            return DateTimeUtils.formatDate(itemView.getContext(), item.date.getTime());
        }

        return "";
    }

    public abstract void onRowClick(int jobId, Long timesheetId, Long date);

    public void bind(HistoryItem item, int position) {
        this.item = item;

        Context context = itemView.getContext();
        // Settings are read anew on every bind, so the payment and pay-error display settings
        // apply the next time a row is bound.
        SettingsStore settings = new SettingsStore(itemView.getContext());

        // set data for each row type
        if (ViewType.VIEW_TYPE_HEADER.getValue() == viewType) {
            // A total header's item must be a DayTotals. Any other item class here throws
            // ClassCastException.
            DayTotals dtItem = (DayTotals) item;

            TextView paymentView = itemView.findViewById(R.id.tvPayment);
            if (null != paymentView) {
                // GONE rather than INVISIBLE frees the space the payment text would take when the
                // setting is off.
                if (settings.isDisplayPaymentList()) {
                    paymentView.setVisibility(View.VISIBLE);
                    paymentView.setText(NumberFormatUtils.formatCurrency(dtItem.pay, false));
                } else {
                    paymentView.setVisibility(View.GONE);
                }
            }

            TextView totalHours = itemView.findViewById(R.id.tvTotalHours);
            if (null != totalHours) {
                totalHours.setText(NumberFormatUtils.formatDecimalHours(dtItem.hours));
            }
        } else if (ViewType.VIEW_TYPE_MONTH_HEADER.getValue() == viewType) {
            TextView dateView = itemView.findViewById(R.id.tvDate);
            if (null != dateView) {
                dateView.setText(DateTimeUtils.formatAbbreviatedDate(context, item.date));
            }
        } else {
            // For day and entry rows, the date goes through truncatedCalendar before the day
            // number and weekday name are read from it.
            Calendar cal = DateTimeUtils.truncatedCalendar(item.date);

            TextView dayNumberView = itemView.findViewById(R.id.tvDnDayNumber);
            if (null != dayNumberView) {
                dayNumberView.setText(DateTimeUtils.formatDayOfMonth(cal));
            }

            TextView weekdayView = itemView.findViewById(R.id.tvDnDayName);
            if (null != weekdayView) {
                weekdayView.setText(DateTimeUtils.getDayName(cal));
            }

            RelativeLayout dayNumberContainer = itemView.findViewById(R.id.rlDayNumber);
            if (null != dayNumberContainer) {
                // Plain item rows hide the day badge with INVISIBLE, which keeps its space so the
                // entry body stays aligned with rows that show the date. Every other non-header
                // type shows the badge.
                dayNumberContainer.setVisibility((ViewType.VIEW_TYPE_ITEM.getValue() == viewType)
                        ? View.INVISIBLE : View.VISIBLE);
            }

            TimesheetItem tsItem = (TimesheetItem) item;

            TextView noteView = itemView.findViewById(R.id.tvEntryNote);
            RelativeLayout entryContainer = itemView.findViewById(R.id.rlTimesheetListEntryBody);
            View errorIcon = itemView.findViewById(R.id.ivShowError);

            if (null != tsItem.timesheet) {
                String startTimeStr = tsItem.timesheet.getStartTimeShortString(context);
                String endTimeStr = tsItem.timesheet.getEndTimeShortString(context);

                if (null != entryContainer) {
                    entryContainer.setVisibility(View.VISIBLE);

                    // The background's current drawable must be a GradientDrawable for this cast,
                    // and its fill is set to the item's color.
                    GradientDrawable shape = (GradientDrawable) entryContainer.getBackground().getCurrent();
                    if(null != shape) {
                        shape.setColor(tsItem.getColor());
                    }
                }

                // display pay error icon if necessary
                if (null != errorIcon) {
                    // The icon shows only when the timesheet reports an error and the setting
                    // allows it. INVISIBLE keeps its space either way.
                    if (tsItem.timesheet.hasError() && settings.isDisplayPayError()) {
                        errorIcon.setVisibility(View.VISIBLE);
                    } else {
                        errorIcon.setVisibility(View.INVISIBLE);
                    }
                }

                TextView timeRangeView = itemView.findViewById(R.id.tvEntryTimeRange);
                if (null != timeRangeView) {
                    // Example: a start of "08:00" and an end of "16:30" give "08:00 - 16:30".
                    timeRangeView.setText(String.format("%s - %s", startTimeStr, endTimeStr));
                    timeRangeView.setTextColor(tsItem.getTextColor());
                }

                TextView totalView = itemView.findViewById(R.id.tvTotalHours);
                if (null != totalView) {
                    // show worked time as hours:minutes
                    totalView.setText(DateTimeUtils.formatHoursMinutes(tsItem.timesheet.getTotals().getWorkedTime()));
                    totalView.setTextColor(tsItem.getTextColor());
                }

                if (null != noteView) {
                    // The note must be non-null here, and an empty note collapses the view with
                    // GONE.
                    if (tsItem.timesheet.note.isEmpty()) {
                        noteView.setVisibility(View.GONE);
                    } else {
                        noteView.setText(tsItem.timesheet.note);
                        noteView.setVisibility(View.VISIBLE);
                        noteView.setTextColor(tsItem.getTextColor());
                    }
                }
            } else {
                // hide entry if there is no timesheet for this day
                if (null != entryContainer) {
                    // INVISIBLE keeps the row's height and badge in place while the entry body is
                    // hidden. The note and error icon are cleared too, because a recycled holder
                    // may still show them from an earlier bind.
                    entryContainer.setVisibility(View.INVISIBLE);
                }

                if (null != noteView) {
                    noteView.setVisibility(View.GONE);
                }

                if(null != errorIcon) {
                    errorIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (ViewType.VIEW_TYPE_HEADER.getValue() != viewType
                && ViewType.VIEW_TYPE_MONTH_HEADER.getValue() != viewType) {
            // without a timesheet only the date is passed
            if (null != item) {
                TimesheetItem tsItem = (TimesheetItem) item;
                // The job id comes from the item itself, not from the holder's adapter position.
                int jobId = tsItem.getJobId();

                // With a timesheet, a tap on the entry body passes its id and a tap on the day
                // badge passes the day in milliseconds. Taps on views with any other id do
                // nothing. Without a timesheet, every registered view passes the day.
                if (null != tsItem.timesheet) {
                    if (v.getId() == R.id.rlTimesheetListEntryBody) {
                        onRowClick(jobId, tsItem.timesheet.id, null);
                    } else if (v.getId() == R.id.rlDayNumber) {
                        onRowClick(jobId, null, item.date.getTime());
                    }
                } else {
                    onRowClick(jobId, null, item.date.getTime());
                }
            }
        }
    }
}
