/*
 * Owns the SQLite schema of timesheets.db at version 13 and converts its contents to and from
 * AppBackup. onCreate builds the five tables and inserts a default job. onUpgrade walks older
 * schemas forward one step at a time, and onOpen turns on foreign keys for every connection.
 * buildBackup reads all jobs through JobRepository and their timesheets through TimesheetDao.
 * restoreBackup empties and refills the tables in one transaction on its own writable database,
 * and passes that database to the repository methods so all writes share the transaction.
 */
package timesheet.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.classes.AppBackup;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.JobBreak;
import com.valvania.app.timesheethistory.classes.JobPayRate;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, "timesheets.db", null, 13);
        this.context = context;
    }

    /**
     * Version 10 to 11. SQLite's ALTER TABLE cannot add a foreign key, so Timesheets is copied to
     * a temporary table, dropped, recreated with the key and refilled with the same columns.
     */
    private void migrateTimesheets(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Adds the TimesheetBreaks table and rebuilds Timesheets with a foreign key to Jobs
            db.execSQL("CREATE TABLE TimesheetBreaks(id INTEGER PRIMARY KEY,timesheetId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER  )");

            db.execSQL("CREATE TEMPORARY TABLE Timesheets_Backup(id,jobId,startTime,endTime,note,extraPay,useJobBreak,useJobPayRate);");
            db.execSQL("INSERT INTO Timesheets_Backup  SELECT id,jobId,startTime,endTime,note,extraPay,useJobBreak,useJobPayRate FROM Timesheets;");
            db.execSQL("DROP TABLE IF EXISTS Timesheets");
            db.execSQL("CREATE TABLE Timesheets(id INTEGER PRIMARY KEY ,jobId INTEGER ,startTime INTEGER, endTime INTEGER, note TEXT,extraPay REAL NULL,useJobBreak INTEGER,useJobPayRate INTEGER, FOREIGN KEY (jobId) REFERENCES Jobs(id) );");
            db.execSQL("INSERT INTO Timesheets SELECT id,jobId,startTime,endTime,note,extraPay,useJobBreak,useJobPayRate FROM Timesheets_Backup;");
            db.execSQL("DROP TABLE Timesheets_Backup;");


            db.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the transaction is rolled back and only logged. onUpgrade still moves on
            // to the next step, but the failed inner transaction rolls back the whole upgrade, so
            // the version stays and the next open tries again.
            Log.e("DBHelper", "Exception during the upgrade", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Version 11 to 12. Rebuilds TimesheetBreaks, JobPayRates and JobBreaks in one transaction, so
     * each start and end becomes one fractional hour instead of an hour and minute pair.
     */
    private void migrateBreaksToHours(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TEMPORARY TABLE TimesheetBreaks_Backup(id INTEGER,timesheetId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER );");
            db.execSQL("INSERT INTO TimesheetBreaks_Backup   SELECT id,timesheetId,startHour,startMin,endHour,endMin FROM TimesheetBreaks;");
            db.execSQL("DROP TABLE IF EXISTS TimesheetBreaks");
            db.execSQL("CREATE TABLE TimesheetBreaks(id INTEGER PRIMARY KEY,timesheetId INTEGER, startHourMin REAL, endHourMin REAL  )");
            // CAST to REAL avoids integer division: startHour 9 and startMin 30 give 9 + 30.0 / 60
            // = 9.5, while plain 30 / 60 would give 0.
            db.execSQL("INSERT INTO TimesheetBreaks SELECT id,timesheetId,startHour + (CAST(startMin AS REAL) / 60),endHour + (CAST(endMin AS REAL) / 60) FROM TimesheetBreaks_Backup;");
            db.execSQL("DROP TABLE TimesheetBreaks_Backup;");


            db.execSQL("CREATE TEMPORARY TABLE JobPayRates_Backup(id INTEGER PRIMARY KEY,jobId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER, payRate REAL, weekDays INTEGER, allDay INTEGER );");
            db.execSQL("INSERT INTO JobPayRates_Backup   SELECT id,jobId,startHour,startMin,endHour,endMin,payRate,weekDays,allDay FROM JobPayRates;");
            db.execSQL("DROP TABLE IF EXISTS JobPayRates");
            db.execSQL("CREATE TABLE JobPayRates(id INTEGER PRIMARY KEY,jobId INTEGER, startHourMin REAL, endHourMin REAL, payRate REAL, weekDays INTEGER, allDay INTEGER  )");
            db.execSQL("INSERT INTO JobPayRates SELECT id,jobId,startHour + (CAST(startMin AS REAL) / 60),endHour + (CAST(endMin AS REAL) / 60),payRate,weekDays, allDay FROM JobPayRates_Backup;");
            db.execSQL("DROP TABLE JobPayRates_Backup;");

            db.execSQL("CREATE TEMPORARY TABLE JobBreaks_Backup(id INTEGER,jobId INTEGER, startHour INTEGER, startMin INTEGER, endHour INTEGER, endMin INTEGER );");
            db.execSQL("INSERT INTO JobBreaks_Backup   SELECT id,jobId,startHour,startMin,endHour,endMin FROM JobBreaks;");
            db.execSQL("DROP TABLE IF EXISTS JobBreaks");
            db.execSQL("CREATE TABLE JobBreaks(id INTEGER PRIMARY KEY,jobId INTEGER, startHourMin REAL, endHourMin REAL  )");
            db.execSQL("INSERT INTO JobBreaks SELECT id,jobId,startHour + (CAST(startMin AS REAL) / 60),endHour + (CAST(endMin AS REAL) / 60) FROM JobBreaks_Backup;");
            db.execSQL("DROP TABLE JobBreaks_Backup;");


            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DBHelper", "Exception during the upgrade", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Version 12 to 13. DEFAULT 0 gives every existing job a payDeduction of 0.
     */
    private void addPayDeduction(SQLiteDatabase db) {
        db.beginTransaction();
        try {

            db.execSQL("ALTER TABLE Jobs ADD COLUMN payDeduction INTEGER DEFAULT 0;");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("DBHelper", "Exception during the upgrade", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Timesheets are gathered job by job in the order getAllJobs returns, which is by name.
     * getAllJobs opens and closes its own connection, and a new TimesheetDao is made for each job.
     */
    public AppBackup buildBackup(String name) {
        JobRepository jobs = new JobRepository(context);
        ArrayList<Job> jobList = jobs.getAllJobs();
        ArrayList<Timesheet> timesheetList = new ArrayList<>();
        for (Job j : jobList) {
            TimesheetDao timesheets = new TimesheetDao(context);
            timesheetList.addAll(timesheets.getTimesheetsByJob(j.id));
        }

        return new AppBackup(name, "1.2.7", new Date(), jobList, timesheetList);
    }

    // Replaces all stored jobs and timesheets with those of the backup
    public boolean restoreBackup(AppBackup backup) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        sqLiteDatabase.beginTransaction();

        try {
            JobRepository jobRepository = new JobRepository(context);
            // Reads also use this open database, so the deletes and inserts below all belong to
            // this transaction and roll back together if any of them throws.
            List<Job> jobs = jobRepository.readAllJobs(sqLiteDatabase);
            for (Job job : jobs) {
                jobRepository.deleteJobData(job.id, sqLiteDatabase);
            }

            TimesheetDao timesheets = new TimesheetDao(context);
            for (Job job : backup.getJobs()) {
                int insertedId = jobRepository.insertJobWithDb(job, sqLiteDatabase);
                // Timesheets are looked up by the job's id in the backup but inserted under
                // insertedId, its new row id. Example: a job stored as 4 in the backup and
                // inserted as 1 gets its timesheets with jobId 1.
                List<Timesheet> jobTimesheets = backup.getJobTimesheets(job.id);
                for (Timesheet timesheet : jobTimesheets) {
                    timesheets.insertTimesheet(insertedId, timesheet, sqLiteDatabase);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("DBHelper", "Exception during the upgrade", e);
            return false;
        } finally {
            sqLiteDatabase.endTransaction();
        }


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Jobs
        db.execSQL(Job.getCreateScript());

        //Job Breaks
        db.execSQL(JobBreak.getCreateScript());

        //Job Pay Rates
        db.execSQL(JobPayRate.getCreateScript());

        //Timesheet
        db.execSQL(Timesheet.getCreateScript());

        //Timesheet Break
        db.execSQL(TimesheetBreak.getCreateScript());

        Job defaultJob = Job.getDefaultJob(context.getString(R.string.default_job_title));
        JobRepository jobs = new JobRepository(context);
        // The db handed to onCreate is used directly, because asking the helper for a database
        // while it is still opening would be a recursive call.
        jobs.insertJobWithDb(defaultJob, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign key enforcement per connection and off by default, so it is
        // switched on at every open.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBHelper", "Upgrading DB from version " + oldVersion + " to " + newVersion);

        // Versions below 10 are not migrated: the four tables are dropped and recreated empty, and
        // TimesheetBreaks is created by the next step.
        if (oldVersion < 10) {
            db.execSQL("DROP TABLE IF EXISTS Jobs");
            db.execSQL("DROP TABLE IF EXISTS JobBreaks");
            db.execSQL("DROP TABLE IF EXISTS JobPayRates");
            db.execSQL("DROP TABLE IF EXISTS Timesheets");

            db.execSQL(Job.getCreateScript());
            db.execSQL(JobBreak.getCreateScript());
            db.execSQL(JobPayRate.getCreateScript());
            db.execSQL(Timesheet.getCreateScript());
            oldVersion = 10;

        }
        // Each step sets oldVersion to the next value, so the steps fall through. Example: from
        // 10, all three migrations run in order; from 12, only addPayDeduction runs.
        if (oldVersion == 10) {
            migrateTimesheets(db);
            oldVersion = 11;
        }

        if (oldVersion == 11) {
            migrateBreaksToHours(db);
            oldVersion = 12;
        }

        if (oldVersion == 12) {
            addPayDeduction(db);
        }
    }
}
