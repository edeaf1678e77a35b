/*
 * Robolectric tests for the backup path: a backup is written to storage, read back, and restored
 * over a changed database; a second test checks that trimming keeps only the newest scheduled
 * backup files. Each test builds its own repositories and helpers on the Robolectric application
 * context. The first test relies on a fresh database already holding one default job, so every job
 * count includes that job.
 */
package timesheet.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvania.app.timesheethistory.TimesheetJobsTest;
import com.valvania.app.timesheethistory.classes.AppBackup;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import model.HourMinute;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aBackupIsWrittenLoadedAndRestored() {
        JobRepository jobs = new JobRepository(context);
        // The job from payingJob has a job break ending at 12:30, which is checked again after the
        // restore.
        int jobId = jobs.insertJob(TimesheetJobsTest.payingJob(context, "Cafe"));
        // The times are epoch milliseconds, so the timesheet runs from one minute to one hour
        // after the epoch.
        Timesheet timesheet = DatabaseTest.newTimesheet(jobId, 60_000, 3_600_000);
        timesheet.note = "early";
        timesheet.breaks.add(new TimesheetBreak(new HourMinute(0, 10), new HourMinute(0, 20)));
        new TimesheetDao(context).insertTimesheet(timesheet);

        BackupFileStorage storage = new BackupFileStorage(context);
        DatabaseHelper database = new DatabaseHelper(context);
        BackupHandler handler = new BackupHandler(database, storage);
        assertTrue(handler.createBackup("Before"));

        File[] files = storage.getBackupDir(handler.getFolderName()).listFiles();
        // Exactly one file is expected, so the backup folder must start empty in this test.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Backup_"));
        assertTrue(handler.isBackupFile(files[0].getName()));
        AppBackup loaded = storage.loadBackup(files[0]);
        // A backup built now from the unchanged database must equal the one read from the file, so
        // the file keeps every field that AppBackup compares.
        assertEquals(database.buildBackup("Before"), loaded);
        assertEquals("Before", loaded.getName());
        // Two jobs: the default job and Cafe.
        assertEquals(2, loaded.getJobs().size());

        // Deleting Cafe and adding Other make the database differ from the backup. The count of 2
        // after the restore (default and Cafe, not 3) shows that the restore replaces the jobs
        // rather than merging them.
        jobs.deleteJob(jobId);
        jobs.insertJob(TimesheetJobsTest.payingJob(context, "Other"));
        assertTrue(database.restoreBackup(loaded));

        ArrayList<Job> restored = jobs.getAllJobs();
        assertEquals(2, restored.size());
        assertEquals("Cafe", restored.get(0).name);
        assertEquals(new HourMinute(12, 30), restored.get(0).breaks.get(0).endHourMin);
        // Timesheets are looked up through the restored job's id, so this checks that timesheets
        // are still linked to their job after the restore.
        ArrayList<Timesheet> timesheets = new TimesheetDao(context).getTimesheetsByJob(restored.get(0).id);
        assertEquals(1, timesheets.size());
        assertEquals("early", timesheets.get(0).note);
        assertEquals(new HourMinute(0, 20), timesheets.get(0).breaks.get(0).endHourMin);
    }

    @Test
    public void onlyTheNewestScheduledBackupsAreKept() throws Exception {
        BackupFileStorage storage = new BackupFileStorage(context);
        BackupHandler handler = new BackupHandler(new DatabaseHelper(context), storage);
        File dir = storage.getBackupDir("Backup");
        // Files 0 to 3 get modified times of 1,000,000 to 4,000,000 ms, so ScheduledBackup_3 is
        // the newest.
        for (int i = 0; i < 4; i++) {
            File file = new File(dir, "ScheduledBackup_" + i + ".thb");
            assertTrue(file.createNewFile());
            file.setLastModified(1_000_000L * (i + 1));
        }
        // A manual backup sits in the same folder to show that trimming leaves files without the
        // scheduled prefix alone.
        assertTrue(new File(dir, "Backup_manual.thb").createNewFile());

        // With four scheduled files and a limit of 4 nothing is deleted, yet the call still
        // returns true.
        assertTrue(handler.trimScheduledBackups(4));
        handler.trimScheduledBackups(2);
        assertTrue(new File(dir, "ScheduledBackup_3.thb").exists());
        assertTrue(new File(dir, "ScheduledBackup_2.thb").exists());
        // Three files remain: the two newest scheduled backups and the manual one.
        assertEquals(3, dir.listFiles().length);
    }
}
