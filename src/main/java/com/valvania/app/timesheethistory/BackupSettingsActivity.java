/*
 * Lets the user turn daily scheduled backups on or off and choose how many backup files are kept,
 * with both behind premium status. setupViews reads SettingsStore to set the switch, the section's
 * visibility and the seek bar, and binds the row tap to onBackupToggled. onBackupToggled flips the
 * switch, reschedules BackupWorker, saves the flag and, on newer Android, asks for notification
 * permission. logger and settings are created in onCreate and must exist before setupViews runs.
 */
package com.valvania.app.timesheethistory;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import app.util.AnalyticsLogger;
import app.util.SettingsStore;
import com.valvania.app.timesheethistory.logic.PremiumBillingActivity;
import com.valvania.app.timesheethistory.logic.services.BackupWorker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import timesheet.backup.BackupFileStorage;

import java.util.Objects;

public class BackupSettingsActivity extends PremiumBillingActivity {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * notification permission reply.
     */
    final int notificationRequestCode = 112;
    private AnalyticsLogger logger;
    private SettingsStore settings;

    /**
     * The switch is toggled here in code, so the row and the switch stay in step. For a
     * non-premium user nothing changes: the stored flag and the switch stay as they are, and only
     * the upgrade prompt appears.
     */
    private void onBackupToggled(SwitchCompat backupSwitch, LinearLayout dailyBackupSection, View v) {
        if (isNotPremium()) {
            logger.logUpgradeConfirmation("backupSetting");
            showUpgradeDialog(getString(R.string.featureRequiresPremiumUpgrade));
        } else {
            if (backupSwitch != null) {
                backupSwitch.toggle();

                boolean backupEnabled = backupSwitch.isChecked();
                // The worker gets the new state and the currently stored file count, so turning
                // backup off passes false together with the unchanged count.
                BackupWorker.schedule(
                        this,
                        backupEnabled,
                        settings.getDailyScheduledBackupCount()
                );
                settings.setDailyScheduledBackup(backupEnabled);
                if (dailyBackupSection != null) {
                    dailyBackupSection.setVisibility(backupEnabled ? View.VISIBLE : View.GONE);
                }
                // Permission is asked only when backup is turned on, and only from Android 13,
                // where posting notifications needs a runtime grant, when notifications are
                // currently disabled for the app.
                if(backupEnabled) {
                    // request notification permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        NotificationManagerCompat mNotificationMgr = NotificationManagerCompat.from(this);
                        boolean isNotificationEnabled = mNotificationMgr.areNotificationsEnabled();
                        if (!isNotificationEnabled) {
                            requestNotificationPermission();
                        }
                    }

                }
            }
        }
    }

    /**
     * Called from onCreate and again whenever premium status changes, so it re-reads settings and
     * reattaches the listeners each time.
     */
    private void setupViews() {
        RelativeLayout backup = findViewById(R.id.rlyBackup);
        if (backup != null) {
            LinearLayout dailyBackupSection = findViewById(R.id.llyBackupSettings);
            SwitchCompat backupSwitch = findViewById(R.id.swEnableBackup);

            if (backupSwitch != null) {
                // req premium
                boolean dailyBackupEnabled = settings.isDailyScheduledBackupEnabled();
                // A non-premium user sees the switch off and the section hidden even when the
                // stored flag is true, and the stored flag itself is left unchanged.
                if(isNotPremium()){
                    dailyBackupEnabled = false;
                }
                backupSwitch.setChecked(dailyBackupEnabled);
                if (dailyBackupSection != null) {
                    dailyBackupSection.setVisibility(dailyBackupEnabled ? View.VISIBLE : View.GONE);

                    SeekBar backupCountSeek = findViewById(R.id.skbrBackupCount);
                    TextView backupCountTextView = findViewById(R.id.txtBackupCount);
                    if (backupCountSeek != null && backupCountTextView != null) {

                        int backupCount = settings.getDailyScheduledBackupCount();
                        backupCountSeek.setProgress(backupCount);
                        backupCountSeek.setMax(10);
                        // min api 26
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            backupCountSeek.setMin(1);
                        }
                        backupCountTextView.setText(String.format(
                                getString(R.string.backup_expired_files_count),
                                backupCountSeek.getProgress()));

                        backupCountSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                backupCountTextView.setText(String.format(
                                        getString(R.string.backup_expired_files_count),
                                        progress));
                                // Every step of a drag is saved, while rescheduling waits until
                                // the drag ends in onStopTrackingTouch.
                                settings.setDailyScheduledBackupCount(progress);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // The scheduled work carries the count, so it is scheduled again with the new one.
                                BackupWorker.schedule(BackupSettingsActivity.this, settings.isDailyScheduledBackupEnabled(), seekBar.getProgress());
                            }
                        });
                    }

                }
            }
            // The listener is on the whole row, and onBackupToggled runs the premium check before
            // the switch changes.
            backup.setOnClickListener(v -> onBackupToggled(backupSwitch, dailyBackupSection, v));
        }
    }

    @Override
    protected void onPremiumStatusChanged() {
        // Premium status can change after a purchase, so the controls are rebuilt to show the real
        // stored state.
        setupViews();
    }

    public void requestNotificationPermission() {
        try{
            // Below Android 13 nothing is requested, since notifications need no runtime grant
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationRequestCode);
            }
        }
        catch (Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("BackupSettingsActivity", "Exception during creation of the backup file.", ex);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_settings);

        try {
            // requireNonNull turns a missing action bar into an exception, which is shown as a
            // toast so the screen still opens.
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        logger = new AnalyticsLogger(this);
        settings = new SettingsStore(this);
        EditText path = findViewById(R.id.edtPath);
        if (path != null) {
            BackupFileStorage storage = new BackupFileStorage(this);
            // The path box shows, as an absolute path from BackupFileStorage, where backup files
            // are written.
            path.setText(storage.getBackupDir("").getAbsolutePath());
        }
        setupViews();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case notificationRequestCode:
                // An empty grantResults array, as when the request is interrupted, is skipped.
                if (grantResults.length > 0) {
                    int permissionResult = grantResults[0];
                }
                break;
        }
    }

}
