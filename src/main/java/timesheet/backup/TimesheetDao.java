package timesheet.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes timesheets with their breaks. A job id of 0 stands for all jobs. Methods that
 * take a SQLiteDatabase leave the transaction and closing to the caller.
 */
public class TimesheetDao {
    private final DatabaseHelper dbHelper;

    public TimesheetDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public static List<Long> getTimesheetIds(SQLiteDatabase db, int jobId) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT id FROM Timesheets WHERE jobId=?", new String[]{String.valueOf(jobId)});
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private ArrayList<Timesheet> query(String where, String[] args) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Timesheet> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(Timesheet.getSelectQuery() + where + " ORDER BY " + Timesheet.KEY_START_DATE, args);
        while (cursor.moveToNext()) {
            Timesheet timesheet = new Timesheet(cursor);
            Cursor breaks = db.rawQuery(TimesheetBreak.getSelectQuery(timesheet.id), null);
            while (breaks.moveToNext()) {
                timesheet.breaks.add(new TimesheetBreak(breaks));
            }
            breaks.close();
            result.add(timesheet);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Timesheets starting from from (inclusive) to to (exclusive), earliest first.
     */
    public ArrayList<Timesheet> getTimesheets(int jobId, Date from, Date to) {
        String[] range = {String.valueOf(from.getTime()), String.valueOf(to.getTime())};
        String where = " WHERE startTime>=? AND startTime<?";
        if (jobId == 0) {
            return query(where, range);
        }
        return query(where + " AND jobId=?", new String[]{range[0], range[1], String.valueOf(jobId)});
    }

    public ArrayList<Timesheet> getTimesheetsByJob(int jobId) {
        return query(" WHERE jobId=?", new String[]{String.valueOf(jobId)});
    }

    /**
     * Returns null when no timesheet has this id.
     */
    public Timesheet getTimesheet(long id) {
        ArrayList<Timesheet> found = query(" WHERE id=?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Stores the timesheet and its breaks under the given job id and returns the new row id.
     */
    public long insertTimesheet(int jobId, Timesheet timesheet, SQLiteDatabase db) {
        long id = db.insert(Timesheet.TABLE, null, Timesheet.getValuesReplaceJobId(jobId, timesheet));
        insertBreaks(id, timesheet, db);
        return id;
    }

    private void insertBreaks(long timesheetId, Timesheet timesheet, SQLiteDatabase db) {
        for (TimesheetBreak timesheetBreak : timesheet.breaks) {
            db.insert(TimesheetBreak.TABLE, null, TimesheetBreak.getValues(timesheetId, timesheetBreak));
        }
    }

    /**
     * Inserts a new timesheet with its breaks and sets its id.
     */
    public long insertTimesheet(Timesheet timesheet) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            timesheet.id = insertTimesheet(timesheet.jobId, timesheet, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
        return timesheet.id;
    }

    /**
     * Updates the timesheet and replaces its breaks.
     */
    public void updateTimesheet(Timesheet timesheet) {
        String[] id = {String.valueOf(timesheet.id)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.update(Timesheet.TABLE, Timesheet.getValues(timesheet), "id=?", id);
            db.delete(TimesheetBreak.TABLE, "timesheetId=?", id);
            insertBreaks(timesheet.id, timesheet, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void deleteTimesheet(long id) {
        String[] args = {String.valueOf(id)};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TimesheetBreak.TABLE, "timesheetId=?", args);
            db.delete(Timesheet.TABLE, "id=?", args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
