/*
 * Shows a "what's new" dialog once for each newer installed version. showIfUpdated compares the
 * package's version code with the last version kept in SettingsStore. It stores the newer one and
 * then opens a dialog whose text comes from an HTML asset.
 */
package com.valvania.app.timesheethistory.logic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.HtmlUtils;
import app.util.SettingsStore;

import com.valvania.app.timesheethistory.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WhatsNewChecker {
    private void showWhatsNewDialog(Context context) {
        View messageView = LayoutInflater.from(context).inflate(R.layout.dialog_whats_new, null);
        TextView whatsNewLabel = messageView.findViewById(R.id.tvWhatsNewLabels);
        if (null != whatsNewLabel) {
            // LinkMovementMethod makes links in the loaded HTML respond to taps.
            whatsNewLabel.setMovementMethod(LinkMovementMethod.getInstance());
            whatsNewLabel.setText(HtmlUtils.loadHtmlAsset(context, "whats_new.html"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(messageView)
                .setTitle(context.getString(R.string.title_whats_new))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showIfUpdated(Context context) {
        try {
            SettingsStore settings = new SettingsStore(context);
            int storedVersion = settings.getWhatsNewLastVersion();

            int actualVersion = 0; // stays 0 if the version cannot be read
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                actualVersion = pi.versionCode;
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Example: a stored 41 with an installed 42 stores 42 and shows the dialog, and the
            // next call compares 42 with 42 and shows nothing. Storing first means a failed dialog
            // is not retried on later calls.
            if (actualVersion > storedVersion) {
                settings.setWhatsNewLastVersion(actualVersion);
                showWhatsNewDialog(context);
            }
        } catch (Exception ex) {
            // Any failure, including one from building the dialog, is recorded with Crashlytics
            // and not rethrown, so the caller needs no error handling.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
