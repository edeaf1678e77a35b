/*
 * Represents a break template of a job, stored in the "JobBreaks" table with its start and end
 * saved as REAL hour values. A break created with a Context takes its default start and end from
 * the settings store; one created from a cursor rebuilds its HourMinute values from the stored
 * numbers. toTimesheetBreak turns the template into a timesheet break, and ASCENDING_COMPARATOR
 * orders breaks by start time.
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

@Keep
public class JobBreak implements Serializable, Cloneable
{
    // Table properties
    public static final String TABLE = "JobBreaks";
    public static final String KEY_ID = "id";
    public static final String KEY_JOB_ID = "jobId";
    public static final String KEY_START_HOUR_MIN = "startHourMin";
    public static final String KEY_END_HOUR_MIN = "endHourMin";

    // Table create script
    public static String getCreateScript()
    {
        return String.format
        (
            "CREATE TABLE %s" +
                "(" +
                    KEY_ID + " INTEGER PRIMARY KEY," +
                    KEY_JOB_ID + " INTEGER, " +
                    KEY_START_HOUR_MIN + " REAL, " +
                    KEY_END_HOUR_MIN + " REAL" +
                " )",
            TABLE
        );
    }

    public int id;
    public int jobId;
    public HourMinute startHourMin;
    public HourMinute endHourMin;

    /**
     * The job id is written into the SQL as integer text, which keeps the value numeric. Only that
     * job's rows are returned, ordered by their id.
     */
    public static String getSelectQuery(int jobId)
    {
        return "SELECT " + " " +
            KEY_ID + "," +
            KEY_JOB_ID + "," +
            KEY_START_HOUR_MIN + "," +
            KEY_END_HOUR_MIN +
            " FROM " + TABLE +
            " WHERE " + KEY_JOB_ID + "=" + Integer.toString(jobId) +
            " ORDER BY " + KEY_ID;
    }

    /**
     * The job id is taken as a parameter rather than from jobBreak.jobId, so a break can be stored
     * under another job's id; the break's own id is left for SQLite to assign.
     */
    public static ContentValues getValues(long jobId, JobBreak jobBreak)
    {
        ContentValues values = new ContentValues();
        values.put(JobBreak.KEY_JOB_ID, jobId);
        values.put(JobBreak.KEY_START_HOUR_MIN, jobBreak.startHourMin.toHours());
        values.put(JobBreak.KEY_END_HOUR_MIN, jobBreak.endHourMin.toHours());
        return values;
    }

    /**
     * Equal only when id, jobId, start and end all match; anything else falls back to identity.
     * Both HourMinute values of this break must be non-null.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj==null || obj.getClass() != this.getClass()) return super.equals(obj);
        JobBreak compare = (JobBreak)obj;
        if(this.id == compare.id && this.jobId == compare.jobId && this.startHourMin.equals(compare.startHourMin) && this.endHourMin.equals(compare.endHourMin))
        {
            return true;
        }
        return super.equals(obj);
    }

    /**
     * id and jobId stay 0 until the caller sets them.
     */
    public JobBreak(Context context)
    {
        SettingsStore settingsStore = new SettingsStore(context);
        startHourMin = new HourMinute(settingsStore.getDefaultBreakStart());
        endHourMin = new HourMinute(settingsStore.getDefaultBreakEnd());
    }

    public JobBreak(Cursor cursor)
    {
        this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        this.jobId = cursor.getInt(cursor.getColumnIndex(KEY_JOB_ID));
        // Read with getFloat, so the stored hour value is narrowed to float precision before
        // HourMinute is built.
        this.startHourMin = new HourMinute(cursor.getFloat(cursor.getColumnIndex(KEY_START_HOUR_MIN)));
        this.endHourMin = new HourMinute(cursor.getFloat(cursor.getColumnIndex(KEY_END_HOUR_MIN)));
    }

    public TimesheetBreak toTimesheetBreak()
    {
        return new TimesheetBreak(this.startHourMin, this.endHourMin);
    }

    /**
     * The copy is shallow: the clone and the original share the same HourMinute objects. Because
     * the class implements Cloneable, super.clone does not throw here, and the null branch is not
     * reached.
     */
    public JobBreak clone()
    {
        try
        {
            JobBreak clone = (JobBreak) super.clone();
            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    public static final Comparator<JobBreak> ASCENDING_COMPARATOR = new Comparator<JobBreak>()
    {
        // Sorts breaks by start time, earliest first
        @Override
        public int compare(JobBreak first, JobBreak second)
        {
            // Start hours are scaled by 100 and rounded, so the ordering works to hundredths of an
            // hour. For example 9.5 becomes 950 and 10.25 becomes 1025, a negative result, so 9.5
            // sorts first. Starts less than about 0.005 hours apart compare as equal.
            return (Math.round(first.startHourMin.toHours()*100) - Math.round(second.startHourMin.toHours()*100));
        }
    };
}
