/*
 * Looks up the user-facing file name of a content URI by querying its provider for the
 * OpenableColumns display name.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public abstract class UriUtils {

    public static String getDisplayName(Context context, Uri contentUri) {

        String columnName = OpenableColumns.DISPLAY_NAME;
        Cursor cursor = null;
        String fileName;
        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            int columnIndex = cursor.getColumnIndex(columnName);
            // Only the first row is read. The finally block closes the cursor even when reading
            // throws, and the exception still reaches the caller.
            cursor.moveToFirst();
            fileName = cursor.getString(columnIndex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileName;
    }

}
