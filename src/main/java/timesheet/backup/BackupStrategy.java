/*
 * Names the backup folder, recognizes backup files and creates named backups.
 */
package timesheet.backup;

public interface BackupStrategy {
    String getFolderName();

    boolean isBackupFile(String fileName);

    boolean createBackup(String name);
}
