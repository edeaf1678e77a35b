/*
 * Maps one row of the "Jobs" SQLite table to an object. The create script, the select query,
 * getValues for writes and the Cursor constructor for reads all use the same column-name
 * constants. Breaks and pay rates are not columns of this table; both constructors start them as
 * empty lists. getDefaultJob builds a ready-made job, and equals compares every field plus both
 * lists.
 */
package com.valvania.app.timesheethistory.classes;

import app.util.DateTimeUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Date;

@Keep
public class Job
{
    // Table properties
    public static final String TABLE = "Jobs";
    /**
     * Shared by the create script, the select query, getValues and the Cursor constructor, so
     * renaming one changes all of them at once, while tables that already exist keep the old
     * column name.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_HOURLY_RATE = "rate";
    public static final String KEY_TEXT_COLOR = "textColor";
    public static final String KEY_BG_COLOR = "bgColor";
    public static final String KEY_PAY_DATE = "payDate";
    public static final String KEY_PAY_CYCLE = "payCycle";
    public static final String KEY_PAY_DAYS = "payDays";
    public static final String KEY_PAY_CALC = "payCalculate";
    public static final String KEY_PAY_DEDUCTION = "payDeduction";

    // Table create script
    public static String getCreateScript()
    {
        // "id INTEGER PRIMARY KEY" makes id SQLite's row id, so an insert that leaves it out gets
        // a new value. payDeduction uses INTEGER affinity: SQLite stores 3.0 as integer 3 but
        // keeps 2.5 as real, and getDouble reads both back.
        return String.format
        (
            "CREATE TABLE %s" +
            "(" +
                    KEY_ID + " INTEGER PRIMARY KEY," +
                    KEY_NAME + " TEXT," +
                    KEY_TEXT_COLOR + " INTEGER, " +
                    KEY_BG_COLOR + " INTEGER, " +
                    KEY_HOURLY_RATE + " REAL," +
                    KEY_PAY_DATE + " INTEGER," +
                    KEY_PAY_CYCLE + " INTEGER," +
                    KEY_PAY_DAYS + " INTEGER," +
                    KEY_PAY_CALC + " INTEGER DEFAULT 0," +
                    KEY_PAY_DEDUCTION + " INTEGER DEFAULT 0" +
            " )",
            TABLE
        );
    }

    public static String getSelectQuery()
    {

        // The column order differs from the create script; this is harmless because the Cursor
        // constructor looks up every column by name.
        return "SELECT " + " " +
                KEY_ID + "," +
                KEY_NAME + "," +
                KEY_TEXT_COLOR + "," +
                KEY_BG_COLOR + "," +
                KEY_HOURLY_RATE + "," +
                KEY_PAY_CALC + "," +
                KEY_PAY_DATE + "," +
                KEY_PAY_CYCLE + "," +
                KEY_PAY_DAYS + "," +
                KEY_PAY_DEDUCTION +
                " FROM " + TABLE;
    }

    /**
     * The id is left out, so these values suit an insert that lets SQLite assign the key as well
     * as an update keyed elsewhere. payDate is stored as epoch milliseconds, payCycle through
     * toId, and payCalculate as 1 or 0; payDate and payCycle must be non-null.
     */
    public static ContentValues getValues(Job job)
    {
        ContentValues values = new ContentValues();
        values.put(Job.KEY_NAME, job.name);
        values.put(Job.KEY_TEXT_COLOR, job.textColor);
        values.put(Job.KEY_BG_COLOR, job.bgColor);
        values.put(Job.KEY_HOURLY_RATE, job.hourlyRate);
        values.put(Job.KEY_PAY_DATE, job.payDate.getTime());
        values.put(Job.KEY_PAY_CYCLE, job.payCycle.toId());
        values.put(Job.KEY_PAY_DAYS, job.payDays);
        values.put(Job.KEY_PAY_CALC, job.payCalculate ? 1 : 0);
        values.put(Job.KEY_PAY_DEDUCTION, job.payDeduction);
        return values;
    }

    // Properties
    public int id;
    public String name;
    public int textColor;
    public int bgColor;
    public double hourlyRate;
    /**
     * Stored as epoch milliseconds in KEY_PAY_DATE and rebuilt with new Date(long) on read.
     */
    public Date payDate;
    public PayCycle payCycle;
    public int payDays;
    public boolean payCalculate;
    public double payDeduction;
    /**
     * Neither list is read from or written to the Jobs table; they must be non-null because equals
     * calls size() on both.
     */
    public ArrayList<JobBreak> breaks;
    public ArrayList<JobPayRate> payRates;


    @Override
    public boolean equals(Object obj)
    {
        // Identity comparison is the fallback. payDate is compared after truncation, and breaks
        // and pay rates are compared by count, then by index, in order.
        if(obj==null || obj.getClass() != this.getClass()) return super.equals(obj);
        Job compare = (Job)obj;
        // Doubles are compared with ==, so a rate of 10.0 and 10.000001 differ. name and payCycle
        // of this job must be non-null.
        if(
            this.id == compare.id &&
            this.name.equals(compare.name) &&
            this.textColor == compare.textColor &&
            this.bgColor == compare.bgColor &&
            this.hourlyRate == compare.hourlyRate &&
            DateTimeUtils.isSameTruncatedDate(this.payDate, compare.payDate) &&
            this.payCycle.equals(compare.payCycle) &&
            this.payDays == compare.payDays &&
            this.payCalculate == compare.payCalculate &&
            this.payDeduction == compare.payDeduction &&
            this.breaks.size() == compare.breaks.size() &&
            this.payRates.size() == compare.payRates.size()
        )
        {
            // Breaks
            for(int i=0;i<this.breaks.size();i++)
            {
                if(!this.breaks.get(i).equals(compare.breaks.get(i))) return super.equals(obj);
            }
            // Pay rate levels
            for(int i=0;i<this.payRates.size();i++)
            {
                if(!this.payRates.get(i).equals(compare.payRates.get(i))) return super.equals(obj);
            }
            return true;
        }
        return super.equals(obj);
    }

    /**
     * The cursor must sit on a row that has every column of getSelectQuery; a missing column gives
     * getColumnIndex -1. payCalculate is true only for a stored 1, so any other value reads as
     * false.
     */
    public Job(Cursor cursor)
    {
        this.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
        this.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        this.textColor = cursor.getInt(cursor.getColumnIndex(KEY_TEXT_COLOR));
        this.bgColor = cursor.getInt(cursor.getColumnIndex(KEY_BG_COLOR));
        this.hourlyRate = cursor.getDouble(cursor.getColumnIndex(KEY_HOURLY_RATE));
        this.payDate = new Date(cursor.getLong(cursor.getColumnIndex(KEY_PAY_DATE)));
        this.payCycle = PayCycle.fromInt(cursor.getInt(cursor.getColumnIndex(KEY_PAY_CYCLE)));
        this.payDays = cursor.getInt(cursor.getColumnIndex(KEY_PAY_DAYS));
        this.payCalculate = cursor.getInt(cursor.getColumnIndex(KEY_PAY_CALC))==1;
        this.payDeduction = cursor.getDouble(cursor.getColumnIndex(KEY_PAY_DEDUCTION));

        //Define breaks
        this.breaks = new ArrayList<>();

        //Define Pay Rate Levels
        this.payRates = new ArrayList<>();
    }

    /**
     * Creates both lists so that equals and callers can use them at once; payDate, payCycle and
     * name stay null until set.
     */
    public Job()
    {
        breaks = new ArrayList<>();
        payRates = new ArrayList<>();
    }

    /**
     * Builds a job with the given name, white text on a green background, a zero hourly rate, pay
     * calculation on, a monthly pay cycle dated to the first day of the current month, no pay
     * days, no deduction and empty lists.
     */
    public static Job getDefaultJob(String jobName)
    {
        Job defaultJob = new Job();
        defaultJob.id = 0;
        defaultJob.name = jobName;
        defaultJob.hourlyRate = 0.0;
        defaultJob.breaks = new ArrayList<>();
        defaultJob.payRates = new ArrayList<>();
        defaultJob.textColor = Color.parseColor("#FFFFFF");
        defaultJob.bgColor = Color.parseColor("#28ae2a");
        defaultJob.payCalculate = true;
        defaultJob.payCycle = PayCycle.Monthly;
        defaultJob.payDate = DateTimeUtils.firstDayOfCurrentMonth();
        defaultJob.payDays = 0;
        defaultJob.payDeduction = 0.0;

        return defaultJob;
    }
}
