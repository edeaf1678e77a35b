/*
 * Builds and shows an AlertDialog in a single call: yes/no confirmations with platform or custom
 * button labels, an optional warning icon, single OK messages, and tappable item lists. Each
 * method creates a fresh builder from the given context and shows the dialog at once. That context
 * must be able to host a window, such as an Activity. Nothing is returned, so results reach the
 * caller only through the listeners passed in.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Contains useful static convenience methods for writing message boxes.
 */
public abstract class DialogHelper {

    public static void showConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener confirmEventHandler, DialogInterface.OnClickListener cancelEventHandler) {
        // The buttons use the platform's yes/no strings, so their text follows the device
        // language. Either listener may be null, and that button then only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, confirmEventHandler)
                .setNegativeButton(android.R.string.no, cancelEventHandler);
        builder.show();
    }

    public static void showCustomConfirmDialog(Context context, String title, String message, String positiveButtonText, String cancelButtonText, DialogInterface.OnClickListener confirmEventHandler, DialogInterface.OnClickListener cancelEventHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);

        builder.setPositiveButton(positiveButtonText, confirmEventHandler);
        builder.setNegativeButton(cancelButtonText, cancelEventHandler);

        builder.show();
    }

    public static void showMessageDialog(Context context, String text) {
        // A null listener on OK means tapping it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showTitledMessageDialog(Context context, String title, String text) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showListDialog(Context context, String title, CharSequence[] items, DialogInterface.OnClickListener eventHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is set only when one is given, so passing null yields a list with no title
        // bar.
        if (title != null) {
            builder.setTitle(title);
        }
        // The listener's which argument is the index of the tapped entry in items, and picking an
        // entry also dismisses the dialog.
        builder.setItems(items, eventHandler);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Behaves like showConfirmDialog, with the platform alert icon added beside the title.
     */
    public static void showConfirmDialogWithIcon(Context context, String title, String message, DialogInterface.OnClickListener confirmEventHandler, DialogInterface.OnClickListener cancelEventHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, confirmEventHandler)
                .setNegativeButton(android.R.string.no, cancelEventHandler)
                .setIcon(android.R.drawable.ic_dialog_alert);

        builder.show();
    }

}
