package com.valvania.app.timesheethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.logic.HistoryAdapter;
import com.valvania.app.timesheethistory.logic.RecyclerViewWithContextMenu;
import com.valvania.app.timesheethistory.logic.services.BackupWorker;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import app.util.SettingsStore;
import model.BackupEntry;
import model.BackupKind;
import timesheet.backup.BackupFileStorage;
import timesheet.backup.BackupHandler;
import timesheet.backup.DatabaseHelper;
import timesheet.backup.JobRepository;

@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BackupFileStorage storage = new BackupFileStorage(context);

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // the provider caches its folders, which are new for each test
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = context.getString(R.string.FILE_PROVIDER_AUTHORITY);
        provider.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
    }

    @After
    public void unpaid() {
        Ui.endSnackbars();
        BillingClient.OWNED_PURCHASES.clear();
    }

    private BackupActivity backups() {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        Ui.idle();
        ShadowDialog.reset();
        Ui.layout(activity.getWindow().getDecorView());
        return activity;
    }

    private static RecyclerView list(BackupActivity activity) {
        return activity.findViewById(R.id.backup_list);
    }

    private static BackupEntry entry(BackupActivity activity, int position) {
        return (BackupEntry) ((HistoryAdapter) list(activity).getAdapter()).getItem(position);
    }

    private static void speedDial(BackupActivity activity, int action) {
        ((FabWithLabelView) activity.findViewById(action)).getFab().performClick();
        Ui.idle();
    }

    private static RecyclerViewWithContextMenu.RecyclerContextMenuInfo menu(BackupEntry entry) {
        return new RecyclerViewWithContextMenu.RecyclerContextMenuInfo(0, 0, entry);
    }

    private File createBackup(String name) {
        assertTrue(new BackupHandler(new DatabaseHelper(context), storage).createBackup(name));
        File[] files = storage.getBackupDir("Backup").listFiles();
        return files[files.length - 1];
    }

    @Test
    public void theListShowsBackupsAndExportsNewestFirst() throws Exception {
        File backup = createBackup("Old");
        backup.setLastModified(System.currentTimeMillis() - 3 * 86_400_000L);
        File export = new File(storage.getBackupDir("Export"), "Export_1.xlsx");
        assertTrue(export.createNewFile());

        BackupActivity activity = backups();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(BackupKind.Export, entry(activity, 0).kind);
        View row = TimesheetJobsTest.row(list(activity), 1);
        String shown = Ui.text(row);
        assertTrue(shown.contains("Old"));
        assertTrue(shown.contains(" - 0 day(s) ago."));
        assertTrue(shown.contains(backup.getName()));
        assertEquals(View.GONE, TimesheetJobsTest.row(list(activity), 0).findViewById(R.id.backup_file_name).getVisibility());
        for (int action : new int[]{R.id.menu_fab_backup, R.id.menu_fab_import, R.id.menu_fab_export}) {
            assertNotNull(activity.findViewById(action));
        }
    }

    @Test
    public void aNewBackupIsNamedWrittenAndListed() {
        BackupActivity activity = backups();
        speedDial(activity, R.id.menu_fab_backup);
        TextView name = Ui.alert().findViewById(R.id.create_backup_name);
        assertEquals(context.getString(R.string.backup_default_filename), name.getText().toString());
        name.setText("Monday");
        Ui.confirm();
        File[] files = storage.getBackupDir("Backup").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Backup_[0-9_]+\\.thb"));
        assertEquals("Monday", entry(activity, 0).name);
        assertTrue(Ui.text(activity.getWindow().getDecorView()).contains(context.getString(R.string.message_backup_completed)));
    }

    @Test
    public void restoringReplacesAllDataAndInvalidFilesAreRefused() throws Exception {
        createBackup("Before");
        new JobRepository(context).insertJob(TimesheetJobsTest.payingJob(context, "Later"));
        BackupActivity activity = backups();
        activity.onContextItemSelected(Ui.item(R.id.itemBackupOpen, menu(entry(activity, 0))));
        Ui.confirm();
        List<Job> jobs = new JobRepository(context).getAllJobs();
        assertEquals(1, jobs.size());
        assertEquals(context.getString(R.string.default_job_title), jobs.get(0).name);

        File broken = new File(storage.getBackupDir("Backup"), "Broken.thb");
        java.nio.file.Files.write(broken.toPath(), "bm90IGEgYmFja3Vw".getBytes());
        BackupEntry entry = new BackupEntry();
        entry.file = broken;
        entry.kind = BackupKind.Backup;
        ShadowDialog.reset();
        activity.onContextItemSelected(Ui.item(R.id.itemBackupOpen, menu(entry)));
        assertEquals(context.getString(R.string.error_restore_backup_invalid),
                ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aPickedBackupIsImportedAndCancellingSaysSo() throws Exception {
        File source = createBackup("Shared");
        Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.FILE_PROVIDER_AUTHORITY), source);
        BackupActivity activity = backups();
        speedDial(activity, R.id.menu_fab_import);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle();
        File[] files = storage.getBackupDir("Backup").listFiles((dir, name) -> name.startsWith("ImportedBackup_") && name.endsWith(".thb"));
        assertEquals(1, files.length);
        assertEquals(2, list(activity).getAdapter().getItemCount());

        speedDial(activity, R.id.menu_fab_import);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        // an empty file is no backup and leaves the cache; a file that cannot be opened says so
        assertTrue(new File(storage.getBackupDir("Export"), "empty.txt").createNewFile());
        String[][] picks = {{"empty.txt", context.getString(R.string.error_restore_backup_invalid)},
                {"gone.txt", context.getString(R.string.error_saving_file)}};
        for (String[] picked : picks) {
            speedDial(activity, R.id.menu_fab_import);
            pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            uri = FileProvider.getUriForFile(context, context.getString(R.string.FILE_PROVIDER_AUTHORITY), new File(storage.getBackupDir("Export"), picked[0]));
            shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(picked[1], ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString());
        }
        assertFalse(new File(context.getCacheDir(), "empty.txt").exists());
        assertEquals(1, storage.getBackupDir("Backup").listFiles((dir, name) -> name.startsWith("ImportedBackup_")).length);
    }

    @Test
    public void aFileIsSharedAndDeleted() {
        File backup = createBackup("Shared");
        BackupActivity activity = backups();
        activity.onContextItemSelected(Ui.item(R.id.itemBackupShare, menu(entry(activity, 0))));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getString(R.string.FILE_PROVIDER_AUTHORITY), uri.getAuthority());

        activity.onContextItemSelected(Ui.item(R.id.itemBackupDelete, menu(entry(activity, 0))));
        Ui.confirm();
        assertFalse(backup.exists());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void exportNeedsPremiumAndWritesASheetPerJob() throws Exception {
        BackupActivity activity = backups();
        speedDial(activity, R.id.menu_fab_export);
        assertEquals(context.getString(R.string.error_upgrade_backup),
                ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString());

        PaidStore.buyPremium();
        int other = new JobRepository(context).insertJob(TimesheetJobsTest.payingJob(context, "Bar"));
        int first = new JobRepository(context).getAllJobs().get(1).id;
        TimesheetJobsTest.store(context, other, 0, 9, 17, true, "A & B");
        TimesheetJobsTest.store(context, first, -1, 9, 17, false, "");
        TimesheetJobsTest.store(context, first, -40, 9, 17, false, "");
        activity = backups();
        speedDial(activity, R.id.menu_fab_export);
        androidx.appcompat.app.AlertDialog range = Ui.alert();
        range.findViewById(R.id.startDateLayout).performClick();
        Calendar today = Calendar.getInstance();
        Ui.pickDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertFalse(range.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        range.findViewById(R.id.startDateLayout).performClick();
        Calendar earlier = app.util.DateTimeUtils.addDays(today, -7);
        Ui.pickDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), earlier.get(Calendar.DAY_OF_MONTH));
        range.findViewById(R.id.endDateLayout).performClick();
        Calendar tomorrow = app.util.DateTimeUtils.addDays(today, 1);
        Ui.pickDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertTrue(range.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File dir = storage.getBackupDir("Export");
        for (int i = 0; i < 200 && list(activity).getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Export_[0-9_]+\\.xlsx"));
        assertEquals(BackupKind.Export, entry(activity, 0).kind);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(files[0]))) {
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("Bar", workbook.getSheetAt(0).getSheetName());
            assertEquals(2, workbook.getSheetAt(1).getPhysicalNumberOfRows());
            assertEquals(10, workbook.getSheetAt(0).getRow(0).getPhysicalNumberOfCells());
            assertEquals("7.5", workbook.getSheetAt(0).getRow(1).getCell(4).getStringCellValue());
            assertEquals("75.0", workbook.getSheetAt(0).getRow(1).getCell(8).getStringCellValue());
            assertEquals("A & B", workbook.getSheetAt(0).getRow(1).getCell(9).getStringCellValue());
        }
    }

    private BackupSettingsActivity settingsScreen() {
        BackupSettingsActivity activity = Robolectric.buildActivity(BackupSettingsActivity.class).setup().get();
        Ui.idle();
        ShadowDialog.reset();
        return activity;
    }

    private WorkInfo.State scheduled() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ScheduledBackup").get();
        return work.isEmpty() ? null : work.get(0).getState();
    }

    @Test
    public void theDailyBackupNeedsPremiumAndSchedulesTheWork() throws Exception {
        BackupSettingsActivity activity = settingsScreen();
        BackupActivity backups = backups();
        backups.onOptionsItemSelected(Ui.item(R.id.action_settings));
        assertEquals(BackupSettingsActivity.class.getName(), shadowOf(backups).getNextStartedActivity().getComponent().getClassName());
        assertEquals(storage.getBackupDir("").getAbsolutePath(), ((TextView) activity.findViewById(R.id.edtPath)).getText().toString());
        activity.findViewById(R.id.rlyBackup).performClick();
        assertNotNull(Ui.alert());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.swEnableBackup)).isChecked());
        assertNull(scheduled());

        PaidStore.buyPremium();
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        activity = settingsScreen();
        assertEquals(View.GONE, activity.findViewById(R.id.llyBackupSettings).getVisibility());
        activity.findViewById(R.id.rlyBackup).performClick();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.swEnableBackup)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llyBackupSettings).getVisibility());
        assertTrue(new SettingsStore(context).isDailyScheduledBackupEnabled());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        SeekBar count = activity.findViewById(R.id.skbrBackupCount);
        count.setProgress(3);
        shadowOf(count).getOnSeekBarChangeListener().onStopTrackingTouch(count);
        assertEquals(3, new SettingsStore(context).getDailyScheduledBackupCount());
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ScheduledBackup").get();
        assertEquals(1, work.size());
        assertEquals(3, WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString()).input.getInt("number-to-keep", 0));
        activity.findViewById(R.id.rlyBackup).performClick();
        assertEquals(WorkInfo.State.CANCELLED, scheduled());
        assertFalse(new SettingsStore(context).isDailyScheduledBackupEnabled());
    }

    private BackupWorker worker(long minutesAgo) {
        Data input = new Data.Builder().putInt("number-to-keep", 2)
                .putLong("initial-time", System.currentTimeMillis() - minutesAgo * 60_000).build();
        return TestWorkerBuilder.from(context, BackupWorker.class, Executors.newSingleThreadExecutor()).setInputData(input).build();
    }

    @Test
    public void theScheduledBackupWritesAndKeepsTheNewest() throws Exception {
        BackupWorker.schedule(context, true, 2);
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ScheduledBackup").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(work.getId());
        File dir = storage.getBackupDir("Backup");
        assertEquals(0, dir.listFiles().length); // run right after scheduling: nothing

        createBackup("Manual");
        for (int i = 0; i < 3; i++) {
            File old = new File(dir, "ScheduledBackup_200" + i + ".thb");
            assertTrue(old.createNewFile());
            old.setLastModified(1_000_000L * (i + 1));
        }
        assertEquals(androidx.work.ListenableWorker.Result.success(), worker(5).doWork());
        assertEquals(4, dir.listFiles().length);
        worker(11).doWork();
        File[] scheduled = dir.listFiles((d, name) -> name.startsWith("ScheduledBackup_"));
        assertEquals(2, scheduled.length);
        assertFalse(new File(dir, "ScheduledBackup_2001.thb").exists());
        assertEquals(1, dir.listFiles((d, name) -> name.startsWith("Backup_")).length);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals(context.getString(R.string.backup_message_successful), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
