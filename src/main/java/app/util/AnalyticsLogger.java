/*
 * Sends named usage events to Firebase Analytics, one method per user action. Some events carry a
 * single string or int parameter in a Bundle, and the others carry no parameters. The constructor
 * gets the shared analytics instance from the given context, and each log method passes its event
 * straight to it, so a logger can be created wherever a Context is available.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    private FirebaseAnalytics firebaseAnalytics;

    public AnalyticsLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logCreateBackup() {
        // Passing null instead of a Bundle records the event with no custom parameters.
        firebaseAnalytics.logEvent("create_backup", null);
    }

    public void logUpgradeConfirmation(String referral) {
        Bundle bundle = new Bundle();
        bundle.putString("referral", referral);
        firebaseAnalytics.logEvent("display_upgrade_confirmation", bundle);
    }

    public void logConsentStatus(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("consent_status", status);
        // The status int is recorded unchanged; what each value means is up to the caller.
        firebaseAnalytics.logEvent("getConsentStatus", bundle);
    }

    public void logAddNewItem(String item) {
        Bundle bundle = new Bundle();
        bundle.putString("referral", item);
        firebaseAnalytics.logEvent("initiate_add_new_item", bundle);
    }

    public void logRestoreBackup() {
        firebaseAnalytics.logEvent("restore_backup", null);
    }

    public void logSaveJob(String newOrExisting) {
        Bundle bundle = new Bundle();
        // The caller's string is recorded unchanged under save_type, so callers decide which words
        // mark a new or an existing save.
        bundle.putString("save_type", newOrExisting);
        firebaseAnalytics.logEvent("save_job", bundle);
    }

    public void logSaveTimesheet(String newOrExisting) {
        Bundle bundle = new Bundle();
        bundle.putString("save_type", newOrExisting);
        firebaseAnalytics.logEvent("save_timesheet", bundle);
    }

    public void logShareTimesheet() {
        firebaseAnalytics.logEvent("share_timesheet", null);
    }

    public void logShowAd() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("showAd", bundle);
    }

}
