/*
 * Reads and writes jobs together with their breaks and pay rates, and each instance builds its own
 * DatabaseHelper. Methods that take no database open one, wrap writes in a transaction and close
 * it when done. readAllJobs, insertJobWithDb and deleteJobData use the caller's database instead
 * and neither start transactions nor close it. This lets them run inside a larger transaction such
 * as DatabaseHelper.restoreBackup. Write failures are recorded to Crashlytics and rethrown.
 */
package timesheet.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.JobBreak;
import com.valvania.app.timesheethistory.classes.JobPayRate;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class JobRepository {
    private final DatabaseHelper dbHelper;

    public JobRepository(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    private void loadBreaks(SQLiteDatabase db, Job job) {
        // Clearing first keeps a repeated load from duplicating breaks, and loadPayRates does the
        // same for pay rates.
        job.breaks.clear();
        Cursor breaksCursor = db.rawQuery(JobBreak.getSelectQuery(job.id), null);
        if (breaksCursor.moveToFirst()) {
            do {
                job.breaks.add(new JobBreak(breaksCursor));
            } while (breaksCursor.moveToNext());
        }
        breaksCursor.close();
    }

    private void loadPayRates(SQLiteDatabase db, Job job) {
        job.payRates.clear();

        Cursor payRateCursor = db.rawQuery(JobPayRate.getSelectQuery(job.id), null);
        if (payRateCursor.moveToFirst()) {
            do {
                JobPayRate payRate = new JobPayRate(payRateCursor);

                job.payRates.add(payRate);
            } while (payRateCursor.moveToNext());
        }
        payRateCursor.close();
    }

    public void deleteJob(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            deleteJobData(id, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // The exception propagates after the finally block has rolled the transaction back and
            // closed the database.
            throw e;
        } finally {
            //Commit Transaction data and close database
            db.endTransaction();
            db.close();
        }
    }

    public void deleteJobData(int id, SQLiteDatabase db) {

        // Breaks are removed per timesheet, then timesheets, job breaks, pay rates and finally the
        // job. With this order no row is left pointing at a deleted parent while foreign keys are
        // on.
        List<Long> timesheetIds = TimesheetDao.getTimesheetIds(db, id);
        for (long timesheetId : timesheetIds) {
            db.delete("TimesheetBreaks", "timesheetId = ?", new String[]{String.valueOf(timesheetId)});
        }


        //Delete all timesheets
        db.delete("Timesheets", "jobId= ?", new String[]{String.valueOf(id)});
        //Delete all job breaks
        db.delete("JobBreaks", "jobId= ?", new String[]{String.valueOf(id)});
        //Delete all pay rates
        db.delete("JobPayRates", "jobId= ?", new String[]{String.valueOf(id)});
        //Finally delete job
        db.delete("Jobs", "id= ?", new String[]{String.valueOf(id)});

    }


    public ArrayList<Job> getAllJobs() {
        //Set database to read
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ArrayList<Job> jobList = readAllJobs(db);

        // Closing here leaves the result intact, because readAllJobs has already built every Job
        // with its breaks and pay rates.
        db.close();

        return jobList;

    }

    public ArrayList<Job> readAllJobs(SQLiteDatabase db) {
        //Create query and read all jobs
        ArrayList<Job> jobList = new ArrayList<>();
        // Jobs are sorted by name, and each one costs two more queries, one for its breaks and one
        // for its pay rates.
        Cursor jobCursor = db.rawQuery(Job.getSelectQuery() + " Order by name", null);

        if (jobCursor.moveToFirst()) {
            do {
                Job job = new Job(jobCursor);

                loadBreaks(db, job);
                loadPayRates(db, job);

                jobList.add(job);
            } while (jobCursor.moveToNext());
        }

        jobCursor.close();
        return jobList;
    }

    public Job getJob(int id) {
        // Stays null when no row has the given id.
        Job job = null;

        //Set database to read
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Read the job with the given id
        Cursor jobCursor = db.rawQuery(Job.getSelectQuery() + " WHERE id=?", new String[]{String.valueOf(id)});

        if (jobCursor.moveToFirst()) {
            job = new Job(jobCursor);
            loadBreaks(db, job);
            loadPayRates(db, job);
        }
        jobCursor.close();
        db.close();


        return job;
    }

    public int insertJob(Job job) {
        long insertedId;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            insertedId = insertJobWithDb(job, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        } finally {
            //Commit Transaction data and close database
            db.endTransaction();
            db.close();
        }

        // The row id is narrowed from long to int.
        return (int) insertedId;

    }

    public int insertJobWithDb(Job job, SQLiteDatabase db) {
        // The new row id from db.insert links each break and pay rate inserted below to this job.
        long insertedId = db.insert("Jobs", null, Job.getValues(job));
        for (JobBreak jb : job.breaks) {
            db.insert("JobBreaks", null, JobBreak.getValues(insertedId, jb));
        }
        for (JobPayRate rate : job.payRates) {
            db.insert("JobPayRates", null, JobPayRate.getValues(insertedId, rate));
        }
        return (int) insertedId;

    }

    public void updateJob(Job job) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // The update, deletes and inserts commit together; a failure rolls all of them back and is
        // rethrown.
        try {
            // Update job
            db.update(
                    "Jobs",
                    Job.getValues(job),
                    "id= ?",
                    new String[]{String.valueOf(job.id)}
            );

            // Update breaks (delete old + insert new)
            db.delete("JobBreaks", "jobId= ?", new String[]{String.valueOf(job.id)});
            // Every break and pay rate is inserted anew, so their row ids change on each update.
            for (JobBreak jobBreak : job.breaks) {
                db.insert("JobBreaks", null, JobBreak.getValues(job.id, jobBreak));
            }

            // Update rates (delete old + insert new)
            db.delete("JobPayRates", "jobId= ?", new String[]{String.valueOf(job.id)});
            for (JobPayRate jobPayRate : job.payRates) {
                db.insert("JobPayRates", null, JobPayRate.getValues(job.id, jobPayRate));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        } finally {
            //Commit Transaction data and close database
            db.endTransaction();
            db.close();
        }
    }
}
