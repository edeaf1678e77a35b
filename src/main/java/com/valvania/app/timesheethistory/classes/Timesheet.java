/*
 * Represents one worked shift of a job, stored in the Timesheets table with start and end as epoch
 * milliseconds, and computes what it pays. getTotals cuts the shift into TimeSegments: first at
 * each midnight, then around each break's daily window. It then assigns rates from the linked
 * Job's JobPayRate rules, applying timed rules before all-day ones. Hours, worked minutes and pay
 * are summed from the segments into a PaymentTotals that is cached in total. Rates apply only
 * after setJob has supplied the matching Job, and hasError reads the same cached totals.
 */
package com.valvania.app.timesheethistory.classes;

import model.PaymentTotals;
import model.TimeSegment;

import app.util.DateTimeUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

@Keep
public class Timesheet {

    public static final String TABLE = "Timesheets";
    public static final String KEY_ID = "id";
    public static final String KEY_JOB_ID = "jobId";
    public static final String KEY_START_DATE = "startTime";
    public static final String KEY_END_DATE = "endTime";
    public static final String KEY_NOTE = "note";
    public static final String KEY_EXTRA_PAY = "extraPay";
    public static final String KEY_USE_JOB_BREAK = "useJobBreak";
    public static final String KEY_USE_JOB_RATE = "useJobPayRate";
    public long id;
    public int jobId;
    private Date startTime;
    private Date endTime;
    public String note;
    public double extraPay;
    /**
     * When false, getTotals applies no job rates and hasError returns false.
     */
    public boolean useJobPayRate = true;

    /**
     * Filled by the caller. In getTotals each break cuts its window out of every day of the shift,
     * and equals compares the breaks in list order.
     */
    public final ArrayList<TimesheetBreak> breaks = new ArrayList<>();
    public transient ArrayList<Object> calculationInfos = new ArrayList<>();

    /**
     * Display strings formatted lazily and cleared by the matching setter.
     */
    private transient String startTimeStr = null;
    private transient String endTimeStr = null;
    private transient Job job;
    /**
     * Cached result of getTotals; nothing in this class clears it once it is set.
     */
    private transient PaymentTotals total = null;

    public Timesheet() {
    }

    public static String getCreateScript() {
        return "CREATE TABLE " + Timesheet.TABLE + "("
                + Timesheet.KEY_ID + " INTEGER PRIMARY KEY ,"
                + Timesheet.KEY_JOB_ID + " INTEGER ,"
                + Timesheet.KEY_START_DATE + " INTEGER, "
                + Timesheet.KEY_END_DATE + " INTEGER, "
                + Timesheet.KEY_NOTE + " TEXT,"
                + Timesheet.KEY_EXTRA_PAY + " REAL NULL,"
                + Timesheet.KEY_USE_JOB_BREAK + " INTEGER,"
                + Timesheet.KEY_USE_JOB_RATE + " INTEGER, "
                + "FOREIGN KEY (" + Timesheet.KEY_JOB_ID + ") REFERENCES Jobs(id) );";
    }

    public static String getSelectQuery() {
        return "SELECT  "
                + Timesheet.KEY_ID + ","
                + Timesheet.KEY_JOB_ID + ","
                + Timesheet.KEY_START_DATE + ","
                + Timesheet.KEY_END_DATE + ","
                + Timesheet.KEY_NOTE + ","
                + Timesheet.KEY_EXTRA_PAY + ","
                + Timesheet.KEY_USE_JOB_BREAK + ","
                + Timesheet.KEY_USE_JOB_RATE
                + " FROM " + Timesheet.TABLE;
    }

    /**
     * Times are written as epoch milliseconds through Date.getTime, so startTime and endTime must
     * be non-null; id is omitted so that SQLite assigns it on insert.
     */
    public static ContentValues getValues(Timesheet timesheet) {
        ContentValues values = new ContentValues();

        values.put(Timesheet.KEY_JOB_ID, timesheet.jobId);
        values.put(Timesheet.KEY_START_DATE, timesheet.startTime.getTime());
        values.put(Timesheet.KEY_END_DATE, timesheet.endTime.getTime());
        values.put(Timesheet.KEY_EXTRA_PAY, timesheet.extraPay);
        values.put(Timesheet.KEY_NOTE, timesheet.note);
        values.put(Timesheet.KEY_USE_JOB_RATE, timesheet.useJobPayRate ? 1 : 0);
        return values;
    }

    /**
     * Writes the same columns as getValues, except that the job id comes from the argument instead
     * of timesheet.jobId.
     */
    public static ContentValues getValuesReplaceJobId(int jobId, Timesheet timesheet) {
        ContentValues values = new ContentValues();

        values.put(Timesheet.KEY_JOB_ID, jobId);
        values.put(Timesheet.KEY_START_DATE, timesheet.startTime.getTime());
        values.put(Timesheet.KEY_END_DATE, timesheet.endTime.getTime());
        values.put(Timesheet.KEY_EXTRA_PAY, timesheet.extraPay);
        values.put(Timesheet.KEY_NOTE, timesheet.note);
        values.put(Timesheet.KEY_USE_JOB_RATE, timesheet.useJobPayRate ? 1 : 0);
        return values;
    }

    /**
     * A NULL note reads as "".
     */
    public Timesheet(Cursor cursor) {
        // Reads a row shaped by getSelectQuery; the INTEGER time columns become Dates again, and
        // useJobPayRate is true only for a stored 1.
        this.id = cursor.getLong(cursor.getColumnIndex(Timesheet.KEY_ID));
        this.jobId = cursor.getInt(cursor.getColumnIndex(Timesheet.KEY_JOB_ID));
        this.startTime = new Date(cursor.getLong(cursor.getColumnIndex(Timesheet.KEY_START_DATE)));
        this.endTime = new Date(cursor.getLong(cursor.getColumnIndex(Timesheet.KEY_END_DATE)));
        this.note = cursor.getString(cursor.getColumnIndex(Timesheet.KEY_NOTE));
        this.extraPay = cursor.getDouble(cursor.getColumnIndex(Timesheet.KEY_EXTRA_PAY));
        this.useJobPayRate = cursor.getInt(cursor.getColumnIndex(Timesheet.KEY_USE_JOB_RATE)) == 1;

        if (this.note == null) {
            this.note = "";
        }
    }

    /**
     * Cuts a daily window [startHour:startMin, endHour:endMin] out of each segment, walking one
     * calendar day at a time from the segment start to the day of its end. The window is removed
     * only when it starts after the current cut point and the segment ends after the window; a
     * window that only overlaps an edge leaves that part whole. With 0,0,0,0 the window is an
     * empty span at midnight, so the result is a split at each midnight: 22:00 Mon to 06:00 Tue
     * becomes 22:00–00:00 and 00:00–06:00.
     */
    private static ArrayList<TimeSegment> splitDateRange(ArrayList<TimeSegment> segments, int startHour, int startMin, int endHour, int endMin) {
        ArrayList<TimeSegment> result = new ArrayList<TimeSegment>();

        for (TimeSegment segment : segments) {
            Calendar dateFrom = segment.start, dateTo;

            Calendar dayOfTimeSheet = dateFrom;
            // For each day before the end's day, the code cuts out that day's window when it lies
            // inside the rest of the segment and moves the cut point past it.
            while (!DateTimeUtils.isSameDay(dayOfTimeSheet, segment.end)) {

                Calendar rateStart = DateTimeUtils.withTimeOfDay(dayOfTimeSheet, startHour, startMin);
                dateTo = segment.end;
                Calendar rateEnd = DateTimeUtils.withTimeOfDay(dayOfTimeSheet, endHour, endMin);

                if (DateTimeUtils.isAfterMinute(rateStart, dateFrom) && DateTimeUtils.isAfterMinute(dateTo, rateEnd)) {
                    result.add(new TimeSegment(dateFrom, rateStart));
                    dateFrom = rateEnd;
                }

                dayOfTimeSheet = DateTimeUtils.nextDayStart(dayOfTimeSheet);
            }

            // Last time slot
            Calendar rateStart = DateTimeUtils.withTimeOfDay(dayOfTimeSheet, startHour, startMin);
            dateTo = segment.end;
            Calendar rateEnd = DateTimeUtils.withTimeOfDay(dayOfTimeSheet, endHour, endMin);
            // On the end's day, both the piece before the window and the piece after it are kept.
            // For example, 9:00–17:30 with a 12:00–12:30 window gives 9:00–12:00 and 12:30–17:30.
            // Otherwise the remainder from the cut point is kept whole.
            if (DateTimeUtils.isAfterMinute(rateStart, dateFrom) && DateTimeUtils.isAfterMinute(dateTo, rateEnd)) {
                result.add(new TimeSegment(dateFrom, rateStart));
                result.add(new TimeSegment(rateEnd, dateTo));
            } else {
                result.add(new TimeSegment(dateFrom, segment.end));
            }
        }

        return result;
    }

    /**
     * Intersects each segment with the rule's window: the overlap gets rate.payRate, and the parts
     * outside stay unrated with a null payRate. A segment that already carries a rate passes
     * through untouched, which is how the first rule to reach a segment in getTotals wins. A
     * segment whose start falls on a weekday outside the rule also passes through.
     */
    private static ArrayList<TimeSegment> applyPayRate(ArrayList<TimeSegment> dateRanges, JobPayRate rate) {
        ArrayList<TimeSegment> result = new ArrayList<>();

        for (TimeSegment segment : dateRanges) {

            if (!DateTimeUtils.isDayInSet(rate.getWeekDays(), segment.start) || segment.payRate != null) {
                result.add(segment);
                continue;
            }

            // An all-day rule rates the whole segment without any window arithmetic.
            if (rate.allDay) {
                result.add(new TimeSegment(segment.start, segment.end, rate.payRate));
                continue;
            }

            Calendar dateFrom = segment.start, dateTo, dayOfTimeSheet = dateFrom;
            // Runs once for each day before the day of segment.end, for example once for a
            // 22:00–00:00 piece that ends at the next midnight; each comparison is inclusive and
            // made to the minute.
            while (!DateTimeUtils.isSameDay(dayOfTimeSheet, segment.end )) {

                Calendar rateStart = DateTimeUtils.withTimeOfDay( dayOfTimeSheet, rate.startHourMin.hour, rate.startHourMin.minute);
                dateTo = segment.end;
                Calendar rateEnd = DateTimeUtils.withTimeOfDay( dayOfTimeSheet, rate.endHourMin.hour, rate.endHourMin.minute);

                // Here the window lies wholly outside the rest of the segment. Nothing is emitted
                // and dateFrom stays put, so that span is handled by the last-slot step.
                if (DateTimeUtils.isOnOrAfterMinute(dateFrom, rateEnd)
                        || DateTimeUtils.isOnOrAfterMinute(rateStart, dateTo)) {

                    // Do nothing for the segment [dateFrom to dateTo]
                }

                else if (DateTimeUtils.isOnOrAfterMinute(dateFrom, rateStart)
                        && DateTimeUtils.isOnOrAfterMinute(rateEnd, dateTo)) {
                    // The rest of the segment lies inside the window, so all of it is rated.
                    result.add(new TimeSegment(dateFrom, dateTo, rate.payRate));
                    dateFrom = dateTo;
                }

                else if (DateTimeUtils.isOnOrAfterMinute(rateStart, dateFrom)
                        && DateTimeUtils.isOnOrAfterMinute(dateTo, rateEnd)) {
                    // The window lies inside the rest of the segment. The unrated lead-in is
                    // skipped when it would be empty, the window is rated, and the cut point moves
                    // to the window's end.
                    if (!DateTimeUtils.isSameTruncatedTime(dateFrom, rateStart)) {
                        result.add(new TimeSegment(dateFrom, rateStart));
                    }

                    result.add(new TimeSegment(rateStart, rateEnd, rate.payRate));
                    dateFrom = rateEnd;
                }

                else if (DateTimeUtils.isOnOrAfterMinute(rateStart, dateFrom)
                        && DateTimeUtils.isOnOrAfterMinute(rateEnd, dateTo)) {
                    // The window starts inside the rest and runs past the segment end, so the
                    // lead-in is unrated and the remainder is rated.
                    result.add(new TimeSegment(dateFrom, rateStart));
                    result.add(new TimeSegment(rateStart, dateTo, rate.payRate));
                    dateFrom = dateTo;
                }

                else if (DateTimeUtils.isOnOrAfterMinute(dateFrom, rateStart)
                        && DateTimeUtils.isOnOrAfterMinute(dateTo, rateEnd)) {
                    // The window starts before the rest and ends inside it, so the head up to
                    // rateEnd is rated and the cut point moves to rateEnd.
                    result.add(new TimeSegment(dateFrom, rateEnd, rate.payRate));
                    dateFrom = rateEnd;
                }

                dayOfTimeSheet = DateTimeUtils.nextDayStart(dayOfTimeSheet);
            } // while


            // Last time slot
            dateTo = segment.end;

            // Handles what is left from dateFrom to segment.end on the end's day and is skipped
            // when nothing is left. It uses the same five cases as the loop but also emits the
            // unrated tail, so every minute of the segment ends up in some output piece.
            if (!DateTimeUtils.isSameTruncatedTime(dateFrom, dateTo)) {
                Calendar rateStart = DateTimeUtils.withTimeOfDay( dayOfTimeSheet, rate.startHourMin.hour, rate.startHourMin.minute);
                Calendar rateEnd = DateTimeUtils.withTimeOfDay( dayOfTimeSheet, rate.endHourMin.hour, rate.endHourMin.minute);

                if (DateTimeUtils.isOnOrAfterMinute(dateFrom, rateEnd)
                        || DateTimeUtils.isOnOrAfterMinute(rateStart, dateTo)) {

                    result.add(new TimeSegment(dateFrom, dateTo));
                } else if (DateTimeUtils.isOnOrAfterMinute(dateFrom, rateStart) && DateTimeUtils.isOnOrAfterMinute(rateEnd, dateTo)) {
                    result.add(new TimeSegment(dateFrom, dateTo, rate.payRate));
                } else if (DateTimeUtils.isOnOrAfterMinute(rateStart, dateFrom) && DateTimeUtils.isOnOrAfterMinute(dateTo, rateEnd)) {
                    if (!DateTimeUtils.isSameTruncatedTime(dateFrom, rateStart)) {
                        result.add(new TimeSegment(dateFrom, rateStart));
                    }

                    result.add(new TimeSegment(rateStart, rateEnd, rate.payRate));

                    if (!DateTimeUtils.isSameTruncatedTime(rateEnd, dateTo)) {
                        result.add(new TimeSegment(rateEnd, dateTo));
                    }
                } else if (DateTimeUtils.isOnOrAfterMinute(rateStart, dateFrom) && DateTimeUtils.isOnOrAfterMinute(rateEnd, dateTo)) {
                    // For example, 16:00–22:00 against an 18:00–23:00 rule at 30 lands here and
                    // yields 16:00–18:00 unrated and 18:00–22:00 at 30.
                    result.add(new TimeSegment(dateFrom, rateStart));
                    result.add(new TimeSegment(rateStart, dateTo, rate.payRate));
                } else if (DateTimeUtils.isOnOrAfterMinute(dateFrom, rateStart) && DateTimeUtils.isOnOrAfterMinute(dateTo, rateEnd)) {
                    result.add(new TimeSegment(dateFrom, rateEnd, rate.payRate));
                    result.add(new TimeSegment(rateEnd, dateTo));
                } else {
                    result.add(new TimeSegment(dateFrom, dateTo));
                }
            }
        } // for

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            Timesheet objAsTimesheet = (Timesheet) obj;

            // Times are matched through isSameTruncatedDate rather than Date.equals, and the
            // breaks must match in the same order; any mismatch falls back to Object identity.
            if (this.id != objAsTimesheet.id
                    || this.jobId != objAsTimesheet.jobId
                    || !DateTimeUtils.isSameTruncatedDate(this.startTime, objAsTimesheet.startTime)
                    || !DateTimeUtils.isSameTruncatedDate(this.endTime, objAsTimesheet.endTime)
                    || !Objects.equals(this.note, objAsTimesheet.note)
                    || this.extraPay != objAsTimesheet.extraPay
                    || this.useJobPayRate != objAsTimesheet.useJobPayRate
                    || this.breaks.size() != objAsTimesheet.breaks.size()) {

                return super.equals(obj);
            }

            for (int i = 0; i < this.breaks.size(); i++) {
                if (!this.breaks.get(i).equals(objAsTimesheet.breaks.get(i))) {
                    return super.equals(obj);
                }
            }

            return true;
        }

        return super.equals(obj);
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Clears only the cached display string so that the next getStartTimeShortString call
     * reformats it; the cached totals are kept.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        startTimeStr = null;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        endTimeStr = null;
    }

    public boolean isMultiDay() {
        return !DateTimeUtils.areSameDay(this.startTime, this.endTime);
    }

    public String getStartTimeShortString(Context context) {
        // Formats once and reuses the string until setStartTime runs, so passing a different
        // Context later does not change it.
        return startTimeStr == null ? (startTimeStr = DateTimeUtils.formatTime(context, startTime.getTime())) : startTimeStr;
    }

    public String getEndTimeShortString(Context context) {
        return endTimeStr == null ? (endTimeStr = DateTimeUtils.formatTime(context, endTime.getTime())) : endTimeStr;
    }

    public PaymentTotals getTotals() {
        // Returns the cached result, so changes to the times, breaks or job made after the first
        // call are not reflected.
        if (total != null) {
            return total;
        }

        ArrayList<TimeSegment> segments = new ArrayList<TimeSegment>();

        // Both ends are truncated by DateTimeUtils before any minute arithmetic, and totalMinutes
        // spans the whole shift, breaks included.
        Calendar startTime = DateTimeUtils.truncatedCalendar(this.startTime), endTime =  DateTimeUtils.truncatedCalendar(this.endTime);

        long totalMinutes = DateTimeUtils.minutesBetween(startTime, endTime);

        segments.add(new TimeSegment(startTime, endTime));

        // The midnight split comes first, so each segment starts within one day and ends that day
        // or at the next midnight before the break windows are applied.
        segments = splitDateRange(segments, 0, 0, 0, 0);

        for (TimesheetBreak timesheetBreak : breaks) {
          // Each break is applied to every segment, so on a multi-day shift its window is cut out
          // of each day that it falls fully inside.
          segments = splitDateRange(segments, timesheetBreak.startHourMin.hour, timesheetBreak.startHourMin.minute, timesheetBreak.endHourMin.hour, timesheetBreak.endHourMin.minute);
        }

        total = new PaymentTotals();

        // Rates apply only when the linked Job is the one that jobId points to; otherwise every
        // segment stays unrated and pay comes out 0.
        if (useJobPayRate && job != null && job.id == jobId) {
            total.setPayDeduction(job.payDeduction);

            // Timed rules run before all-day rules, and applyPayRate skips segments that are
            // already rated. So a timed rule overrides an all-day rule on the same hours, and
            // among rules of one kind the earlier one in payRates wins.
            for (JobPayRate rate: job.payRates) {
                if (rate.allDay) { continue; }

                segments = applyPayRate(segments, rate);
            }

            for (JobPayRate rate: job.payRates) {
                if (!rate.allDay) { continue; }

                segments = applyPayRate(segments, rate);
            }
        }

        double totalPay = 0;
        long workedMinutes = 0;
        for (TimeSegment dateRange: segments) {
            long minutes = DateTimeUtils.minutesBetween(dateRange.start, dateRange.end);
            workedMinutes += minutes;
            // Hours, and cost for rated segments, are written back into the same segment objects
            // that the totals keep.
            dateRange.hours = minutes / 60d;

            if (dateRange.payRate != null) {
                dateRange.cost = dateRange.hours * dateRange.payRate;
                totalPay += dateRange.cost;
            }
        }

        total.setTotalHours(totalMinutes / 60d);
        total.setSegments(segments);
        total.setWorkedHours(workedMinutes / 60d);
        total.setPay(totalPay);
        total.setExtraPay(this.extraPay);
        // Example: 9:00–17:30 with a 12:00–12:30 break gives totalMinutes 510 and workedMinutes 480,
        // so total 8.5 h, worked 8 h, break 0.5 h.
        total.setBreakHours( (totalMinutes - workedMinutes) / 60d);

        return total;
    }

    public boolean hasError() {
        // Without job rates there is nothing to validate, so no error is reported.
        if (!this.useJobPayRate) { return false; }

        if (total == null) {
            // Computes and caches the totals when they have not been built yet.
            this.getTotals();
        }

        for (TimeSegment segment: total.getSegments()) {
            // getTotals assigns cost only to rated segments; a rated segment reads 0 when its rate
            // is 0 or when it covers no whole minute.
            if (segment.cost == 0) { return true; }
        }

        return false;
    }
}
