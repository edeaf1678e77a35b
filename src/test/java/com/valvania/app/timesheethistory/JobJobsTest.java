/*
 * Drives the job list and job detail screens under Robolectric and checks both what the views show
 * and what ends up in JobRepository and TimesheetDao. Each test builds its activities fresh, acts
 * on rows, menu items and the dialogs they open, then reads back either the views or the stored
 * rows. Premium purchases are cleared from BillingClient.OWNED_PURCHASES after every test, so a
 * purchase made by one test does not carry into the next. Dialog checks call ShadowDialog.reset
 * before the step whose dialog they read, so an older dialog is not mistaken for the new one.
 */
package com.valvania.app.timesheethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.google.android.material.textfield.TextInputLayout;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.PayCycle;
import com.valvania.app.timesheethistory.logic.RecyclerViewWithContextMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import model.HourMinute;
import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

@RunWith(RobolectricTestRunner.class)
public class JobJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so that neither snackbars nor premium ownership carry over into the
     * next test.
     */
    @After
    public void unpaid() {
        Ui.endSnackbars();
        BillingClient.OWNED_PURCHASES.clear();
    }

    /**
     * Builds the list screen through its whole lifecycle with setup(). Callers then read rows with
     * getChildAt, which only returns rows the RecyclerView has attached.
     */
    private JobsActivity jobs() {
        JobsActivity activity = Robolectric.buildActivity(JobsActivity.class).setup().get();
        Ui.idle();
        Ui.layout(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * An id of 0 leaves out the "id" extra, which the tests use to open an empty form for a new
     * job instead of an existing one. Resetting ShadowDialog afterwards drops any dialog created
     * during setup, so later lookups see only dialogs the test opens.
     */
    private JobDetailActivity detail(int id) {
        Intent intent = new Intent(context, JobDetailActivity.class);
        if (id != 0) intent.putExtra("id", id);
        JobDetailActivity activity = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        ShadowDialog.reset();
        return activity;
    }

    private static String name(JobDetailActivity detail) {
        return ((TextInputLayout) detail.findViewById(R.id.txtTitle)).getEditText().getText().toString();
    }

    private static void setName(JobDetailActivity detail, String name) {
        ((TextInputLayout) detail.findViewById(R.id.txtTitle)).getEditText().setText(name);
    }

    @Test
    public void theJobsListOpensJobsAndTheirContextMenu() {
        // Together with the job already in the database this gives two rows, the newly inserted
        // job expected first.
        int other = new JobRepository(context).insertJob(TimesheetJobsTest.payingJob(context, "Bar"));
        JobsActivity activity = jobs();
        RecyclerView list = activity.findViewById(R.id.jobsList);
        assertEquals(2, list.getChildCount());
        View bar = list.getChildAt(0);
        assertEquals("Bar", ((TextView) bar.findViewById(R.id.titleText)).getText().toString());
        // The inserted job is expected to be drawn with the same background colour as a default
        // job.
        assertEquals(Job.getDefaultJob("").bgColor,
                ((GradientDrawable) bar.findViewById(R.id.A24_color).getBackground()).getColor().getDefaultColor());

        // A tap on the row must start the detail screen with that job's id as its extra.
        bar.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(other, open.getIntExtra("id", 0));

        // The popup button is pressed first, then the long press in menuInfo supplies the info
        // that onContextItemSelected reads back.
        bar.findViewById(R.id.A24_popupMenu).performClick();
        Ui.idle();
        RecyclerViewWithContextMenu.RecyclerContextMenuInfo info =
                (RecyclerViewWithContextMenu.RecyclerContextMenuInfo) menuInfo(list, bar);
        assertEquals(other, info.id);
        // The edit entry uses the id carried in the menu info, so the started screen must get the
        // same id as the plain tap did.
        activity.onContextItemSelected(Ui.item(R.id.jobsdetailedit, info));
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));
    }

    /** The menu info the list hands to the context menu after a long press on the row. */
    private static Object menuInfo(RecyclerView list, View row) {
        // The long click has to come first so the list's context menu info describes this row.
        row.performLongClick();
        Ui.idle();
        // getContextMenuInfo is protected on View, so it is reached through ReflectionHelpers.
        return org.robolectric.util.ReflectionHelpers.callInstanceMethod(View.class, list, "getContextMenuInfo");
    }

    @Test
    public void removingAJobDeletesItsDataAndTheLastJobStays() {
        JobRepository repository = new JobRepository(context);
        int other = repository.insertJob(TimesheetJobsTest.payingJob(context, "Bar"));
        // A timesheet is stored for the job so the test can check that removal also deletes that
        // job's timesheets.
        TimesheetJobsTest.store(context, other, 0, 9, 17, true, "");
        JobsActivity activity = jobs();
        RecyclerView list = activity.findViewById(R.id.jobsList);
        // Row 0 is the job called Bar, as the first test shows.
        Object info = menuInfo(list, list.getChildAt(0));

        activity.onContextItemSelected(Ui.item(R.id.jobsdetailremove, (android.view.ContextMenu.ContextMenuInfo) info));
        Ui.confirm();
        // After the confirmation the job row and all of its timesheets are gone, and the list
        // shrinks to the single remaining job.
        assertNull(repository.getJob(other));
        assertTrue(new TimesheetDao(context).getTimesheetsByJob(other).isEmpty());
        assertTrue(Ui.text(activity.getWindow().getDecorView()).contains("Bar removed"));
        assertEquals(1, list.getAdapter().getItemCount());

        Ui.layout(activity.getWindow().getDecorView());
        // The only row left is now the last job, which the screen must refuse to remove.
        info = menuInfo(list, list.getChildAt(0));
        ShadowDialog.reset();
        activity.onContextItemSelected(Ui.item(R.id.jobsdetailremove, (android.view.ContextMenu.ContextMenuInfo) info));
        // Instead of deleting, the screen shows an alert with the refusal message and the
        // repository keeps its single job.
        TextView message = Ui.alert().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.message_jobsdetailremove), message.getText().toString());
        assertEquals(1, repository.getAllJobs().size());
    }

    @Test
    public void addingAJobNeedsPremium() {
        // Without premium, adding a job shows the upgrade alert and starts no activity.
        JobsActivity activity = jobs();
        activity.onOptionsItemSelected(Ui.item(R.id.jobs_addjob));
        assertEquals(context.getString(R.string.featureRequiresPremiumUpgrade),
                ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once premium is owned, a fresh list screen is built and the same menu entry opens the
        // detail screen.
        PaidStore.buyPremium();
        activity = jobs();
        activity.onOptionsItemSelected(Ui.item(R.id.jobs_addjob));
        Intent add = shadowOf(activity).getNextStartedActivity();
        // The add intent carries no "id" extra, which makes the detail screen create a new job.
        assertFalse(add.hasExtra("id"));
        JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, add).setup().get();
        setName(detail, "Shop");
        detail.onOptionsItemSelected(Ui.item(R.id.action_save));
        // Saving the new job gives two jobs in the repository and two rows in a newly built list.
        assertEquals(2, new JobRepository(context).getAllJobs().size());
        RecyclerView list = jobs().findViewById(R.id.jobsList);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aJobIsEditedAndSaved() {
        int id = new JobRepository(context).getAllJobs().get(0).id;
        JobDetailActivity detail = detail(id);
        // The existing job still has the default title at this point.
        assertEquals(context.getString(R.string.default_job_title), name(detail));
        setName(detail, "Cafe");

        // Red at 255 with green and blue at 0 gives Color.RED, 0xFFFF0000, which the preview
        // background must show.
        detail.findViewById(R.id.btnSelectBgColor).performClick();
        Dialog picker = Ui.dialog();
        ((SeekBar) picker.findViewById(com.github.evilbunny2008.androidmaterialcolorpickerdialog.R.id.redSeekBar)).setProgress(255);
        ((SeekBar) picker.findViewById(com.github.evilbunny2008.androidmaterialcolorpickerdialog.R.id.greenSeekBar)).setProgress(0);
        ((SeekBar) picker.findViewById(com.github.evilbunny2008.androidmaterialcolorpickerdialog.R.id.blueSeekBar)).setProgress(0);
        picker.findViewById(R.id.btnSaveColor).performClick();
        TextView preview = detail.findViewById(R.id.labelJobColor);
        assertEquals(Color.RED, ((GradientDrawable) preview.getBackground().getCurrent()).getColor().getDefaultColor());

        // Only blue is moved to 255, so the text colour keeps the red and green of the default
        // job's text colour.
        detail.findViewById(R.id.btnSelectTextColor).performClick();
        picker = Ui.dialog();
        ((SeekBar) picker.findViewById(com.github.evilbunny2008.androidmaterialcolorpickerdialog.R.id.blueSeekBar)).setProgress(255);
        picker.findViewById(R.id.btnSaveColor).performClick();
        assertEquals(Color.rgb(Color.red(Job.getDefaultJob("").textColor), Color.green(Job.getDefaultJob("").textColor), 255), preview.getCurrentTextColor());

        detail.findViewById(R.id.lblPayDateButton).performClick();
        // Calendar month index 0 is passed, matching the GregorianCalendar compared at the end.
        Ui.pickDate(2026, 0, 15);
        Spinner cycle = detail.findViewById(R.id.payCycleSpinner);
        // The pay-days field stays hidden until spinner position 3 is picked, which is stored as
        // PayCycle.Days.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutPayDays).getVisibility());
        cycle.setSelection(3);
        Ui.idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutPayDays).getVisibility());
        ((EditText) detail.findViewById(R.id.edtPayDays)).setText("10");
        ((EditText) detail.findViewById(R.id.edtPayDeduction)).setText("12.5");

        // Saving writes every edited value; the parent intent leads back to the jobs list.
        detail.onOptionsItemSelected(Ui.item(R.id.action_save));
        assertEquals(JobsActivity.class.getName(), detail.getParentActivityIntent().getComponent().getClassName());
        Job saved = new JobRepository(context).getJob(id);
        assertEquals("Cafe", saved.name);
        assertEquals(Color.RED, saved.bgColor);
        assertEquals(PayCycle.Days, saved.payCycle);
        assertEquals(10, saved.payDays);
        assertEquals(12.5, saved.payDeduction, 0);
        // The pay date is compared as local midnight of the picked day.
        assertEquals(new java.util.GregorianCalendar(2026, 0, 15).getTime(), saved.payDate);
    }

    /**
     * Finds a view inside one row of a list that holds one child per break or pay rate.
     */
    private static TextView label(ViewGroup rows, int row, int id) {
        return rows.getChildAt(row).findViewById(id);
    }

    @Test
    public void breaksAreAddedEditedAndDeletedThroughTheirDialogs() {
        // Each dialog is confirmed or has its save button pressed, and rows are checked by
        // position in the order they were added.
        JobDetailActivity detail = detail(0);
        ViewGroup breaks = detail.findViewById(R.id.listBreaks);
        detail.addBreakOnClick(null);
        Ui.confirm(); // 13:00-13:30 from the settings
        // The second break, 13:15 to 14:00, overlaps the first, 13:00 to 13:30, so row 0 is marked
        // red.
        detail.addBreakOnClick(null);
        Dialog dialog = Ui.dialog();
        dialog.findViewById(R.id.layoutTimeStart).performClick();
        Ui.pickTime(13, 15);
        dialog.findViewById(R.id.layoutTimeEnd).performClick();
        Ui.pickTime(14, 0);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, breaks.getChildCount());
        assertEquals(ContextCompatColor.red(detail), label(breaks, 0, R.id.lblBreakTime).getCurrentTextColor());

        // Row 1 opens an action chooser; choice 0 edits the break, and moving its start to 13:45
        // ends the overlap, so row 0 turns black.
        breaks.getChildAt(1).performClick();
        Ui.choose(0);
        dialog = Ui.dialog();
        dialog.findViewById(R.id.layoutTimeStart).performClick();
        Ui.pickTime(13, 45);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(ContextCompatColor.black(detail), label(breaks, 0, R.id.lblBreakTime).getCurrentTextColor());
        assertEquals(new HourMinute(13, 45), detail.breaks.get(1).startHourMin);

        // Only the end is picked here, 12:00, which comes before the dialog's start time; the
        // dialog stays open and no row is added.
        detail.addBreakOnClick(null);
        dialog = Ui.dialog();
        dialog.findViewById(R.id.layoutTimeEnd).performClick();
        Ui.pickTime(12, 0);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(dialog.isShowing());
        assertEquals(2, breaks.getChildCount());
        dialog.dismiss();

        // Choice 1 on the row deletes it after confirmation, leaving one break.
        breaks.getChildAt(0).performClick();
        Ui.choose(1);
        Ui.confirm();
        assertEquals(1, breaks.getChildCount());
    }

    /** Taps the rate dialog's save button and returns the message it shows, or "" when it closed. */
    private static String saveRate(Dialog dialog) {
        // Resetting first means a null latest dialog proves no message dialog opened, in which
        // case the rate dialog accepted the input.
        ShadowDialog.reset();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown == null ? "" : ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
    }

    /** The colour the view draws near its corner. */
    private static int pixel(View view) {
        // The view must already have a non-zero width and height, because Bitmap.createBitmap
        // throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Sampling two pixels in from the corner catches the button's background colour rather
        // than its label.
        return bitmap.getPixel(2, 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void payRatesAreCheckedAddedEditedAndDeleted() {
        JobDetailActivity detail = detail(0);
        ViewGroup rates = detail.findViewById(R.id.listPayRates);
        detail.addRateOnClick(null);
        Dialog dialog = Ui.dialog();
        Ui.layout(dialog.getWindow().getDecorView());
        // All days start selected; clicking each of the seven buttons clears them, and Monday's
        // colour must change.
        int selected = pixel(dialog.findViewById(R.id.btnDayMo));
        for (int id : new int[]{R.id.btnDayMo, R.id.btnDayTu, R.id.btnDayWe, R.id.btnDayTh, R.id.btnDayFr, R.id.btnDaySa, R.id.btnDaySu}) {
            dialog.findViewById(id).performClick();
        }
        assertNotEquals(selected, pixel(dialog.findViewById(R.id.btnDayMo)));
        // With no day and no rate, one message lists both missing fields and the dialog stays
        // open.
        String refused = saveRate(dialog);
        assertTrue(refused.contains(context.getString(R.string.msg_required_days)));
        assertTrue(refused.contains(context.getString(R.string.msg_required_payrate)));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btnDayMo).performClick();
        ((EditText) dialog.findViewById(R.id.edtPayRate)).setText("10");
        SwitchCompat allDay = dialog.findViewById(R.id.switchAllDay);
        // Turning all-day off shows the time fields; picking an end of 7:00 before the 8:00 start
        // is refused, while 12:00 is accepted.
        allDay.setChecked(false);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutTimeStart).getVisibility());
        dialog.findViewById(R.id.layoutTimeEnd).performClick();
        Ui.pickTime(7, 0);
        assertTrue(saveRate(dialog).contains(context.getString(R.string.msg_invalid_breaktime)));
        dialog.findViewById(R.id.layoutTimeEnd).performClick();
        Ui.pickTime(12, 0);
        assertEquals("", saveRate(dialog));
        assertEquals(1, rates.getChildCount());

        detail.addRateOnClick(null);
        dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.edtPayRate)).setText("12");
        ((SwitchCompat) dialog.findViewById(R.id.switchAllDay)).setChecked(false);
        // This second rate keeps every day selected, so its row is accepted yet row 0 is marked
        // red for the overlap.
        assertEquals("", saveRate(dialog)); // 8:00-17:00 every day overlaps Monday 8:00-12:00
        assertEquals(ContextCompatColor.red(detail), label(rates, 0, R.id.lblPayRate).getCurrentTextColor());

        // Editing row 1 and clicking Monday deselects it, leaving 6 days; the overlap ends and row
        // 0 turns black.
        rates.getChildAt(1).performClick();
        Ui.choose(0);
        dialog = Ui.dialog();
        dialog.findViewById(R.id.btnDayMo).performClick();
        assertEquals("", saveRate(dialog));
        assertEquals(ContextCompatColor.black(detail), label(rates, 0, R.id.lblPayRate).getCurrentTextColor());
        assertEquals(6, detail.payRates.get(1).getWeekDays().size());

        // Deleting row 0 removes the Monday rate of 10, so the remaining rate is 12.
        rates.getChildAt(0).performClick();
        Ui.choose(1);
        Ui.confirm();
        assertEquals(1, rates.getChildCount());
        assertEquals(12, detail.payRates.get(0).payRate, 0);
    }

    @Test
    public void savingRefusesAnInvalidJobWithOneMessage() {
        // Builds a job with four faults at once: an empty title, the Days cycle with no pay days,
        // two identical default breaks and two identical default pay rates.
        JobDetailActivity detail = detail(0);
        setName(detail, "");
        ((Spinner) detail.findViewById(R.id.payCycleSpinner)).setSelection(3);
        detail.addBreakOnClick(null);
        Ui.confirm();
        detail.addBreakOnClick(null);
        Ui.confirm();
        for (int i = 0; i < 2; i++) {
            detail.addRateOnClick(null);
            Dialog dialog = Ui.dialog();
            ((EditText) dialog.findViewById(R.id.edtPayRate)).setText("10");
            saveRate(dialog);
        }
        ShadowDialog.reset();
        // All four messages must appear in one alert, nothing is stored and the screen stays open.
        detail.onOptionsItemSelected(Ui.item(R.id.action_save));
        String message = ((TextView) Ui.alert().findViewById(android.R.id.message)).getText().toString();
        for (int id : new int[]{R.string.msg_required_title, R.string.msg_overlap_rates, R.string.msg_overlap_breaks, R.string.msg_required_paydays}) {
            assertTrue(message.contains(context.getString(id)));
        }
        assertEquals(1, new JobRepository(context).getAllJobs().size());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void unsavedEditsSurviveRecreation() {
        Intent intent = new Intent(context, JobDetailActivity.class);
        // The controller is kept so the same activity can be recreated later.
        ActivityController<JobDetailActivity> controller = Robolectric.buildActivity(JobDetailActivity.class, intent).setup();
        JobDetailActivity detail = controller.get();
        detail.addBreakOnClick(null);
        Ui.confirm();
        detail.addRateOnClick(null);
        Dialog dialog = Ui.dialog();
        ((EditText) dialog.findViewById(R.id.edtPayRate)).setText("10");
        saveRate(dialog);
        detail.findViewById(R.id.btnSelectBgColor).performClick();
        Dialog picker = Ui.dialog();
        ((SeekBar) picker.findViewById(com.github.evilbunny2008.androidmaterialcolorpickerdialog.R.id.greenSeekBar)).setProgress(0);
        picker.findViewById(R.id.btnSaveColor).performClick();
        detail.findViewById(R.id.lblPayDateButton).performClick();
        Ui.pickDate(2025, 5, 3);
        String payDate = ((TextView) detail.findViewById(R.id.lblPayDateButton)).getText().toString();
        setName(detail, "Typed");

        // Recreation goes through state save and restore without any save to the repository, so
        // every typed value must come back from the saved state alone.
        detail = controller.recreate().get();
        assertEquals("Typed", name(detail));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.listBreaks)).getChildCount());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.listPayRates)).getChildCount());
        assertEquals(Color.rgb(255, 0, 255), ((GradientDrawable) detail.findViewById(R.id.labelJobColor).getBackground().getCurrent()).getColor().getDefaultColor());
        assertEquals(payDate, ((TextView) detail.findViewById(R.id.lblPayDateButton)).getText().toString());
    }

    /** The colours the job screen marks rows with. */
    private static final class ContextCompatColor {
        /**
         * Rows that overlap another row are drawn in this colour.
         */
        static int red(Context context) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.colorRed);
        }

        /**
         * Rows with no overlap are drawn in this colour.
         */
        static int black(Context context) {
            return androidx.core.content.ContextCompat.getColor(context, R.color.colorBlack);
        }
    }
}
