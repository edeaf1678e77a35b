/*
 * Runs a daily background job that writes a scheduled database backup, trims older ones and
 * reports the result in a notification. scheduleBackup either enqueues or cancels the unique
 * periodic work "ScheduledBackup", passing a keep count and a scheduling timestamp as input data.
 * WorkManager then calls doWork, which reads that timestamp, shows a progress notification, calls
 * performBackup and updates the same notification with the outcome. performBackup checks storage,
 * writes the backup through BackupHandler and trims only after a successful write.
 */
package com.valvania.app.timesheethistory.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.valvania.app.timesheethistory.BackupActivity;
import com.valvania.app.timesheethistory.R;
import app.util.DateTimeUtils;
import timesheet.backup.BackupFileStorage;
import timesheet.backup.BackupHandler;
import timesheet.backup.DatabaseHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

public class BackupWorker extends Worker
{
    private static final String LOG_TAG                      = "BackupWorker";
    /**
     * Keys into the worker's input Data; scheduleBackup writes them and doWork and performBackup
     * read them, so both sides must use the same key.
     */
    private static final String PARAM_NUMBER_OF_BACKUPS_KEEP = "number-to-keep";
    private static final String PARAM_INITIAL_TIME           = "initial-time";
    /**
     * Held from the constructor and used for storage, the database helper, string resources and
     * notifications.
     */
    private final Context       context;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
        this.context = context;
    }

    /**
     * Returns true only when storage is available and createScheduledBackup reports success; every
     * exception is recorded and logged here and becomes false, so doWork still runs its result
     * notification.
     */
    private boolean performBackup() {
        boolean result = false;

        try {
            BackupFileStorage storageChecker = new BackupFileStorage(context);
            if (storageChecker.isStorageAvailable())
            {
                BackupHandler backupFileWriter = new BackupHandler(new DatabaseHelper(context), storageChecker);

                String fileName = context.getString(R.string.backup_scheduled_default_name);
                if (backupFileWriter.createScheduledBackup(fileName)) {
                    // A missing key reads as -1, so 0 or any negative count skips trimming; a
                    // count of 5 is passed as 5 to trimScheduledBackups.
                    int numberOfBackupsToKeep = getInputData().getInt(PARAM_NUMBER_OF_BACKUPS_KEEP, -1);
                    if (numberOfBackupsToKeep > 0)
                        backupFileWriter.trimScheduledBackups(numberOfBackupsToKeep);
                    // Stays false if trimming throws, even though the backup file was already
                    // written.
                    result = true;
                }
            }
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(LOG_TAG, "Exception during creation of the backup file.", ex);
        }

        return result;
    }

    /**
     * With enable true, REPLACE swaps any existing job for one with the new keep count; with
     * false, the job is cancelled under the same unique name.
     */
    public static void scheduleBackup(boolean enable, int numberOfBackupsToKeep)
    {
        if (enable)
        {
            //Create constraints.
            Constraints.Builder backupWorkerConstraints = new Constraints.Builder();
            // WorkManager defers the run while the battery is low.
            backupWorkerConstraints.setRequiresBatteryNotLow(true);

            Data.Builder backupWorkerData = new Data.Builder();
            backupWorkerData.putInt(PARAM_NUMBER_OF_BACKUPS_KEEP, numberOfBackupsToKeep);
            // Stored as milliseconds so doWork can measure the minutes elapsed since scheduling.
            long first = DateTimeUtils.today().getTime().getTime();
            backupWorkerData.putLong(PARAM_INITIAL_TIME, first);

            //Create the new periodic work request, repeated every day
            PeriodicWorkRequest backupWorkRequest = new PeriodicWorkRequest.Builder(BackupWorker.class, 1, TimeUnit.DAYS)
                    .setConstraints(backupWorkerConstraints.build())
                    .setInputData(backupWorkerData.build())
                    .build();

            // The unique name must match the one passed to cancelUniqueWork below, or disabling
            // would leave this job running.
            WorkManager.getInstance().enqueueUniquePeriodicWork("ScheduledBackup", ExistingPeriodicWorkPolicy.REPLACE, backupWorkRequest);
        }
        else //Disable/remove the periodic backup job
            WorkManager.getInstance().cancelUniqueWork("ScheduledBackup");
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        try {
            long startTime = getInputData().getLong(PARAM_INITIAL_TIME, 0), stopTime = DateTimeUtils.today().getTime().getTime();
            long difference = DateTimeUtils.minutesBetweenMillis(startTime, stopTime);
            // Skips a run that starts fewer than 10 minutes
            // after scheduling, so enabling backups does not write one at once. A missing start
            // time reads as 0, which never skips.
            if (difference < 10)
                return ListenableWorker.Result.success();

            // The channel is only created on API 26 and later, where notifications need one;
            // recreating an existing channel id does not add a second channel.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "channel-scheduled-backup";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        channelId,
                        "Scheduled Backup",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            Intent startIntent = new Intent(context, BackupActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification opens BackupActivity in a new task, clearing any existing
            // task.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            // setProgress(0, 0, true) shows an indeterminate bar; the later setProgress(0, 0,
            // false) removes it once the result is known.
            builder
                .setContentTitle(context.getString(R.string.backup_notification_title))
                .setContentText(context.getString(R.string.backup_notification_progress))
                .setSmallIcon(R.drawable.ic_settings_backup_restore_black_24dp)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setProgress(0, 0, true);

            // The same id 101 is reused below, so the result replaces this progress notification
            // instead of adding a second one.
            notificationManagerCompat.notify(101, builder.build());
            if (performBackup())
                builder.setContentText(context.getString(R.string.backup_successful_message)).setProgress(0, 0, false);
            else
                builder.setContentText(context.getString(R.string.backup_unsuccessful_message)).setProgress(0, 0, false);

            notificationManagerCompat.notify(101, builder.build());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(LOG_TAG, "Exception during creation of the backup file.", ex);
            return ListenableWorker.Result.failure();
        }

        // Returned even when performBackup gives false, so WorkManager does not retry; the outcome
        // shows only in the notification text.
        return ListenableWorker.Result.success();
    }
}
