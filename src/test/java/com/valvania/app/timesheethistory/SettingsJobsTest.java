/*
 * Covers the settings, about and what's-new screens and premium gating under Robolectric. Settings
 * are changed through the settings screen, read back through SettingsStore, and then checked for
 * their effect on other screens: default times on a new timesheet and on JobBreak, and error icons
 * and payment rows in the main list. Premium ownership is cleared after each test so purchases do
 * not cross tests.
 */
package com.valvania.app.timesheethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.valvania.app.timesheethistory.classes.JobBreak;
import com.valvania.app.timesheethistory.classes.Timesheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.DateTimeUtils;
import app.util.SettingsStore;
import model.HourMinute;
import model.DayTotals;
import timesheet.backup.JobRepository;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same stored settings the activities write, so values can be checked right after a
     * click.
     */
    private final SettingsStore settings = new SettingsStore(context);

    @After
    public void unpaid() {
        BillingClient.OWNED_PURCHASES.clear();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreStoredAndTakeEffect() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Each group click toggles its switch, turning off both the pay error display and the
        // payment list.
        activity.findViewById(R.id.group_error_pay).performClick();
        activity.findViewById(R.id.group_gross_pay).performClick();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_payError)).isChecked());
        assertFalse(settings.isDisplayPayError());
        assertFalse(settings.isDisplayPaymentList());

        activity.findViewById(R.id.group_startWorkDay).performClick();
        Ui.pickTime(7, 0);
        activity.findViewById(R.id.group_endWorkDay).performClick();
        Ui.pickTime(15, 0);
        activity.findViewById(R.id.group_break_start).performClick();
        Ui.pickTime(11, 0);
        activity.findViewById(R.id.group_break_end).performClick();
        // 11:45 is stored as a fraction of an hour: 45 / 60 = 0.75, so 11.75f.
        Ui.pickTime(11, 45);
        assertEquals(DateTimeUtils.formatTimeOfDay(activity, 7, 0), text(screen, R.id.startWorkDayTime));
        assertEquals(DateTimeUtils.formatTimeOfDay(activity, 11, 45), text(screen, R.id.breakEndTime));
        assertEquals(7f, settings.getDefaultStartTime(), 0);
        assertEquals(15f, settings.getDefaultEndTime(), 0);
        assertEquals(11f, settings.getDefaultBreakStart(), 0);
        assertEquals(11.75f, settings.getDefaultBreakEnd(), 0);

        // A new timesheet for the first job must take its start and end times from the stored
        // defaults.
        Intent intent = new Intent(context, TimesheetDetailActivity.class)
                .putExtra("jobId", new JobRepository(context).getAllJobs().get(0).id)
                .putExtra("startTime", System.currentTimeMillis());
        TimesheetDetailActivity detail = Robolectric.buildActivity(TimesheetDetailActivity.class, intent).setup().get();
        assertEquals(DateTimeUtils.formatTimeOfDay(detail, 7, 0), text(detail.getWindow().getDecorView(), R.id.start_time));
        assertEquals(DateTimeUtils.formatTimeOfDay(detail, 15, 0), text(detail.getWindow().getDecorView(), R.id.end_time));
        // A new JobBreak also takes its end time from the settings.
        assertEquals(new HourMinute(11, 45), new JobBreak(context).endHourMin);

        TimesheetJobsTest.store(context, new JobRepository(context).getAllJobs().get(0).id, 0, 9, 17, false, "");
        MainActivity main = TimesheetJobsTest.start();
        RecyclerView list = TimesheetJobsTest.list(main);
        int day = TimesheetJobsTest.find(list, null, new java.util.Date());
        // With pay errors switched off, the day's error icon stays invisible.
        assertEquals(View.INVISIBLE, TimesheetJobsTest.row(list, day).findViewById(R.id.ivShowError).getVisibility());
        int totals = day;
        while (!(TimesheetJobsTest.item(list, totals) instanceof DayTotals)) totals--;
        assertEquals(View.GONE, TimesheetJobsTest.row(list, totals).findViewById(R.id.tvPayment).getVisibility());

        // Home finishes the screen; a newly built settings screen must still show gross pay
        // switched off, read back from storage.
        activity.onOptionsItemSelected(Ui.item(android.R.id.home));
        assertTrue(activity.isFinishing());
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.switch_gross_pay)).isChecked());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutShowsVersionModeAndTabs() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Ui.idle();
        View screen = about.getWindow().getDecorView();
        assertEquals("1.2.7", text(screen, R.id.app_version));
        // Without premium the mode label reads basic and uses the basic colour.
        assertEquals(context.getString(R.string.basic), text(screen, R.id.app_mode));
        assertEquals(ContextCompat.getColor(context, R.color.app_mode_basic),
                ((GradientDrawable) about.findViewById(R.id.app_mode).getBackground().getCurrent()).getColor().getDefaultColor());
        TabHost tabs = about.findViewById(R.id.about_tab_host);
        assertEquals(context.getString(R.string.tab_about), tabs.getCurrentTabTag());
        assertTrue(text(screen, R.id.open_source_licences).contains("Open source licences"));
        // Tab 1 is the what's-new tab.
        tabs.setCurrentTab(1);
        assertEquals(context.getString(R.string.tab_whats_new), tabs.getCurrentTabTag());
        assertTrue(text(screen, R.id.whats_new).contains("Version 1.2.7"));
    }

    @Test
    public void whatsNewShowsOnceForEachNewVersion() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch shows the what's-new dialog and stores version 1 as the last one shown.
        TextView shown = Ui.dialog().findViewById(R.id.tvWhatsNewLabels);
        assertTrue(shown.getText().toString().contains("Version 1.2.7"));
        assertEquals(1, settings.getWhatsNewLastVersion());

        ShadowDialog.reset();
        // A second launch with that version already stored must open no dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void premiumStaysClosedUnpaidAndOpensWhenBought() {
        JobsActivity jobs = Robolectric.buildActivity(JobsActivity.class).setup().get();
        Ui.idle();
        jobs.onOptionsItemSelected(Ui.item(R.id.jobs_addjob));
        // The upgrade attempt fails, so a toast reports the error and a later add attempt still
        // shows the alert and opens nothing.
        Ui.press(DialogInterface.BUTTON_POSITIVE); // Upgrade
        assertEquals("Sorry, some error occurred.", ShadowToast.getTextOfLatestToast());
        ShadowDialog.reset();
        jobs.onOptionsItemSelected(Ui.item(R.id.jobs_addjob));
        assertNull(shadowOf(jobs).getNextStartedActivity());
        assertTrue(Ui.alert().isShowing());

        PaidStore.buyPremium();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Ui.idle();
        // After premium is owned, the about screen reports premium mode.
        assertEquals(context.getString(R.string.premium), text(about.getWindow().getDecorView(), R.id.app_mode));
        ShadowDialog.reset();
        // Completing the purchase must show the success message in an alert.
        PaidStore.completePurchase(about);
        TextView message = Ui.alert().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.premium_purchased_successful), message.getText().toString());
    }
}
