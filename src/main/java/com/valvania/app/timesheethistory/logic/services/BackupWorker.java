/*
 * Runs scheduled database backups through WorkManager and reports each run in a notification.
 * schedule enqueues or cancels one daily periodic request under a fixed unique name, passing the
 * number of backups to keep and the scheduling time as input data. Each doWork run stops early if
 * it comes within ten minutes of scheduling. Otherwise it posts an indeterminate progress
 * notification, calls runBackup and replaces the notification with the result. runBackup writes a
 * backup only when storage is available and then trims older scheduled backups to the limit.
 */
package com.valvania.app.timesheethistory.logic.services;

import timesheet.backup.BackupFileStorage;
import timesheet.backup.BackupHandler;
import timesheet.backup.DatabaseHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.DateTimeUtils;

import com.valvania.app.timesheethistory.BackupActivity;
import com.valvania.app.timesheethistory.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

public class BackupWorker extends Worker {
    private final Context context;

    public BackupWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Returns true only when a backup file was created. Unavailable storage, a false result from
     * createScheduledBackup or any exception all yield false, and exceptions are recorded and
     * logged rather than thrown.
     */
    private boolean runBackup() {
        boolean result = false;

        try {
            BackupFileStorage storage = new BackupFileStorage(context);
            if (storage.isStorageAvailable()) {
                BackupHandler handler = new BackupHandler(new DatabaseHelper(context), storage);
                if (handler.createScheduledBackup(context.getString(R.string.backup_scheduled_prefix))) {
                    // limit number of backup files if there is any limit set
                    int limit = getInputData().getInt("number-to-keep", -1);
                    if (limit > 0) {
                        handler.trimScheduledBackups(limit);
                    }

                    result = true;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("BackupWorker", "Exception during creation of the backup file.", ex);
        }

        return result;
    }

    public static void schedule(Context context, boolean enable, int limit) {
        if (enable) {
            // repeat the backup once a day
            Constraints.Builder constraintsBuilder = new Constraints.Builder()
                    .setRequiresBatteryNotLow(true);

            // initial-time records when this request was built, and doWork compares the current
            // time against it to skip a run fired right after scheduling.
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putInt("number-to-keep", limit);
            dataBuilder.putLong("initial-time", DateTimeUtils.today().getTime().getTime());

            PeriodicWorkRequest backupWorker = new PeriodicWorkRequest.Builder(
                    BackupWorker.class, 1, TimeUnit.DAYS)
                    .setConstraints(constraintsBuilder.build())
                    .setInputData(dataBuilder.build())
                    .build();

            // UPDATE keeps a request already enqueued under this name and updates it with this
            // one's spec and input data, so rescheduling with a new limit does not add a second
            // worker.
            ExistingPeriodicWorkPolicy policy = ExistingPeriodicWorkPolicy.UPDATE;

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "ScheduledBackup",
                    policy,
                    backupWorker);
        } else {
            // Disabling cancels by the same unique name used when enqueuing.
            WorkManager.getInstance(context).cancelUniqueWork("ScheduledBackup");
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // skip runs within 10 minutes after scheduling
            long initialTime = getInputData().getLong("initial-time", 0);
            // Example: if initial-time and now are 4 minutes apart, 4 is below 10, and the run
            // returns success without a backup or a notification.
            if (DateTimeUtils.minutesBetweenMillis(initialTime, DateTimeUtils.today().getTime().getTime()) < 10) {
                return ListenableWorker.Result.success();
            }

            int importance = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_NONE;

            // Notification channels exist only from Android O on. Creating the channel on every
            // run adds no second channel, because registering an existing id again does not
            // duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

                NotificationChannel channel = new NotificationChannel(
                        "channel-scheduled-backup",
                        "Scheduled Backup",
                        importance);
                notificationManager.createNotificationChannel(channel);
            }

            // A single fixed id makes the result notification replace the progress one instead of
            // appearing beside it.
            final int notificationId = 101;
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            Intent notificationIntent = new Intent(context, BackupActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent intent = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // a mutability flag is required from Android 12 on
                intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel-scheduled-backup");
            notificationBuilder
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.backup_message_running))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(Color.WHITE)
                    .setContentIntent(intent);

            // A max and progress of 0 with indeterminate set to true show a running bar. The later
            // calls with false remove it.
            notificationBuilder.setProgress(0, 0, true);

            nm.notify(notificationId, notificationBuilder.build());

            if (runBackup()) {
                notificationBuilder.setContentText(context.getString(R.string.backup_message_successful)).setProgress(0, 0, false);
            } else {
                notificationBuilder.setContentText(context.getString(R.string.backup_message_failure)).setProgress(0, 0, false);
            }

            nm.notify(notificationId, notificationBuilder.build());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("BackupWorker", "Exception during creation of the backup file.", ex);
            // Exceptions outside runBackup, such as from notification setup, make the run report
            // failure.
            return ListenableWorker.Result.failure();
        }

        return ListenableWorker.Result.success();
    }
}
