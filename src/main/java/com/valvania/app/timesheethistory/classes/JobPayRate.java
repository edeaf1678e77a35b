/*
 * Models one pay rate rule of a job: a rate that applies on a set of weekdays, either for the
 * whole day or within a daily start–end window. It maps that rule to and from rows of the
 * JobPayRates table. Weekdays live in one int bitmask built from DayOfWeek bits, and the window
 * times are stored as REAL values taken from HourMinute.toHours and read back through the
 * HourMinute float constructor. Static helpers supply the table script, a per-job select, insert
 * values, overlap checks between rules and a start-time ordering. Timesheet.getTotals consumes
 * these rules through its applyPayRate step.
 */
package com.valvania.app.timesheethistory.classes;

import model.DayOfWeek;
import model.HourMinute;

import app.util.DateTimeUtils;
import app.util.SettingsStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

@Keep
public class JobPayRate implements Serializable, Cloneable {
    public static final String TABLE = "JobPayRates";
    public static final String KEY_ID = "id";
    public static final String KEY_JOB_ID = "jobId";
    public static final String KEY_START_HOUR_MIN = "startHourMin";
    public static final String KEY_END_HOUR_MIN = "endHourMin";
    public static final String KEY_PAY_RATE = "payRate";
    public static final String KEY_ALL_DAY = "allDay";
    public static final String KEY_WEEK_DAYS = "weekDays";

    /**
     * Not written by getValues, so the INTEGER PRIMARY KEY column gets its value from SQLite on
     * insert; a rule built from a Context keeps 0.
     */
    public int id;
    public long jobId;
    /**
     * Start and end of the daily window; hasOverlap, the comparator and Timesheet.applyPayRate
     * consult them only when allDay is false.
     */
    public HourMinute startHourMin;
    public HourMinute endHourMin;
    public double payRate;
    /**
     * Bitmask of DayOfWeek.getBit values, written by setWeekDays and decoded by getWeekDays.
     */
    public int weekDays;
    public boolean allDay;

    /**
     * A new rule covers all seven days and is all-day, with the window prefilled from the stored
     * default start and end times; payRate, id and jobId stay 0.
     */
    public JobPayRate(Context context) {
        this.setWeekDays(EnumSet.of(
                DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY,
                DayOfWeek.SATURDAY,
                DayOfWeek.SUNDAY
        ));

        // Get default start/end hour min from SettingsStore
        SettingsStore settingsStore = new SettingsStore(context);
        this.startHourMin = new HourMinute(settingsStore.getDefaultStartTime());
        this.endHourMin = new HourMinute(settingsStore.getDefaultEndTime());
        this.allDay = true;
    }

    public JobPayRate(Cursor cursor) {
        // Expects a cursor on a row carrying all seven columns, as getSelectQuery selects them;
        // allDay is stored as 1 or 0, and any other value reads as false.
        this.id = cursor.getInt(cursor.getColumnIndex(JobPayRate.KEY_ID));
        this.jobId = cursor.getLong(cursor.getColumnIndex(JobPayRate.KEY_JOB_ID));
        float startHourMin = cursor.getFloat(cursor.getColumnIndex(JobPayRate.KEY_START_HOUR_MIN));
        this.startHourMin = new HourMinute(startHourMin);
        float endHourMin = cursor.getFloat(cursor.getColumnIndex(JobPayRate.KEY_END_HOUR_MIN));
        this.endHourMin = new HourMinute(endHourMin);
        this.payRate = cursor.getDouble(cursor.getColumnIndex(JobPayRate.KEY_PAY_RATE));
        this.weekDays = cursor.getInt(cursor.getColumnIndex(JobPayRate.KEY_WEEK_DAYS));
        this.allDay = cursor.getInt(cursor.getColumnIndex(JobPayRate.KEY_ALL_DAY)) == 1;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when every persisted field matches, with payRate compared by exact double
        // equality; any mismatch, or an object of another class, falls back to Object identity.
        if (obj != null && obj.getClass() == this.getClass()) {
            JobPayRate objAsJobPayRate = (JobPayRate) obj;
            if (this.id == objAsJobPayRate.id &&
                    this.jobId == objAsJobPayRate.jobId &&
                    this.startHourMin.equals(objAsJobPayRate.startHourMin) &&
                    this.endHourMin.equals(objAsJobPayRate.endHourMin) &&
                    this.payRate == objAsJobPayRate.payRate &&
                    this.weekDays == objAsJobPayRate.weekDays &&
                    this.allDay == objAsJobPayRate.allDay) {
                return true;
            }
        }

        return super.equals(obj);
    }

    public EnumSet<DayOfWeek> getWeekDays() {
        EnumSet<DayOfWeek> weekDays = EnumSet.noneOf(DayOfWeek.class);

        // Tests each DayOfWeek bit against the mask. For example, a mask holding only the MONDAY
        // and FRIDAY bits yields {MONDAY, FRIDAY}, and a mask of 0 yields an empty set.
        for (DayOfWeek day: DayOfWeek.values()) {
            long bit = day.getBit();
            if ((this.weekDays & bit) == bit) {
                weekDays.add(day);
            }
        }

        return weekDays;
    }

    public String getWeekDaysDisplayNames() {
        List<String> displayNames = new ArrayList<>();
        // Names come out in DayOfWeek declaration order, because EnumSet iterates that way; an
        // empty mask gives an empty string.
        for (DayOfWeek dayOfWeek: this.getWeekDays()) {
            switch (dayOfWeek) {
                case MONDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.MONDAY));
                    break;
                case TUESDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.TUESDAY));
                    break;
                case WEDNESDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.WEDNESDAY));
                    break;
                case THURSDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.THURSDAY));
                    break;
                case FRIDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.FRIDAY));
                    break;
                case SATURDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.SATURDAY));
                    break;
                case SUNDAY:
                    displayNames.add(DateTimeUtils.getDayNameByValue(Calendar.SUNDAY));
                    break;
            }
        }

        return TextUtils.join(", ", displayNames);
    }

    public void setWeekDays(Set<DayOfWeek> weekDays) {
        this.weekDays = 0;

        for (DayOfWeek day: weekDays) {
            // getBit returns a long, so the combined mask is narrowed back to int; an empty set
            // leaves the mask 0, which matches no weekday.
            this.weekDays = (int) (this.weekDays | day.getBit());
        }
    }

    @Override
    public JobPayRate clone() {
        JobPayRate result;
        try {
            // Shallow copy: the clone shares the same HourMinute objects as the original. The
            // catch only satisfies the checked exception, because the class implements Cloneable.
            result = (JobPayRate) super.clone();
        }
        catch (CloneNotSupportedException ex) { result = null; }
        return result;
    }

    public static String getCreateScript() {
        // Column types follow getValues: both times as REAL hours, weekDays as the int mask and
        // allDay as 0 or 1.
        return "CREATE TABLE " + JobPayRate.TABLE + "("
                + JobPayRate.KEY_ID + " INTEGER PRIMARY KEY,"
                + JobPayRate.KEY_JOB_ID + " INTEGER, "
                + JobPayRate.KEY_START_HOUR_MIN + " REAL, "
                + JobPayRate.KEY_END_HOUR_MIN + " REAL, "
                + JobPayRate.KEY_PAY_RATE + " REAL, "
                + JobPayRate.KEY_WEEK_DAYS + " INTEGER, "
                + JobPayRate.KEY_ALL_DAY + " INTEGER "
                + " )";
    }

    public static String getSelectQuery(int jobId) {
        // Returns one job's rules in primary key order; the numeric jobId is appended as its
        // decimal digits.
        return "SELECT  "
                + JobPayRate.KEY_ID + ","
                + JobPayRate.KEY_JOB_ID + ","
                + JobPayRate.KEY_START_HOUR_MIN + ","
                + JobPayRate.KEY_END_HOUR_MIN + ","
                + JobPayRate.KEY_PAY_RATE + ","
                + JobPayRate.KEY_WEEK_DAYS + ","
                + JobPayRate.KEY_ALL_DAY
                +
                " FROM " + JobPayRate.TABLE
                + " WHERE "
                + JobPayRate.KEY_JOB_ID + "=" + Integer.toString(jobId)
                + " ORDER BY " + JobPayRate.KEY_ID;
    }

    /**
     * The job id comes from the parameter, not from payRate.jobId, and id is left out so that an
     * insert lets SQLite assign the key.
     */
    public static ContentValues getValues(long jobId, JobPayRate payRate) {

        ContentValues values = new ContentValues();

        values.put(JobPayRate.KEY_JOB_ID, jobId);
        values.put(JobPayRate.KEY_START_HOUR_MIN, payRate.startHourMin.toHours());
        values.put(JobPayRate.KEY_END_HOUR_MIN, payRate.endHourMin.toHours());
        values.put(JobPayRate.KEY_PAY_RATE, payRate.payRate);
        values.put(JobPayRate.KEY_WEEK_DAYS, payRate.weekDays);
        values.put(JobPayRate.KEY_ALL_DAY, payRate.allDay ? 1 : 0);

        return values;
    }

    public static boolean hasOverlap(JobPayRate payRate1, JobPayRate payRate2) {
        // Two all-day rules clash only when they share a weekday; for example, Mon–Fri against
        // Sat–Sun gives false.
        if (payRate1.allDay && payRate2.allDay) { // Must have different weekdays
            for (DayOfWeek day: payRate1.getWeekDays()) {
                for (DayOfWeek day2 : payRate2.getWeekDays()) {
                    if (day2.equals( day)) {
                        return true;
                    }
                }
            }
            return false;
        }

        // An all-day rule paired with a timed rule is never reported as overlapping.
        if (payRate1.allDay || payRate2.allDay) {
            return false;
        }

        for (DayOfWeek day: payRate1.getWeekDays()) {
            for (DayOfWeek day2: payRate2.getWeekDays()) {
                if (day2.equals(day)) {
                    // Timed rules clash only when they share a weekday and
                    // DateTimeUtils.timeSlotsOverlapExclusive reports that their daily windows
                    // overlap.
                    if (DateTimeUtils.timeSlotsOverlapExclusive(
                            payRate1.startHourMin,
                            payRate1.endHourMin,
                            payRate2.startHourMin,
                            payRate2.endHourMin
                    )) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean hasOverlap(ArrayList<JobPayRate> payRates, JobPayRate jobRate) {
        for (JobPayRate payRate2: payRates) {
            // Skips the candidate by reference, so a rule already in the list is not tested
            // against itself; an equal but distinct object, such as a clone, is still compared.
            if (payRate2 != jobRate) {
                if (JobPayRate.hasOverlap(jobRate, payRate2)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static final Comparator<JobPayRate> ASCENDING_COMPARATOR = new Comparator<JobPayRate>() {
        private int compareAscendingStart(JobPayRate o1, JobPayRate o2) {
            // All-day rules get key 0 and so sort first. A timed rule's key is its start in hours
            // times 100, rounded, so a toHours of 8.5 gives 850. Equal keys compare as 0.
            int hour1 = o1.allDay ? 0 : Math.round( o1.startHourMin.toHours() * 100);
            int hour2 = o2.allDay ? 0 : Math.round( o2.startHourMin.toHours() * 100);
            return hour1 - hour2;
        }

        @Override
        public int compare(JobPayRate o1, JobPayRate o2) {
            return compareAscendingStart(o1, o2);
        }

    };
}
