/*
 * Stores app settings in one private SharedPreferences file. Each setting has a getter and setter
 * pair keyed by a fixed string, and the getter returns a default when the key is absent. Typed
 * private helpers fetch the preferences on every call. Writes use apply, so they reach disk in the
 * background, while later reads in the same process already see the new value.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Exposes routines for accessing the application's key-value store
 */
public class SettingsStore {
    /**
     * Only getString and getSharedPreferences are called on this context.
     */
    private final Context appContext;

    public SettingsStore(Context context) {
        appContext = context;
    }

    private boolean readBoolean(String prefKey, boolean defaultValue) {
        return getPreferences().getBoolean(prefKey, defaultValue);
    }

    private float readFloat(String prefKey, float defaultValue) {
        return getPreferences().getFloat(prefKey, defaultValue);
    }

    private int readInt(String prefKey, int defaultValue) {
        return getPreferences().getInt(prefKey, defaultValue);
    }

    private SharedPreferences getPreferences() {
        // the preferences file name comes from a string resource
        String packageName = appContext.getString(2131820885);
        // MODE_PRIVATE keeps the file readable only by this app. The platform caches instances by
        // name, so fetching on each call does not reload the file.
        return appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    }

    private void writeBoolean(String prefKey, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(prefKey, value);
        // apply updates memory at once and writes to disk later without reporting failure. commit
        // would block and return a success flag instead.
        editor.apply();
    }

    private void writeFloat(String prefKey, float value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat(prefKey, value);
        editor.apply();
    }

    private void writeInt(String prefKey, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(prefKey, value);
        editor.apply();
    }

    public boolean isDailyScheduledBackupEnabled() {
        // Scheduled backup stays off until it is explicitly enabled.
        return readBoolean("DailyScheduledBackup", false);
    }

    public void setDailyScheduledBackup(boolean value) {
        writeBoolean("DailyScheduledBackup", value);
    }

    public int getDailyScheduledBackupCount() {
        // Defaults to 5 when no count has been stored.
        return readInt("DailyScheduledBackupCount", 5);
    }

    public void setDailyScheduledBackupCount(int value) {
        writeInt("DailyScheduledBackupCount", value);
    }

    public void setDefaultBreakEnd(float value) {
        writeFloat("DefaultBreakEnd", value);
    }

    public float getDefaultBreakEnd() {
        // Each time setting has its own float default (8.0, 17.0, 13.0 and 13.5), returned until a
        // value is written.
        return readFloat("DefaultBreakEnd", 13.5F);
    }

    public void setDefaultBreakStart(float value) {
        writeFloat("DefaultBreakStart", value);
    }

    public float getDefaultBreakStart() {
        return readFloat("DefaultBreakStart", 13.0F);
    }

    public void setDefaultEndTime(float value) {
        writeFloat("DefaultEndTime", value);
    }

    public float getDefaultEndTime() {
        return readFloat("DefaultEndTime", 17.0F);
    }

    public void setDefaultStartTime(float value) {
        writeFloat("DefaultStartTime", value);
    }

    public float getDefaultStartTime() {
        return readFloat("DefaultStartTime", 8.0F);
    }

    public boolean isDisplayPayError() {
        // Defaults to true, so the pay error shows until it is turned off.
        return readBoolean("DisplayPayError", true);
    }

    public void setDisplayPayError(boolean value) {
        writeBoolean("DisplayPayError", value);
    }

    public boolean isDisplayPaymentList() {
        return readBoolean("DisplayPaymentList", true);
    }

    public void setDisplayPaymentList(boolean value) {
        writeBoolean("DisplayPaymentList", value);
    }

    public int getSelectedJob() {
        // Returns -1 when nothing has been stored, so callers must treat -1 as no selection.
        return readInt("SelectedJob", -1);
    }

    public void setSelectedJob(int job) {
        writeInt("SelectedJob", job);
    }

    public int getSelectedView() {
        return readInt("SelectedView", 1);
    }

    public void setSelectedView(int view) {
        writeInt("SelectedView", view);
    }

    public int getWhatsNewLastVersion() {
        // Stays 0 until a version code is stored, so any positive version code compares as newer
        // on first run.
        return readInt("WhatsNewLastVersion", 0);
    }

    public void setWhatsNewLastVersion(int versionCode) {
        writeInt("WhatsNewLastVersion", versionCode);
    }

}
