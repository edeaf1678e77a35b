/*
 * Storage side of backups: permission requests, saving and loading an AppBackup, and resolving
 * backup folders.
 */
package timesheet.backup;

import android.app.Activity;

import com.valvania.app.timesheethistory.classes.AppBackup;

import java.io.File;

public interface BackupStorage {
    boolean requestStoragePermission(Activity activity);

    boolean saveBackup(String folderName, String fileName, AppBackup backup);

    AppBackup loadBackup(File file);

    File getBackupDir(String folderName);
}
