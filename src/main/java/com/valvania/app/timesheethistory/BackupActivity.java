/*
 * Shows the app's backup files and Excel exports in one list and lets the user create, import,
 * restore, share, delete and export them. onCreate builds a BackupFileStorage and a BackupHandler
 * that the other methods share, then fills the list through refreshBackupList. The create, import,
 * delete and export paths call refreshBackupList again when they finish. Speed dial buttons lead
 * to a named-backup dialog, a file picker whose result is copied through the cache directory into
 * the backup folder, or, for premium users, a date-range dialog that starts a background
 * ExportTask writing an .xlsx file. Long-press menu items restore, share or delete the pressed
 * file, and restore and delete first ask for confirmation.
 */
package com.valvania.app.timesheethistory;

import model.BackupEntry;
import model.BackupKind;
import model.PaymentTotals;

import timesheet.backup.BackupFileStorage;
import timesheet.backup.BackupHandler;
import timesheet.backup.BackupStorage;
import timesheet.backup.BackupStrategy;
import timesheet.backup.DatabaseHelper;
import timesheet.backup.ExcelWorkbook;
import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.valvania.app.timesheethistory.classes.AppBackup;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.logic.PremiumBillingActivity;
import com.valvania.app.timesheethistory.logic.HistoryAdapter;
import com.valvania.app.timesheethistory.logic.RecyclerViewWithContextMenu;
import com.valvania.app.timesheethistory.logic.ListDividerDecoration;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;
import com.tonicartos.superslim.LayoutManager;

import app.util.DialogHelper;

import app.util.AnalyticsLogger;
import app.util.DateTimeUtils;
import app.util.UriUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BackupActivity extends PremiumBillingActivity
        implements RefreshListener {

    /**
     * The same id is passed to notify and to cancel in ExportTask, so the cancel removes the
     * progress notification that the export posted.
     */
    private static final Integer notificationId = 100;

    private AnalyticsLogger analytics;
    /**
     * Stays null if the layout has no backup_list view, in which case onCreate skips the list
     * setup.
     */
    private RecyclerViewWithContextMenu _backupList = null;
    /**
     * Set in onCreate and also handed to backupStrategy; it supplies the backup folders, the
     * storage permission check and loading of backup files.
     */
    private BackupStorage storage;
    /**
     * Built in onCreate over a DatabaseHelper and storage; it decides which file names count as
     * backups, names the backup folder and writes new backups.
     */
    private BackupStrategy backupStrategy;

    // Launcher for picking a backup file to import.
    private final ActivityResultLauncher<String> openDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::importBackup);

    /**
     * Joins the arrays in argument order and skips null ones, since File.listFiles returns null
     * when a folder is missing or cannot be read. For example, lengths 3, null and 2 give one
     * array of 5 files.
     */
    private File[] concatFiles(File[]... files) {
        int total = 0;
        for (File[] f : files) {
            if (f != null) {
                total += f.length;
            }
        }

        File[] merged = new File[total];
        int idx = 0;
        for (File[] f : files) {
            if (f != null) {
                for (File file : f) {
                    merged[idx++] = file;
                }
            }
        }
        return merged;
    }

    /**
     * One picker serves both ends of the range: isFromDate picks which calendar seeds the picker
     * and which calendar and label the chosen date is written into. The calendars are changed in
     * place, so the export button's handler, which holds the same objects, sees the new dates.
     */
    private void showDatePicker(final Boolean isFromDate, final Calendar from, final Calendar to,
                                final TextView from_text, final TextView to_text, final AlertDialog alertDialog) {
        Calendar defaultDate = isFromDate ? from : to;
        // date picker dialog
        DatePickerDialog picker = new DatePickerDialog(BackupActivity.this,
                (view, year, monthOfYear, dayOfMonth) -> {
                    if (isFromDate) {
                        from.set(Calendar.YEAR, year);
                        from.set(Calendar.MONTH, monthOfYear);
                        from.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        from_text.setText(DateTimeUtils.formatDateOfCalendar(BackupActivity.this, from));
                    } else {
                        to.set(Calendar.YEAR, year);
                        to.set(Calendar.MONTH, monthOfYear);
                        to.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        to_text.setText(DateTimeUtils.formatDateOfCalendar(BackupActivity.this, to));
                    }
                    // Runs after either end changes, because moving only the start date can also
                    // make the range invalid.
                    validateDateRange(to, from, to_text, alertDialog);
                },
                defaultDate.get(Calendar.YEAR),
                defaultDate.get(Calendar.MONTH),
                defaultDate.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * Lowercases the name so that, for example, REPORT.XLSX is accepted like report.xlsx; backup
     * names are judged by backupStrategy.
     */
    private boolean acceptBackupFile(File f, String fileName) {
        String file = fileName.toLowerCase();
        return backupStrategy.isBackupFile(file) || file.endsWith(".xlsx");
    }

    /**
     * Filter for the Export folder; it applies the same test as acceptBackupFile, so backup files
     * found there are listed too.
     */
    private boolean acceptExportFile(File f, String fileName) {
        String file = fileName.toLowerCase();
        return backupStrategy.isBackupFile(file) || file.endsWith(".xlsx");
    }

    /**
     * Compares f2 with f1 to put newer files first; with timestamps 100 and 200 the result is
     * positive for f1=100, so the file at 200 sorts ahead.
     */
    private static int compareByLastModifiedDesc(File f1, File f2) {
        return Long.compare(f2.lastModified(), f1.lastModified());
    }

    /**
     * Dismisses the dialog itself, because the positive button's click listener is replaced after
     * show. If the layout had no name field, the default backup name is used.
     */
    private void onBackupNameConfirmed(AlertDialog dialog, EditText editText, View vb) {
        dialog.dismiss();
        //get inputted text
        String filename = editText != null
                ? editText.getText().toString()
                : getString(R.string.backup_default_filename);

        try {
            // A false result and a thrown exception lead to different messages: a failure snackbar
            // for false, an error dialog for an exception.
            if (backupStrategy.createBackup(filename)) {
                Snackbar.make(this.findViewById(android.R.id.content),
                        R.string.message_backup_completed,
                        Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(this.findViewById(android.R.id.content),
                        R.string.message_backup_failed,
                        Snackbar.LENGTH_LONG).show();
            }
            // Runs after both success and failure, so the list matches whatever files the attempt
            // left behind.
            refreshBackupList();
        } catch (Exception x) {
            FirebaseCrashlytics.getInstance().recordException(x);
            DialogHelper.showMessageDialog(BackupActivity.this,
                    getString(R.string.error_saving_file));
        }
    }

    /**
     * The file argument is ignored; only an exact, case-sensitive match of the listed name against
     * fileName counts.
     */
    private static boolean matchesFileName(String fileName, File file, String name) {
        return fileName.equals(name);
    }

    /**
     * Receives the picker's result. The picked content is copied into the cache directory, checked
     * with storage.loadBackup and, if it holds at least one job, moved into the backup folder
     * under a new name. Whether the move happened is read from whether the cached copy still
     * exists afterwards.
     */
    private void importBackup(Uri uri) {
        // The copy below relies on java.nio.file, which Android offers from API 26; a null uri
        // means the picker was cancelled. Both cases end with the same toast.
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Toast.makeText(this, "Nothing selected", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            ContentResolver resolver = getContentResolver();
            ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            FileInputStream inputStream = new FileInputStream(fileDescriptor);

            // Keep only the last path segment so the copy stays inside the cache directory
            String filename = new File(UriUtils.getDisplayName(this, uri)).getName();
            File cacheDir = getCacheDir();

            // REPLACE_EXISTING overwrites an earlier cached copy with the same display name
            // instead of failing.
            Path temp = Paths.get(cacheDir.getAbsolutePath(), filename);
            Files.copy(inputStream, temp, StandardCopyOption.REPLACE_EXISTING);
            inputStream.close();
            parcelFileDescriptor.close();

            // Lists the cache for the copied name to confirm the copy is there; only exactly one
            // match goes on to be loaded.
            File[] f = cacheDir.listFiles((file, name) -> matchesFileName(filename, file, name));
            if (f.length == 1) {
                AppBackup backup = storage.loadBackup(f[0]);
                if (backup != null) {
                    List<Job> entries = backup.getJobs();
                    // A file that loads but has no jobs is left in the cache and is treated below
                    // as invalid.
                    if (entries.size() > 0) {
                        File dirAppBackup = this.storage.getBackupDir(backupStrategy.getFolderName());
                        // The picked file's own name is not kept; each import gets a fresh
                        // ImportedBackup_ name built from the current time with a .thb ending.
                        String backupFileName = "ImportedBackup_" + DateTimeUtils.formatNowForFileName()
                                + ".thb";
                        Files.move(temp, Paths.get(dirAppBackup.getAbsolutePath(), backupFileName),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // A copy that was not moved is no backup: it leaves the cache and nothing is imported.
            if (Files.deleteIfExists(temp)) {
                // The invalid-backup message covers every case in which the copy was not moved:
                // more or fewer than one match, a load that returned null, or a backup with no
                // jobs.
                DialogHelper.showMessageDialog(BackupActivity.this,
                        getString(R.string.error_restore_backup_invalid));
                return;
            }

        } catch (IOException x) {
            // Any I/O error, while opening, copying or moving, ends here without the success
            // snackbar and without refreshing the list.
            FirebaseCrashlytics.getInstance().recordException(x);
            DialogHelper.showMessageDialog(BackupActivity.this,
                    getString(R.string.error_saving_file));
            return;
        }

        // Reached only after a move, when deleteIfExists found nothing left to delete.
        refreshBackupList();
        Snackbar.make(findViewById(android.R.id.content),
                R.string.message_backup_imported,
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * The list refresh and the snackbar happen only if the file still existed and File.delete
     * returned true; a false result shows nothing.
     */
    private void deleteBackup(BackupEntry entry, DialogInterface d, int which) {
        try {
            if (entry.file.exists() && entry.file.delete()) {
                refreshBackupList();
                Snackbar.make(findViewById(android.R.id.content),
                        String.format(getString(R.string.message_file_deleted), entry.name),
                        Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception x) {
            FirebaseCrashlytics.getInstance().recordException(x);
            DialogHelper.showMessageDialog(BackupActivity.this,
                    getString(R.string.error_saving_file));
        }
    }

    /**
     * Dispatches on the id of the tapped action. Export is offered only to premium users; others
     * get the upgrade dialog, and the prompt is logged.
     */
    private boolean onSpeedDialAction(SpeedDialActionItem actionItem) {
        if (actionItem.getId() == R.id.menu_fab_import) {
            try {
                // Any MIME type may be picked; whether the content is really a backup is decided
                // afterwards by loadBackup in importBackup.
                openDocumentLauncher.launch("*/*");
            } catch (ActivityNotFoundException x) {
                FirebaseCrashlytics.getInstance().recordException(x);
                DialogHelper.showMessageDialog(BackupActivity.this,
                        getString(R.string.error_saving_file));
            }

        } else if (actionItem.getId() == R.id.menu_fab_backup) {
            showBackupNameDialog();

        } else if (actionItem.getId() == R.id.menu_fab_export) {
            if (!isPremium()) {
                this.analytics.logUpgradeConfirmation("backup");
                // Show fail message
                String msg = getString(R.string.error_upgrade_backup);
                showUpgradeDialog(msg);
                return false;
            }

            try {
                showExportDialog();
            } catch (Exception x) {
                FirebaseCrashlytics.getInstance().recordException(x);
                DialogHelper.showMessageDialog(BackupActivity.this,
                        getString(R.string.error_saving_file));
            }
        }
        return false;
    }

    /**
     * Restores from the AppBackup already loaded by confirmRestore; the file is not read again. A
     * false result from DatabaseHelper shows no message.
     */
    private void restoreBackup(AppBackup backup, BackupEntry entry, DialogInterface d, int which) {
        try {
            if (new DatabaseHelper(BackupActivity.this).restoreBackup(backup)) {
                Snackbar.make(findViewById(android.R.id.content),
                        String.format(getString(R.string.message_backup_restored), entry.name),
                        Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception x) {
            FirebaseCrashlytics.getInstance().recordException(x);
            DialogHelper.showMessageDialog(BackupActivity.this,
                    getString(R.string.error_saving_file));
        }
    }


    /**
     * Left empty; the export action checks isPremium each time it is tapped, so no state here
     * needs updating.
     */
    @Override
    protected void onPremiumStatusChanged() {
    }

    /**
     * Called by ExportTask on the UI thread once an export finishes, so the new .xlsx appears in
     * the list.
     */
    @Override
    public void onRefresh() {
        refreshBackupList();
    }

    @Override
    public void onBackPressed() {
        try {
            // Any failure while navigating up is shown as a toast, and the default back handling
            // still runs afterwards.
            NavUtils.navigateUpFromSameTask(BackupActivity.this);
        } catch (Exception x) {
            Toast.makeText(this, x.getMessage(), Toast.LENGTH_SHORT).show();
        }

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get long pressed item
        RecyclerViewWithContextMenu.RecyclerContextMenuInfo info = (RecyclerViewWithContextMenu.RecyclerContextMenuInfo) item.getMenuInfo();
        // The entry comes from the long-pressed row and may be null; each branch checks it before
        // use.
        BackupEntry entry = (BackupEntry) info.item;

        int id = item.getItemId();
        if (id == R.id.itemBackupOpen) {
            // Restore is only offered when the file still exists on disk.
            if (entry != null && entry.file.exists()) {
                confirmRestore(entry);
            }

        } else if (id == R.id.itemBackupShare) {
            try {
                if (entry != null && entry.file.exists()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The file is shared through a FileProvider content URI under the app's
                    // authority string, so the receiving app gets a URI rather than a file path.
                    Uri uri = FileProvider.getUriForFile(this,
                            getString(R.string.FILE_PROVIDER_AUTHORITY),
                            entry.file);
                    // The type is left generic because the entry may be either a backup or an
                    // .xlsx export.
                    shareIntent.setType("*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent,
                            getString(R.string.action_backup_share)));
                }
            } catch (Exception x) {
                FirebaseCrashlytics.getInstance().recordException(x);
                DialogHelper.showMessageDialog(BackupActivity.this,
                        getString(R.string.error_saving_file));
            }

        } else if (id == R.id.itemBackupDelete) {
            // Deletion happens only from the confirm button; the entry is captured by the lambda
            // for that later call.
            DialogHelper.showConfirmDialog(BackupActivity.this,
                    null,
                    getString(R.string.dialog_confirm_delete_backup),
                    (dialog, which) -> deleteBackup(entry, dialog, which), null);

        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up storage, the strategy, the list and the speed dial actions. Any exception is
     * recorded to Crashlytics and then rethrown, so creation still fails as it would without the
     * catch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            //set view
            setContentView(R.layout.activity_backup);

            analytics = new AnalyticsLogger(this);

            // storage must exist before the BackupHandler that wraps it, and both must be set
            // before refreshBackupList runs below.
            storage = new BackupFileStorage(this);
            backupStrategy = new BackupHandler(new DatabaseHelper(this), storage);

            // Use the Aalto StAX implementation for POI's XML handling.
            System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl");
            System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
            System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");

            _backupList = findViewById(R.id.backup_list);
            if (_backupList != null) {
                LayoutManager mLayoutManager = new LayoutManager(this);
                _backupList.setLayoutManager(mLayoutManager);
                // Fills the list at once; if the storage permission is not granted yet,
                // refreshBackupList returns early and onRequestPermissionsResult fills it later.
                refreshBackupList();

                // Item divider
                ListDividerDecoration divider = new ListDividerDecoration(
                        getApplicationContext());

                _backupList.addItemDecoration(divider);

                // Long press context menu
                registerForContextMenu(_backupList);
            }


            // Three actions are added: new backup, import (only on API 26 and above) and Excel
            // export. All of them are handled by onSpeedDialAction.
            SpeedDialView speedDialView = findViewById(R.id.speedDial);
            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.menu_fab_backup, R.drawable.ic_action_backup)
                    .setFabBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorLightForeground, getTheme()))
                    .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.lightForegroundColor, getTheme()))
                    .setLabel(getString(R.string.action_backup_new))
                    .setLabelColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                    .setLabelBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lightForegroundColor, getTheme()))
                    .setLabelClickable(true)
                    .create());

            // The import action is hidden below API 26, matching importBackup, which refuses to
            // run there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.menu_fab_import, R.drawable.ic_action_import)
                        .setFabBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorLightForeground, getTheme()))
                        .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.lightForegroundColor, getTheme()))
                        .setLabel(getString(R.string.action_backup_import))
                        .setLabelColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                        .setLabelBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lightForegroundColor, getTheme()))
                        .setLabelClickable(true)
                        .create());
            }

            speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.menu_fab_export, R.drawable.ic_action_excell)
                    .setFabBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorLightForeground, getTheme()))
                    .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.lightForegroundColor, getTheme()))
                    .setLabel(getString(R.string.action_backup_export))
                    .setLabelColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                    .setLabelBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.lightForegroundColor, getTheme()))
                    .setLabelClickable(true)
                    .create());

            speedDialView.setOnActionSelectedListener(this::onSpeedDialAction);

            SpeedDialOverlayLayout overlayLayout = findViewById(R.id.overlayLayout);
            // The overlay layout is attached to the speed dial view after the actions are added.
            speedDialView.setOverlayLayout(overlayLayout);

        } catch (Exception x) {
            FirebaseCrashlytics.getInstance().recordException(x);
            throw x;
        }
    }

    /**
     * Builds the long-press menu with the file's name as its title, or an empty title if no entry
     * is attached to the row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        RecyclerViewWithContextMenu.RecyclerContextMenuInfo info = (RecyclerViewWithContextMenu.RecyclerContextMenuInfo) menuInfo;

        getMenuInflater().inflate(R.menu.context_menu_backup, menu);
        // Set the context menu header, which appears at the top of the context menu.

        BackupEntry entry = (BackupEntry) info.item;
        menu.setHeaderTitle(entry != null ? entry.name : "");

        MenuItem item = menu.findItem(R.id.itemBackupOpen);
        if (item != null) {
            // Open (restore) is shown only for entries of kind Backup, so Excel exports can be
            // shared or deleted but not restored.
            item.setVisible(entry != null && entry.kind == BackupKind.Backup);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item opens BackupSettingsActivity; other items fall through to the default
        // handling.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, BackupSettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first grant result is checked; if it is granted the list is reloaded, otherwise the
     * user is told the storage permission was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check if the permission is granted
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshBackupList();
        } else {
            DialogHelper.showMessageDialog(BackupActivity.this,
                    getString(R.string.message_storage_permission_denied));
        }
    }

    /**
     * The clicked view is not used; the handler only opens the start-date picker over the shared
     * calendars.
     */
    private void onFromDateClick(final Calendar from, final Calendar to,
                                 final TextView from_text, final TextView to_text, final AlertDialog alertDialog, View v) {
        showDatePicker(true, from, to, from_text, to_text, alertDialog);
    }

    /**
     * Same as the start-date handler, but the picker edits the end date.
     */
    private void onToDateClick(final Calendar from, final Calendar to,
                               final TextView from_text, final TextView to_text, final AlertDialog alertDialog, View v) {
        showDatePicker(false, from, to, from_text, to_text, alertDialog);
    }

    /**
     * Reads the calendars when accept is tapped, so the dates last chosen in the pickers are used.
     * The task gets the dates as from then to, which is the order runExport reads them in.
     */
    private void startExport(final Calendar from, final Calendar to, DialogInterface dialog, int which) {
        // Async execute
        new ExportTask(this, BackupActivity.this).execute(from.getTime(), to.getTime());
        dialog.dismiss();
    }

    /**
     * Runs the Excel export off the UI thread. Context and listener are held through
     * WeakReferences, so a running task does not keep the activity alive; if either has been
     * collected, the export or the refresh is skipped.
     */
    private static class ExportTask extends AsyncTask<Date, Integer, Void> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<RefreshListener> listenerRef;

        ExportTask(Context context, RefreshListener l) {
            contextRef = new WeakReference<>(context);
            listenerRef = new WeakReference<>(l);
        }

        // This is run in a background thread
        protected Void runExport(Date... params) {
            // params[0] is the start and params[1] the end, the order in which startExport passes
            // them.
            Date fromDate = params[0];
            Date toDate = params[1];

            try {
                exportToExcel(fromDate, toDate);
            } catch (Exception x) {
                // Errors are recorded and swallowed, so onPostExecute still runs and the list is
                // refreshed even after a failed export.
                FirebaseCrashlytics.getInstance().recordException(x);
            }

            return null;
        }

        // Progress updates are not reported
        protected void onExportProgress(Integer... values) {
        }

        // This runs in UI when background thread finishes
        protected void notifyFinished(Void result) {
            // Calls the base onPostExecute first, then refreshes the list only if the listener is
            // still reachable.
            super.onPostExecute(result);
            RefreshListener l = listenerRef.get();
            if (l != null) {
                l.onRefresh();
            }
        }

        /**
         * Posts an ongoing notification, writes one sheet per job holding that job's timesheets in
         * the date range, saves the workbook to a timestamped file in the Export folder, and
         * finally cancels the notification.
         */
        private void exportToExcel(Date fromDate, Date toDate) {
            Context context = contextRef.get();
            // Returns at once if the context has been collected; no notification is posted in that
            // case.
            if (context == null) {
                return;
            }

            // Show notification
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder notificationBuilder = new Notification.Builder(context.getApplicationContext());
            // setProgress(0, 0, true) shows an indeterminate bar because the export reports no
            // progress; ongoing keeps the user from swiping it away while it runs.
            notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_action_excell)
                    .setContentTitle("Export to excel")
                    .setProgress(0, 0, true);
            Notification notification = notificationBuilder.build();

            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }

            try {
                // get all jobs from database
                JobRepository jobRepository = new JobRepository(context);
                // Every job is exported, including jobs with no timesheets in the range; such a
                // job's sheet has only the header row.
                ArrayList<Job> jobs = jobRepository.getAllJobs();

                TimesheetDao timesheetDao = new TimesheetDao(context);

                // The file name carries the current time, so each export makes a new file rather
                // than overwriting an earlier one.
                String filename = "Export_" + DateTimeUtils.formatNowForFileName() + ".xlsx";
                BackupFileStorage bfs = new BackupFileStorage(context);
                // Same Export folder that refreshBackupList scans, which is how the new file shows
                // up after onRefresh.
                File exportDir = bfs.getBackupDir("Export");
                File file = new File(exportDir, filename);

                int rowIndex;
                int columnIndex;

                ExcelWorkbook xls = new ExcelWorkbook();
                for (Job job : jobs) {
                    rowIndex = 0;
                    // The row index restarts for each job, so each job gets a sheet of its own.
                    xls.addSheet(job.name);

                    // Write header
                    columnIndex = 0;
                    // Ten header columns, matching the ten cells written for each timesheet below
                    // in the same order.
                    String[] headerRow = {
                            "From", "To", "Total hours", "Breaks", "Paid hours",
                            "Gross payment", "Extra payment", "Deduction", "Net payment",
                            "Note"
                    };
                    for (String v : headerRow) {
                        xls.writeCell(rowIndex, columnIndex++, v);
                    }

                    // Timesheets are fetched per job id, limited to the chosen range.
                    List<Timesheet> entries = timesheetDao.getTimesheets(job.id, fromDate, toDate);
                    for (Timesheet item : entries) {
                        columnIndex = 0;
                        // The pre-increment puts the first timesheet on row 1 under the header row
                        // 0; with two timesheets, a job's sheet uses rows 0 to 2.
                        xls.writeCell(++rowIndex, columnIndex++, DateTimeUtils.formatDate(
                                context, item.getStartTime().getTime()));
                        xls.writeCell(rowIndex, columnIndex++, DateTimeUtils.formatDate(
                                context, item.getEndTime().getTime()));

                        // set timesheet job for calculating payment totals
                        item.setJob(job);
                        PaymentTotals totals = item.getTotals();

                        // Each number is written as the text from Double.toString, so a value of
                        // 7.5 hours is stored as the string "7.5".
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getTotalHours()));
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getBreakHours()));
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getRegularHours()));
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getWagesInTerms()));
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getExtraPay()));
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getDeductionAmount()));
                        xls.writeCell(rowIndex, columnIndex++, Double.toString(totals.getPayInTerms()));
                        // The note reaches writeCell as typed; POI escapes the cell text itself.
                        xls.writeCell(rowIndex, columnIndex++, item.note);
                    }
                }

                //save to file
                FileOutputStream stream = null;
                try {
                    // The file is opened only after every sheet has been filled, so the database
                    // reads and the workbook building come before any file is created.
                    stream = new FileOutputStream(file.getAbsolutePath());

                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }

                try {
                    xls.save(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception x) {
                FirebaseCrashlytics.getInstance().recordException(x);
            } finally {
                // Cancel notification
                if (notificationManager != null) {
                    // Runs in finally, so the notification is cleared after both success and
                    // failure.
                    notificationManager.cancel(notificationId);
                }
            }
        }

        /**
         * Runs on the background thread and delegates to runExport.
         */
        @Override
        protected Void doInBackground(Date... params) {
            return this.runExport(params);
        }

        /**
         * Runs on the UI thread after doInBackground and delegates to notifyFinished.
         */
        @Override
        protected void onPostExecute(Void result) {
            this.notifyFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.onExportProgress(values);
        }
    }

    /**
     * Asks for the name of a new backup, prefilled with the default name. Nothing happens if the
     * storage permission is not granted yet; the request itself is left to
     * storage.requestStoragePermission.
     */
    private void showBackupNameDialog() {
        if (!storage.requestStoragePermission(this)) {
            return;
        }

        // Logged when the dialog opens, not when a backup is actually written.
        analytics.logCreateBackup();

        // Custom dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_create_backup, null);
        EditText editText = dialogView.findViewById(R.id.create_backup_name);

        if (editText != null) {
            editText.setText(getString(R.string.backup_default_filename));
        }

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setView(dialogView);
        dlgAlert.setTitle(getString(R.string.action_backup_new));
        // The positive button gets a null listener here and its real listener after show, so that
        // tapping it runs onBackupNameConfirmed.
        dlgAlert.setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, null);

        final AlertDialog alertDialog = dlgAlert.create();
        alertDialog.show();
        // getButton only returns the button once the dialog has been shown, which is why this
        // comes after alertDialog.show().
        alertDialog.getButton(
                DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(vb -> onBackupNameConfirmed(alertDialog, editText, vb));
    }

    /**
     * Rebuilds the whole list from disk: backup-folder and Export-folder files are merged, sorted
     * newest first and turned into entries for a new HistoryAdapter. It returns without changes if
     * the storage permission is missing.
     */
    private void refreshBackupList() {
        if (!storage.requestStoragePermission(this)) {
            return;
        }

        // Backups come from the strategy's folder and exports from the fixed Export folder;
        // concatFiles copes with either listing being null.
        File[] files = this.concatFiles(
                storage.getBackupDir(this.backupStrategy.getFolderName()).listFiles(this::acceptBackupFile) ,
                storage.getBackupDir("Export").listFiles(this::acceptExportFile)
        );

        // Sorting by file time puts, for example, an export made today ahead of a backup from
        // yesterday, whichever folder each came from.
        Arrays.sort(files, BackupActivity::compareByLastModifiedDesc);

        // Get all backup files
        AppBackup backup;
        ArrayList<BackupEntry> data = new ArrayList<>();

        // Backup names are tested first, so a name that is both a backup name and ends in .xlsx is
        // handled as a backup.
        for (File f : files) {
            String filename = f.getName().toLowerCase();

            if (backupStrategy.isBackupFile(filename)) {
                backup = storage.loadBackup(f);
                // A backup file that fails to load is left out of the list, with no message.
                if (backup != null) {
                    BackupEntry item = new BackupEntry();
                    item.name = backup.getName();
                    item.appVersion = backup.getAppVersion();
                    item.date = backup.getDate();
                    item.file = f;
                    item.kind = BackupKind.Backup;
                    data.add(item);
                }

            } else if (filename.endsWith(".xlsx")) {
                BackupEntry item = new BackupEntry();
                item.name = f.getName();
                // Exports have no app version of their own, so a fixed placeholder is stored; the
                // date comes from the file's modification time.
                item.appVersion = "00";
                item.date = new Date(f.lastModified());
                item.kind = BackupKind.Export;
                item.file = f;
                data.add(item);
            }
        }

        //update adapter
        HistoryAdapter adapter = new HistoryAdapter(this, data);
        // A new adapter is set on each refresh instead of updating the old one.
        _backupList.setAdapter(adapter);
        _backupList.invalidate();
    }

    /**
     * Loads the file before asking, so an unreadable backup or one with no jobs is rejected at
     * once instead of after the user confirms. The loaded object is the one passed on to
     * restoreBackup.
     */
    private void confirmRestore(BackupEntry entry) {
        analytics.logRestoreBackup();

        final AppBackup backup = storage.loadBackup(entry.file);
        if (backup == null || !(backup.getJobs().size() > 0)) {
            DialogHelper.showMessageDialog(BackupActivity.this,
                    getString(R.string.error_restore_backup_invalid));
            return;
        }

        DialogHelper.showConfirmDialogWithIcon(BackupActivity.this,
                null,
                getString(R.string.confirm_restore_backup),
                (dialog, which) -> restoreBackup(backup, entry, dialog, which),
                null);
    }

    /**
     * Cancel handler for the export dialog; it only dismisses the dialog.
     */
    private static void closeDlg(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Builds the export date-range dialog, which defaults to the range from one month before today
     * up to today. Nothing happens if the storage permission is not granted yet.
     */
    private void showExportDialog() {
        if (!storage.requestStoragePermission(this)) {
            return;
        }

        // Custom dialog
        View dialogView = LayoutInflater.from(BackupActivity.this)
                .inflate(R.layout.dialog_export_date_range, null);

        Calendar fromDate = DateTimeUtils.addMonths(DateTimeUtils.today(), -1);
        Calendar toDate = DateTimeUtils.today();

        RelativeLayout from_date = dialogView.findViewById(R.id.startDateLayout);
        RelativeLayout to_date = dialogView.findViewById(R.id.endDateLayout);


        AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
        // The accept handler holds fromDate and toDate themselves, and the pickers change those
        // same objects, so accept exports whatever range is on screen.
        builder.setView(dialogView)
                .setTitle(R.string.title_export_date_range)
                .setPositiveButton(this.getResources().getString(R.string.dialog_accept), (d, which) -> startExport(fromDate, toDate, d, which))
                .setNegativeButton(this.getResources().getString(R.string.dialog_cancel), (d, which) -> closeDlg(d, which));

        final AlertDialog alertDialog = builder.create();

        // If the layout lacks the date rows the dialog is still shown, and accept exports the
        // default range, which cannot be changed.
        if (from_date == null || to_date == null) {
            alertDialog.show();
            return;
        }

        TextView from_text = dialogView.findViewById(R.id.select_start_date);
        TextView to_text = dialogView.findViewById(R.id.select_end_date);

        // Same fallback when the date labels are missing: the dialog opens without editable dates.
        if (from_text == null || to_text == null) {
            alertDialog.show();
            return;
        }

        // set current text and on click handler
        from_text.setText(DateTimeUtils.formatDateOfCalendar(this, fromDate));
        from_date.setOnClickListener(v -> onFromDateClick(fromDate, toDate, from_text, to_text, alertDialog, v));

        to_text.setText(DateTimeUtils.formatDateOfCalendar(this, toDate));
        to_date.setOnClickListener(v -> onToDateClick(fromDate, toDate, from_text, to_text, alertDialog, v));

        alertDialog.show();
    }

    /**
     * Takes the end date before the start date, the reverse of the other helpers. The end-date
     * label and the accept button are updated each time either date is picked.
     */
    private void validateDateRange(Calendar to, Calendar from, TextView to_text, AlertDialog alertDialog) {
        if (DateTimeUtils.isOnOrAfterMinute(from, to)) {
            to_text.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorDarkRed, getTheme()));
            // This runs only from a picker callback, after the dialog has been shown, so getButton
            // returns the button. The end date turns red and accept stays disabled until
            // isOnOrAfterMinute(from, to) no longer holds.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        } else {
            to_text.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }
}
