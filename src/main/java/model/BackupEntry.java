package model;

import java.io.File;
import java.util.Date;

/**
 * One file of the backup list: a backup with its stored name, version and date, or an export.
 */
public class BackupEntry {
    public String name;
    public String appVersion;
    public Date date;
    public File file;
    public BackupKind kind;
}
