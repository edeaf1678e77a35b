/*
 * Turns the database into AppBackup objects and saves them through BackupStorage in the Backup
 * folder. Each file is named from a prefix, a timestamp and .thb. Manual backups use the prefix
 * Backup_ and scheduled ones use ScheduledBackup_, and trimScheduledBackups keeps only the newest
 * scheduled files.
 */
package timesheet.backup;

import com.valvania.app.timesheethistory.classes.AppBackup;

import app.util.DateTimeUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class BackupHandler implements BackupStrategy {

    private final DatabaseHelper database;
    private final BackupStorage storage;

    public BackupHandler(DatabaseHelper database, BackupStorage storage) {
        this.database = database;
        this.storage = storage;
    }

    private boolean saveBackup(String prefix, String name) {
        AppBackup backup = database.buildBackup(name);
        // Example: the prefix Backup_ gives Backup_ followed by the formatted current time and
        // .thb.
        String fileName = prefix + DateTimeUtils.formatNowForFileName() + ".thb";
        return storage.saveBackup("Backup", fileName, backup);
    }

    @Override
    public boolean isBackupFile(String fileName) {
        // Case-sensitive, unlike the filter in trimScheduledBackups, which lowercases names.
        return fileName.endsWith(".thb");
    }

    @Override
    public boolean createBackup(String name) {
        return saveBackup("Backup_", name);
    }

    @Override
    public String getFolderName() {
        return "Backup";
    }

    /**
     * Returns true when at most maxCount scheduled files exist and nothing is deleted, and false
     * after deleting. Example: seven files with maxCount 5 delete the two oldest by modification
     * time, at indexes 5 and 6. Files with the Backup_ prefix are not matched by the filter.
     */
    public boolean trimScheduledBackups(int maxCount) {
        File folder = storage.getBackupDir("Backup");
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String prefix = "ScheduledBackup_".toLowerCase();
                String lowerName = name.toLowerCase();
                return lowerName.startsWith(prefix) && lowerName.endsWith(".thb");
            }
        });

        if (files.length <= maxCount) {
            return true;
        }

        // Newest first, so everything from maxCount on is deleted
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        for (int i = maxCount; i <= files.length - 1; i++) {
            files[i].delete();
        }

        return false;
    }

    public boolean createScheduledBackup(String name) {
        return saveBackup("ScheduledBackup_", name);
    }
}
