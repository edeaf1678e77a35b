/*
 * Holds one break within a timesheet as a daily start and end time, stored as REAL hours in the
 * TimesheetBreaks table under the owning timesheet's id. Timesheet.getTotals cuts each break's
 * window out of the shift, and Timesheet.equals compares breaks with the equals defined here. The
 * static helpers give the table script, a per-timesheet select, insert values and an ordering by
 * start time.
 */
package com.valvania.app.timesheethistory.classes;

import model.HourMinute;

import app.util.SettingsStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

@Keep
public class TimesheetBreak implements Serializable, Cloneable {

    public static final String TABLE = "TimesheetBreaks";
    public static final String KEY_ID = "id";
    public static final String KEY_TIMESHEET_ID = "timesheetId";
    public static final String KEY_START_HOUR_MIN = "startHourMin";
    public static final String KEY_END_HOUR_MIN = "endHourMin";
    public long id;
    public long timesheetId;
    public HourMinute startHourMin;
    public HourMinute endHourMin;

    /**
     * A new break takes the stored default break times; id and timesheetId stay 0 until the caller
     * sets them.
     */
    public TimesheetBreak(Context context) {
        // Get default start/end hour min from SettingsStore
        SettingsStore settingsStore = new SettingsStore(context);
        this.startHourMin = new HourMinute(settingsStore.getDefaultBreakStart());
        this.endHourMin = new HourMinute(settingsStore.getDefaultBreakEnd());
    }

    /**
     * Copies through toHours and back, so the break holds its own HourMinute objects rather than
     * the caller's instances.
     */
    public TimesheetBreak(HourMinute startHourMin, HourMinute endHourMin) {
        this.startHourMin = new HourMinute(startHourMin.toHours());
        this.endHourMin = new HourMinute(endHourMin.toHours());
    }

    /**
     * Reads a row as getSelectQuery returns it; the REAL columns go back through the HourMinute
     * float constructor.
     */
    public TimesheetBreak(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(TimesheetBreak.KEY_ID));
        this.timesheetId = cursor.getLong(cursor.getColumnIndex(TimesheetBreak.KEY_TIMESHEET_ID));
        float startHourMin = cursor.getFloat(cursor.getColumnIndex(TimesheetBreak.KEY_START_HOUR_MIN));
        this.startHourMin = new HourMinute(startHourMin);
        float endHourMin = cursor.getFloat(cursor.getColumnIndex(TimesheetBreak.KEY_END_HOUR_MIN));
        this.endHourMin = new HourMinute(endHourMin);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass() == this.getClass()) {
            TimesheetBreak objAsTimesheetBreak = (TimesheetBreak) obj;
            // All four fields must match; otherwise the result falls back to Object identity.
            // hashCode hashes the same four fields, so equal breaks hash alike.
            if (this.id == objAsTimesheetBreak.id &&
                    this.timesheetId == objAsTimesheetBreak.timesheetId &&
                    this.startHourMin.equals(objAsTimesheetBreak.startHourMin) &&
                    this.endHourMin.equals(objAsTimesheetBreak.endHourMin)) {
                return true;
            }
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, timesheetId, startHourMin, endHourMin);
    }

    @Override
    public TimesheetBreak clone() {
        TimesheetBreak result;
        try {
            // Shallow copy that shares the HourMinute objects; the catch cannot fire because the
            // class implements Cloneable.
            result = (TimesheetBreak) super.clone();
        } catch (CloneNotSupportedException ex) {
            result = null;
        }
        return result;
    }

    public static String getCreateScript() {
        return "CREATE TABLE " + TimesheetBreak.TABLE + "("
                + TimesheetBreak.KEY_ID + " INTEGER PRIMARY KEY,"
                + TimesheetBreak.KEY_TIMESHEET_ID + " INTEGER, "
                + TimesheetBreak.KEY_START_HOUR_MIN + " REAL, "
                + TimesheetBreak.KEY_END_HOUR_MIN + " REAL "
                + " )";
    }

    /**
     * Returns the rows of one timesheet in key order, with the id appended as a decimal number.
     */
    public static String getSelectQuery(long timesheetId) {
        return "SELECT  "
                + TimesheetBreak.KEY_ID + ","
                + TimesheetBreak.KEY_TIMESHEET_ID + ","
                + TimesheetBreak.KEY_START_HOUR_MIN + ","
                + TimesheetBreak.KEY_END_HOUR_MIN
                +
                " FROM " + TimesheetBreak.TABLE
                + " WHERE "
                + TimesheetBreak.KEY_TIMESHEET_ID + "=" + Long.toString(timesheetId)
                + " ORDER BY " + TimesheetBreak.KEY_ID;
    }

    /**
     * timesheetId comes from the parameter rather than the object's field, and id is omitted so
     * that SQLite assigns it.
     */
    public static ContentValues getValues(long timesheetId, TimesheetBreak timesheetBreak) {

        ContentValues values = new ContentValues();

        values.put(TimesheetBreak.KEY_TIMESHEET_ID, timesheetId);
        values.put(TimesheetBreak.KEY_START_HOUR_MIN, timesheetBreak.startHourMin.toHours());
        values.put(TimesheetBreak.KEY_END_HOUR_MIN, timesheetBreak.endHourMin.toHours());

        return values;
    }

    public static final Comparator<TimesheetBreak> ASCENDING_COMPARATOR = new Comparator<TimesheetBreak>() {
        private int compareStartHourMin(TimesheetBreak o1, TimesheetBreak o2) {
            // Orders by start time in hundredths of an hour, so a toHours of 12.5 gives 1250. End
            // time is ignored, so two breaks with the same start compare as equal.
            return Math.round(o1.startHourMin.toHours() * 100) - Math.round(o2.startHourMin.toHours() * 100);
        }

        @Override
        public int compare(TimesheetBreak o1, TimesheetBreak o2) {
            return compareStartHourMin(o1, o2);
        }

    };
}
