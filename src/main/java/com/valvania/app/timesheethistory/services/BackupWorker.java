package com.valvania.app.timesheethistory.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.i;
import androidx.core.app.l;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c_2;
import androidx.work.e_2;
import androidx.work.f_2;
import androidx.work.m;
import androidx.work.q;

import com.valvania.app.timesheethistory.BackupActivity;
import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.data.BackupFileWriter;
import com.valvania.app.timesheethistory.data.DatabaseHelper;
import com.valvania.app.timesheethistory.data.StorageChecker;
import com.valvania.app.timesheethistory.util.DateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

/**
 * Runs the daily scheduled backup and reports its progress and outcome in a notification.
 */
public class BackupWorker extends Worker
{
    private static final String LOG_TAG                      = "BackupWorker";
    private static final String PARAM_NUMBER_OF_BACKUPS_KEEP = "number-to-keep";
    private static final String PARAM_INITIAL_TIME           = "initial-time";
    private final Context       context;

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
        this.context = context;
    }

    private boolean performBackup() {
        boolean result = false;

        try {
            StorageChecker storageChecker = new StorageChecker(context);
            if (storageChecker.isStorageAvailable())
            {
                BackupFileWriter backupFileWriter = new BackupFileWriter(new DatabaseHelper(context), storageChecker);

                String fileName = context.getString(R.string.backup_scheduled_default_name);
                // Old backups are pruned only after a new file was written, so a failed write
                // never deletes existing ones.
                if (backupFileWriter.writeBackup(fileName)) {
                    Integer numberOfBackupsToKeep = getInputData().h(PARAM_NUMBER_OF_BACKUPS_KEEP, -1);
                    // The default of -1 or any value of 0 or less keeps every backup.
                    if (numberOfBackupsToKeep > 0)
                        backupFileWriter.deleteOldBackups(numberOfBackupsToKeep);
                    result = true;
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are swallowed here and reported as false, so doWork shows the unsuccessful
            // message instead of failing.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(LOG_TAG, "Exception during creation of the backup file.", ex);
        }

        return result;
    }

    /**
     * Passing false cancels the work under the same unique name "ScheduledBackup", so both
     * branches must use that name.
     */
    public static void scheduleBackup(boolean enable, int numberOfBackupsToKeep)
    {
        if (enable)
        {
            //Create constraints.
            c_2.a_2 backupWorkerConstraints = new c_2.a_2();
            backupWorkerConstraints.c(true);

            e_2.a_2 backupWorkerData = new e_2.a_2();
            backupWorkerData.e(PARAM_NUMBER_OF_BACKUPS_KEEP, numberOfBackupsToKeep);
            // Each reschedule stores a fresh start time, which restarts the early-run check in
            // doWork.
            long first = DateUtils.now().getTime().getTime();
            backupWorkerData.f(PARAM_INITIAL_TIME, first);

            //Create the new periodic work request, repeated every day
            m backupWorkRequest = new m.a_2(BackupWorker.class, 1, TimeUnit.DAYS)
                    .e(backupWorkerConstraints.a())
                    .f(backupWorkerData.a())
                    .b();

            q.f().e("ScheduledBackup", f_2.REPLACE, backupWorkRequest);
        }
        else //Disable/remove the periodic backup job
            q.f().b("ScheduledBackup");
    }

    @NonNull
    @Override
    public ListenableWorker.a_2 doWork()
    {
        try {
            long startTime = getInputData().j(PARAM_INITIAL_TIME, 0), stopTime = DateUtils.now().getTime().getTime();
            long difference = DateUtils.difference(startTime, stopTime);
            // Skips a run that starts fewer than 10 units (as measured by DateUtils.difference)
            // after scheduling, so enabling backups does not write one at once. A missing start
            // time reads as 0, which never skips.
            if (difference < 10)
                return ListenableWorker.a_2.c();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "channel-scheduled-backup";

            // Notification channels exist only from API 26. Creating one again with the same id
            // does not add a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(
                        channelId,
                        "Scheduled Backup",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }

            l notificationManagerCompat = l.b(context);
            Intent startIntent = new Intent(context, BackupActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, 0);
            i.d_2 builder = new i.d_2(context, channelId);
            builder
                .i(context.getString(R.string.backup_notification_title))
                .h(context.getString(R.string.backup_notification_progress))
                .o(R.drawable.ic_settings_backup_restore_black_24dp)
                .m(-1)
                .g(pendingIntent)
                .n(0, 0, true);

            // Both notify calls use id 101, so the result replaces the in-progress notification.
            notificationManagerCompat.d(101, builder.b());
            if (performBackup())
                builder.h(context.getString(R.string.backup_successful_message)).n(0, 0, false);
            else
                builder.h(context.getString(R.string.backup_unsuccessful_message)).n(0, 0, false);

            notificationManagerCompat.d(101, builder.b());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(LOG_TAG, "Exception during creation of the backup file.", ex);
            return ListenableWorker.a_2.a();
        }

        // Reached whether the backup succeeded or not; the outcome shows only in the notification.
        return ListenableWorker.a_2.c();
    }
}
