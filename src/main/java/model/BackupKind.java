package model;

/**
 * The kinds of file the backup list shows.
 */
public enum BackupKind {
    Backup, Export
}
