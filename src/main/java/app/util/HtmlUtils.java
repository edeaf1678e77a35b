/*
 * Reads HTML text bundled in the app's assets into styled text, and converts strings to and from
 * Base64 using UTF-8. Failures are printed rather than thrown, so callers get partial or empty
 * results instead of exceptions.
 */
package app.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Contains useful static methods that aid with processing HTML markup and Base64 text
 */
public abstract class HtmlUtils {

    public static Spanned loadHtmlAsset(Context context, String assetFileName) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFileName)));
            String line;

            // readLine strips line terminators, so lines are joined with nothing between them. An
            // IOException partway through keeps whatever was read before it.
            while ((line = in.readLine()) != null) {
                buf.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in !=  null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                    //Close failure is ignored.
                }
            }
        }

        return Html.fromHtml(buf.toString());
    }

    public static String lineSeparator() {
        return System.getProperty("line.separator");
    }

    public static String decodeBase64(String value) {
        byte[] arr = Base64.decode(value, Base64.DEFAULT);
        try {
            // Bytes that are not valid UTF-8 become replacement characters rather than raising an
            // error.
            return new String(arr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String encodeBase64(String input) {
        try {
            // Base64.DEFAULT breaks long output into lines and ends it with a newline, so the
            // result carries trailing whitespace.
            return Base64.encodeToString(input.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

}
