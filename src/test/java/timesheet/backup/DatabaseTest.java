/*
 * Robolectric tests for the SQLite layer: JobRepository and TimesheetDao store, read, update and
 * delete jobs and timesheets together with their breaks and pay rates. Two tests first build an
 * old schema file by hand and then open it through the repository, which must upgrade it to
 * version 13 while keeping the rows. newTimesheet is shared with BackupTest.
 */
package timesheet.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvania.app.timesheethistory.TimesheetJobsTest.payingJob;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.PayCycle;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import model.HourMinute;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved timesheet with an empty note, spanning the given epoch milliseconds;
     * breaks are added by the caller.
     */
    static Timesheet newTimesheet(int jobId, long start, long end) {
        Timesheet timesheet = new Timesheet();
        timesheet.jobId = jobId;
        timesheet.note = "";
        timesheet.setStartTime(new Date(start));
        timesheet.setEndTime(new Date(end));
        return timesheet;
    }

    @Test
    public void freshDatabaseHoldsTheDefaultJob() {
        // A new database is seeded with exactly one job, named from the default job title
        // resource.
        ArrayList<Job> jobs = new JobRepository(context).getAllJobs();
        assertEquals(1, jobs.size());
        assertEquals(context.getString(R.string.default_job_title), jobs.get(0).name);
    }

    @Test
    public void jobsAreStoredUpdatedAndDeletedWithTheirTimesheets() {
        JobRepository repository = new JobRepository(context);
        int id = repository.insertJob(payingJob(context, "Cafe"));

        Job stored = repository.getJob(id);
        assertEquals("Cafe", stored.name);
        assertEquals(new HourMinute(12, 30), stored.breaks.get(0).endHourMin);
        assertEquals(new HourMinute(9, 0), stored.payRates.get(0).startHourMin);
        assertEquals(10, stored.payRates.get(0).payRate, 0);
        // Two reads of the same row are equal, so Job equality compares values; the following
        // lines show that breaks take part in it.
        assertEquals(stored, repository.getJob(id));
        Job withoutBreaks = repository.getJob(id);
        withoutBreaks.breaks.clear();
        assertNotEquals(withoutBreaks, stored);

        stored.name = "Bar";
        stored.payCycle = PayCycle.Weekly;
        stored.payRates.clear();
        // Clearing the pay rates and updating removes the stored rates, while the job break stays
        // because it was not changed.
        repository.updateJob(stored);
        Job updated = repository.getJob(id);
        assertEquals("Bar", updated.name);
        assertEquals(PayCycle.Weekly, updated.payCycle);
        assertTrue(updated.payRates.isEmpty());
        assertEquals(1, updated.breaks.size());

        TimesheetDao dao = new TimesheetDao(context);
        Timesheet timesheet = newTimesheet(id, 1000, 2000);
        timesheet.breaks.add(new TimesheetBreak(new HourMinute(1, 0), new HourMinute(2, 0)));
        long timesheetId = dao.insertTimesheet(timesheet);
        assertEquals(1, dao.getTimesheet(timesheetId).breaks.size());

        // Deleting a job also removes its timesheets and their breaks: the raw count covers the
        // whole TimesheetBreaks table, which held only this one break.
        repository.deleteJob(id);
        assertNull(repository.getJob(id));
        assertNull(dao.getTimesheet(timesheetId));
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor breaks = db.rawQuery("SELECT * FROM TimesheetBreaks", null);
        assertEquals(0, breaks.getCount());
        breaks.close();
    }

    @Test
    public void timesheetsAreReadByJobAndRange() {
        // The first job is the seeded default job.
        int first = new JobRepository(context).getAllJobs().get(0).id;
        int second = new JobRepository(context).insertJob(payingJob(context, "Second"));
        TimesheetDao dao = new TimesheetDao(context);
        dao.insertTimesheet(newTimesheet(first, 1000, 1500));
        dao.insertTimesheet(newTimesheet(second, 2000, 2500));
        dao.insertTimesheet(newTimesheet(second, 3000, 3500));

        // Job id 0 matches all jobs. The range keeps timesheets by start time, including the lower
        // bound and excluding the upper one: starts at 1000 and 2000 fall inside [1000, 3000) but
        // 3000 does not, giving 2. Moving the upper bound to 3001 lets the timesheet starting at
        // 3000 in.
        assertEquals(2, dao.getTimesheets(0, new Date(1000), new Date(3000)).size());
        assertEquals(1, dao.getTimesheets(second, new Date(1000), new Date(3000)).size());
        assertEquals(2, dao.getTimesheets(second, new Date(2000), new Date(3001)).size());
        assertEquals(2, dao.getTimesheetsByJob(second).size());

        // The default job owns exactly one of the three timesheets.
        Timesheet changed = dao.getTimesheetsByJob(first).get(0);
        changed.note = "changed";
        changed.breaks.add(new TimesheetBreak(new HourMinute(3, 0), new HourMinute(4, 0)));
        // Updating a timesheet also stores the break added to it.
        dao.updateTimesheet(changed);
        Timesheet reread = dao.getTimesheet(changed.id);
        assertEquals("changed", reread.note);
        assertEquals(new HourMinute(4, 0), reread.breaks.get(0).endHourMin);
        dao.deleteTimesheet(changed.id);
        assertNull(dao.getTimesheet(changed.id));
    }

    @Test
    public void version12IsUpgradedWithNoDeduction() {
        // Writing to the same file name the helper opens makes the helper find an existing
        // database at an older version, so it upgrades instead of creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("timesheets.db"), null);
        old.execSQL("CREATE TABLE Jobs(id INTEGER PRIMARY KEY,name TEXT,textColor INTEGER, bgColor INTEGER, rate REAL,payDate INTEGER,payCycle INTEGER,payDays INTEGER,payCalculate INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE JobBreaks(id INTEGER PRIMARY KEY,jobId INTEGER, startHourMin REAL, endHourMin REAL)");
        old.execSQL("CREATE TABLE JobPayRates(id INTEGER PRIMARY KEY,jobId INTEGER, startHourMin REAL, endHourMin REAL, payRate REAL, weekDays INTEGER, allDay INTEGER)");
        old.execSQL(Timesheet.getCreateScript());
        old.execSQL(TimesheetBreak.getCreateScript());
        old.execSQL("INSERT INTO Jobs(name,textColor,bgColor,rate,payDate,payCycle,payDays,payCalculate) VALUES('Old',0,0,0,0,1,0,1)");
        // Version 12 has no pay deduction column on Jobs and stores break and rate times in single
        // REAL columns.
        old.setVersion(12);
        old.close();

        // The first read through the repository opens the helper and runs the upgrade. The Old row
        // is the only job because no default job is seeded on upgrade.
        ArrayList<Job> jobs = new JobRepository(context).getAllJobs();
        assertEquals("Old", jobs.get(0).name);
        // The upgrade gives existing jobs a pay deduction of 0.
        assertEquals(0, jobs.get(0).payDeduction, 0);
        assertEquals(13, new DatabaseHelper(context).getReadableDatabase().getVersion());
    }

    @Test
    public void version11IsUpgradedToDecimalHours() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("timesheets.db"), null);
        old.execSQL("CREATE TABLE Jobs(id INTEGER PRIMARY KEY,name TEXT,textColor INTEGER, bgColor INTEGER, rate REAL,payDate INTEGER,payCycle INTEGER,payDays INTEGER,payCalculate INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE JobBreaks(id INTEGER PRIMARY KEY,jobId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER)");
        old.execSQL("CREATE TABLE JobPayRates(id INTEGER PRIMARY KEY,jobId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER, payRate REAL, weekDays INTEGER, allDay INTEGER)");
        old.execSQL(Timesheet.getCreateScript());
        old.execSQL("CREATE TABLE TimesheetBreaks(id INTEGER PRIMARY KEY,timesheetId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER)");
        old.execSQL("INSERT INTO Jobs(name,textColor,bgColor,rate,payDate,payCycle,payDays,payCalculate) VALUES('Old',0,0,0,0,1,0,1)");
        old.execSQL("INSERT INTO JobBreaks(jobId,startHour,startMin,endHour,endMin) VALUES(1,13,45,14,15)");
        old.execSQL("INSERT INTO JobPayRates(jobId,startHour,startMin,endHour,endMin,payRate,weekDays,allDay) VALUES(1,9,30,17,0,12.5,127,0)");
        old.execSQL("INSERT INTO Timesheets(jobId,startTime,endTime,note,extraPay,useJobBreak,useJobPayRate) VALUES(1,0,3600000,'n',0,0,1)");
        old.execSQL("INSERT INTO TimesheetBreaks(timesheetId,startHour,startMin,endHour,endMin) VALUES(1,0,10,0,20)");
        old.setVersion(11);
        old.close();

        // Id 1 is the Old job, as it was the first row inserted into the empty Jobs table.
        Job job = new JobRepository(context).getJob(1);
        assertEquals(new HourMinute(13, 45), job.breaks.get(0).startHourMin);
        assertEquals(new HourMinute(9, 30), job.payRates.get(0).startHourMin);
        assertEquals(12.5, job.payRates.get(0).payRate, 0);
        assertEquals(0, job.payDeduction, 0);
        assertEquals(new HourMinute(0, 20), new TimesheetDao(context).getTimesheet(1).breaks.get(0).endHourMin);
    }
}
