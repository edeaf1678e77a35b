/*
 * Keeps app backups as Base64-encoded JSON files on device storage. saveBackup serializes an
 * AppBackup with Gson and checks that the JSON parses back to an equal object. It then writes the
 * encoded text into the folder from getBackupDir, rereads the file through loadBackup and deletes
 * it if the result differs. On Android 11 and later, folders sit under the app's own external
 * files directory and need no permission. On older releases they sit in a package-named folder
 * under the external storage root, and writing needs WRITE_EXTERNAL_STORAGE and mounted media.
 */
package timesheet.backup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valvania.app.timesheethistory.classes.AppBackup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import app.util.DateTimeUtils;
import app.util.HtmlUtils;

public class BackupFileStorage implements BackupStorage {

    private final Context context;

    public BackupFileStorage(Context context) {
        this.context = context;
    }

    private File getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    private File getAppFilesDir() {
        // getExternalFilesDirs returns one entry per storage volume, and index 0 is the primary
        // volume.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        File dir = dirs[0];
        return dir.getAbsoluteFile();
    }

    public boolean isStorageAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 to 10 the write permission is granted at run time, so it is checked
            // before the media state.
            if (context.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public boolean requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true; // scoped storage, no permission required
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The user's answer arrives later through the activity's permission callback with
                // request code 1, not as the result of this call.
                activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
                if (context.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean saveBackup(String folderName, String fileName, AppBackup backup) {
        // The date format must match the one in loadBackup, or dates written here would not parse
        // back.
        Gson gson = new GsonBuilder().setDateFormat(DateTimeUtils.isoDateFormat).create();

        String raw = gson.toJson(backup);

        // Round trip before writing: if AppBackup.equals finds any difference after Gson, no file
        // is written and false is returned.
        AppBackup loadedBackup = gson.fromJson(raw, AppBackup.class);
        if (backup.equals(loadedBackup)) {
            File file = new File(getBackupDir(folderName), fileName);
            // FileWriter replaces any existing file of the same name.
            try (Writer output = new FileWriter(file)) {
                output.append(HtmlUtils.encodeBase64(raw));
                output.flush();
            } catch (IOException e) {
                // A failed write is only printed. The reread below then yields a differing object
                // or null, so the file is deleted and false is returned.
                e.printStackTrace();
            }

            if (backup.equals(loadBackup(file))) {
                return true;
            } else {
                file.delete();
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Reads every line and joins them without separators before Base64 decoding and Gson parsing.
     * Any exception from decoding or parsing is reported to Crashlytics and logged, and null is
     * returned, so callers must handle null.
     */
    @Override
    public AppBackup loadBackup(File file) {
        try {
            StringBuilder text = new StringBuilder();

            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Gson gson = new GsonBuilder().setDateFormat(DateTimeUtils.isoDateFormat).create();
            AppBackup restoredBackup = gson.fromJson(HtmlUtils.decodeBase64(text.toString()), AppBackup.class);

            return restoredBackup;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("FileAccessHelper", "Exception during the backup file loading.", e);
            return null;
        }

    }

    @Override
    public File getBackupDir(String folderName) {
        // Example before Android 11: package p and folder Backup give <external root>/p/Backup.
        // The directory and its parents are created when missing, and the same path is returned
        // either way.
        String packageName = context.getApplicationContext().getPackageName();
        File backupDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Scoped storage (Android 11+): use app-specific files dir
            backupDir = new File(getAppFilesDir() + "/" + folderName);
        } else {
            // External storage root/package/folderName
            backupDir = new File(getExternalStorageRoot().getAbsolutePath()
                    + "/" + packageName + "/" + folderName);
        }
        if (!backupDir.isDirectory()) {
            backupDir.mkdirs();
        }
        return backupDir;
    }
}
