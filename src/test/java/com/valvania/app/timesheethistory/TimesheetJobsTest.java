/*
 * Drives the app's screens under Robolectric against the real JobRepository and TimesheetDao.
 * Before each test, the first stored job becomes a paying "Cafe" job with one rate and one break.
 * Tests store timesheets, then start MainActivity, TimesheetDetailActivity or
 * TimesheetInfoActivity. They check list rows by binding them through the list's own adapter, and
 * feed activity results back by hand. The static helpers are shared by the tests and assume the
 * list is the fragment container's root view. After each test the snackbar queue is drained.
 */
package com.valvania.app.timesheethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.JobBreak;
import com.valvania.app.timesheethistory.classes.JobPayRate;
import com.valvania.app.timesheethistory.classes.PayCycle;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.classes.TimesheetBreak;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.ui.timesheet.TimesheetPeriodFragment;
import app.util.DateTimeUtils;
import model.DayTotals;
import model.HistoryItem;
import model.HourMinute;
import model.JobTotalsItem;
import model.PeriodItem;
import model.TimesheetItem;
import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

@RunWith(RobolectricTestRunner.class)
public class TimesheetJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The stored "Cafe" job; setUp gives it the id of an existing row, so updates overwrite that
     * row instead of adding one.
     */
    private Job job;

    /** The default job with a 9:00-17:00 rate of 10 and a 12:00-12:30 break. */
    public static Job payingJob(Context context, String name) {
        Job job = Job.getDefaultJob(name);
        JobBreak jobBreak = new JobBreak(context);
        jobBreak.startHourMin = new HourMinute(12, 0);
        jobBreak.endHourMin = new HourMinute(12, 30);
        job.breaks.add(jobBreak);
        JobPayRate rate = new JobPayRate(context);
        rate.allDay = false;
        rate.startHourMin = new HourMinute(9, 0);
        rate.endHourMin = new HourMinute(17, 0);
        rate.payRate = 10;
        job.payRates.add(rate);
        return job;
    }

    /**
     * Starts from today's calendar truncated by DateTimeUtils.truncateToDay, moves by whole days
     * and sets the hour; for example at(1, 9) is tomorrow at 09:00.
     */
    static Date at(int dayOffset, int hour) {
        Calendar cal = DateTimeUtils.truncateToDay(Calendar.getInstance());
        cal.add(Calendar.DATE, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.getTime();
    }

    /**
     * Inserts through the DAO and returns the same object; tests later look its row up by the id
     * read from it. withBreak adds 12:00-12:30, so a 9-17 shift nets 8:00 - 0:30 = 7:30.
     */
    static Timesheet store(Context context, int jobId, int day, int from, int to, boolean withBreak, String note) {
        Timesheet timesheet = new Timesheet();
        timesheet.jobId = jobId;
        timesheet.note = note;
        timesheet.setStartTime(at(day, from));
        timesheet.setEndTime(at(day, to));
        if (withBreak) {
            timesheet.breaks.add(new TimesheetBreak(new HourMinute(12, 0), new HourMinute(12, 30)));
        }
        new TimesheetDao(context).insertTimesheet(timesheet);
        return timesheet;
    }

    @Before
    public void setUp() {
        // Relies on a fresh application holding at least one job, because get(0) is taken.
        JobRepository repository = new JobRepository(context);
        job = payingJob(context, "Cafe");
        job.id = repository.getAllJobs().get(0).id;
        repository.updateJob(job);
    }

    @After
    public void endSnackbars() {
        Ui.endSnackbars();
    }

    static MainActivity start() {
        // setup() runs the activity through create, start and resume. idle() then runs work posted
        // to the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // Clears earlier dialogs, so Ui.dialog() only finds dialogs the test itself opens.
        ShadowDialog.reset();
        return main;
    }

    static RecyclerView list(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The cast fails if the container fragment's root view is not a RecyclerView.
        return (RecyclerView) fragment.getView();
    }

    static HistoryItem item(RecyclerView list, int position) {
        // The day list and the period list use different adapters. Any other adapter type ends in
        // a ClassCastException.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        if (adapter instanceof com.valvania.app.timesheethistory.logic.TimesheetSectionAdapter) {
            return ((com.valvania.app.timesheethistory.logic.TimesheetSectionAdapter) adapter).getItem(position);
        }
        return ((com.valvania.app.timesheethistory.logic.EntryAdapter) adapter).getItem(position);
    }

    /** The row of the list at the position, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Builds a fresh holder instead of reading a laid-out child, so rows that are off screen
        // can be checked too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        // Gives the detached row the layout parameters the list would give it: full width, wrapped
        // height.
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The position of the row that shows the timesheet, or of the day row of that date. */
    static int find(RecyclerView list, Long timesheetId, Date day) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            HistoryItem item = item(list, i);
            if (item instanceof TimesheetItem) {
                Timesheet timesheet = ((TimesheetItem) item).timesheet;
                // A non-null id matches by id and ignores the day. A null id matches the
                // day-header row of the date, which an empty day also has, as the add tests rely
                // on. Only TimesheetItem entries are examined, and -1 means nothing matched.
                if (timesheetId != null ? timesheet != null && timesheet.id == timesheetId
                        : DateTimeUtils.areSameDay(item.date, day) && item.viewType == model.ViewType.VIEW_TYPE_DAY_HEADER) {
                    return i;
                }
            }
        }
        return -1;
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Invisible and gone views both read as "", so an expected "" covers either case.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Scrolls the laid-out list to one end and checks that it loaded further rows and told the list where. */
    private static void loadsMoreWhenScrolled(MainActivity main, RecyclerView list, int dy) {
        int rows = list.getAdapter().getItemCount();
        // Held in an array so the anonymous observer can add to it.
        int[] notified = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Only insertions at the very start or the very end are counted. If rows are
                // inserted mid-list, or added without notice, the equality check below fails.
                if (start == 0 || start == list.getAdapter().getItemCount() - count) notified[0] += count;
            }
        });
        // Lays the window out so the list has a height and child rows; without this, scrollBy has
        // nothing to move.
        Ui.layout(main.getWindow().getDecorView());
        // A large positive dy runs to the bottom edge, a large negative one to the top.
        list.scrollBy(0, dy);
        Ui.idle();
        assertTrue(list.getAdapter().getItemCount() > rows);
        // Every added row must have been announced as an insertion at one end of the list.
        assertEquals(list.getAdapter().getItemCount() - rows, notified[0]);
    }

    @Test
    public void dayListShowsPeriodTotalsAndTimesheetsOnTheirDays() {
        // 9:00-17:00 less the 12:00-12:30 break.
        Timesheet worked = store(context, job.id, 0, 9, 17, true, "till");
        Timesheet late = store(context, job.id, 0, 18, 19, false, "");
        // Stored first as 18:00-19:00, then cut to 18:00-18:05 and updated.
        late.setEndTime(new Date(at(0, 18).getTime() + 5 * 60_000));
        new TimesheetDao(context).updateTimesheet(late);
        MainActivity main = start();
        RecyclerView list = list(main);
        assertEquals(DateTimeUtils.formatAbbreviatedDate(main, new Date()), main.getTitle().toString());

        // The day's first timesheet shares its row with the day header.
        int dayRow = find(list, worked.id, null);
        assertEquals(model.ViewType.VIEW_TYPE_DAY_HEADER, item(list, dayRow).viewType);
        View row = row(list, dayRow);
        // 8:00 worked less a 0:30 break = 7:30.
        assertEquals("7:30", text(row, R.id.tvTotalHours));
        assertEquals("till", text(row, R.id.tvEntryNote));
        assertTrue(text(row, R.id.tvEntryTimeRange).contains(" - "));
        // Time-range text takes the job's text colour.
        assertEquals(job.textColor, ((TextView) row.findViewById(R.id.tvEntryTimeRange)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivShowError).getVisibility());

        int lateRow = find(list, late.id, null);
        // The second timesheet of the same day sits directly below the header row.
        assertEquals(dayRow + 1, lateRow);
        assertEquals(model.ViewType.VIEW_TYPE_ITEM, item(list, lateRow).viewType);
        // 18:00-18:05 has no rate, so the row shows the error icon
        assertEquals(View.VISIBLE, row(list, lateRow).findViewById(R.id.ivShowError).getVisibility());

        int totalsRow = dayRow;
        while (!(item(list, totalsRow) instanceof DayTotals)) totalsRow--;
        assertTrue(DateTimeUtils.isFirstDayOfMonth(DateTimeUtils.truncatedCalendar(item(list, totalsRow).date)));
        View totals = row(list, totalsRow);
        // 7.5 h × 10 = $75; the unpriced 18:00-18:05 adds nothing.
        assertEquals("$75", text(totals, R.id.tvPayment));
        // 7:30 + 0:05 = 7:35.
        assertEquals("7:35", text(totals, R.id.tvTotalHours));

        loadsMoreWhenScrolled(main, list, 1_000_000);
        // After scrolling far down, the title no longer shows today's date.
        assertFalse(DateTimeUtils.formatAbbreviatedDate(main, new Date()).equals(main.getTitle().toString()));
        loadsMoreWhenScrolled(main, list, -10_000_000);
    }

    @Test
    public void periodListShowsEachJobsTotalsPerPayPeriod() {
        // A deduction of 10 on $75 takes 7.5, shown rounded as $8. The net 67.5 is shown as $68.
        job.payDeduction = 10;
        new JobRepository(context).updateJob(job);
        store(context, job.id, 0, 9, 17, true, "");
        MainActivity main = start();
        // Switches from the day list to the period list.
        main.onOptionsItemSelected(Ui.item(R.id.action_switch_view));
        Ui.idle();
        RecyclerView list = list(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TimesheetPeriodFragment);

        int totalsRow = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            HistoryItem item = item(list, i);
            // Keeps the last JobTotalsItem with hours, which is the one for the stored shift.
            if (item instanceof JobTotalsItem && ((JobTotalsItem) item).getDuration() > 0) totalsRow = i;
        }
        // A job's totals row follows its period header.
        assertTrue(item(list, totalsRow - 1) instanceof PeriodItem);
        View row = row(list, totalsRow);
        assertEquals("7:30", text(row, R.id.hoursText));
        assertEquals("Cafe", text(row, R.id.titleText));
        assertEquals("$75 - $8 = $68", text(row, R.id.costText));

        loadsMoreWhenScrolled(main, list, 1_000_000);
        ArrayList<Date> headers = headers(list);
        for (int i = 1; i < headers.size(); i++) {
            // Period headers must stay in ascending date order after loading more.
            assertTrue(headers.get(i - 1).before(headers.get(i)));
        }
        // The last header sits second to last, with the single job's totals row below it.
        int lastHeader = list.getAdapter().getItemCount() - 2;
        // One millisecond past the header's date still falls within that period, so
        // findHeaderPosition must return the header.
        Date inLastPeriod = new Date(item(list, lastHeader).date.getTime() + 1);
        assertEquals(lastHeader, ((com.valvania.app.timesheethistory.logic.EntryAdapter) list.getAdapter()).findHeaderPosition(inLastPeriod));
    }

    /** The dates of the period headers, in list order. */
    private static ArrayList<Date> headers(RecyclerView list) {
        ArrayList<Date> headers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (item(list, i) instanceof PeriodItem) headers.add(item(list, i).date);
        }
        return headers;
    }

    @Test
    public void weeklyAndFortnightlyPeriodsPageOneCycleAtATime() {
        ArrayList<Date> shifts = new ArrayList<>();
        // From -120 to 200 in steps of 5: 65 shifts, each 7.5 h net.
        for (int day = -120; day <= 200; day += 5) {
            shifts.add(store(context, job.id, day, 9, 17, true, "").getStartTime());
        }
        new app.util.SettingsStore(context).setSelectedJob(job.id);
        new app.util.SettingsStore(context).setSelectedView(2);
        for (PayCycle cycle : new PayCycle[]{PayCycle.Weekly, PayCycle.Fortnightly}) {
            job.payCycle = cycle;
            new JobRepository(context).updateJob(job);
            MainActivity main = start();
            RecyclerView list = list(main);
            // The first screen holds 15 period headers.
            assertEquals(15, headers(list).size());
            loadsMoreWhenScrolled(main, list, 1_000_000);
            loadsMoreWhenScrolled(main, list, -10_000_000);

            int days = cycle == PayCycle.Weekly ? 7 : 14;
            ArrayList<Date> headers = headers(list);
            for (int i = 1; i < headers.size(); i++) {
                // Consecutive headers must be exactly one cycle (7 or 14 days) apart by calendar
                // day.
                Date next = DateTimeUtils.addDays(DateTimeUtils.truncatedCalendar(headers.get(i - 1)), days).getTime();
                assertTrue(DateTimeUtils.areSameDay(next, headers.get(i)));
            }
            // The loaded range runs from the first header to one cycle past the last header, end
            // excluded.
            Date end = DateTimeUtils.addDays(DateTimeUtils.truncatedCalendar(headers.get(headers.size() - 1)), days).getTime();
            int inRange = 0;
            for (Date shift : shifts) {
                if (!shift.before(headers.get(0)) && shift.before(end)) inRange++;
            }
            double hours = 0;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (item(list, i) instanceof JobTotalsItem) hours += ((JobTotalsItem) item(list, i)).getDuration();
            }
            // Summed hours must equal 7.5 per shift in that range, so no shift is dropped or
            // counted twice.
            assertEquals(inRange * 7.5, hours, 0.001);
        }
    }

    @Test
    public void choosingAJobListsOnlyItsTimesheets() {
        // A second job, "Bar", whose timesheet goes on yesterday.
        int other = new JobRepository(context).insertJob(payingJob(context, "Bar"));
        Timesheet cafe = store(context, job.id, 0, 9, 17, true, "");
        Timesheet bar = store(context, other, -1, 9, 17, true, "");
        MainActivity main = start();
        assertTrue(find(list(main), cafe.id, null) >= 0);
        assertTrue(find(list(main), bar.id, null) >= 0);

        main.onOptionsItemSelected(Ui.item(R.id.action_select_job));
        Ui.choose(1); // jobs are listed by name after "All jobs": Bar, Cafe
        // Choosing a job saves it as the selection. The list then shows only that job's
        // timesheets.
        assertEquals(other, new app.util.SettingsStore(context).getSelectedJob());
        assertEquals(-1, find(list(main), cafe.id, null));
        assertTrue(find(list(main), bar.id, null) >= 0);

        main.onOptionsItemSelected(Ui.item(R.id.action_select_job));
        // Entry 0, "All jobs", brings the Cafe timesheet back.
        Ui.choose(0);
        assertTrue(find(list(main), cafe.id, null) >= 0);
    }

    @Test
    public void aTimesheetAddedOnAnEmptyDayIsStoredAndListed() {
        MainActivity main = start();
        RecyclerView list = list(main);
        // Clicking tomorrow's empty day row starts the detail screen for a result.
        row(list, find(list, null, at(1, 0))).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(job.id, add.getIntExtra("jobId", -1));

        TimesheetDetailActivity detail = Robolectric.buildActivity(TimesheetDetailActivity.class, add).setup().get();
        ViewGroup breaks = detail.findViewById(R.id.breaks_list);
        // The new timesheet starts with the job's one break, 12:00-12:30.
        assertEquals(1, breaks.getChildCount());
        // The default times are 8:00-17:00.
        assertEquals(DateTimeUtils.formatTimeOfDay(detail, 8, 0), ((TextView) detail.findViewById(R.id.start_time)).getText().toString());
        assertEquals(DateTimeUtils.formatTimeOfDay(detail, 17, 0), ((TextView) detail.findViewById(R.id.end_time)).getText().toString());

        detail.findViewById(R.id.start_time).performClick();
        Ui.pickTime(9, 0);
        // Adds a 15:00-15:15 break through the break dialog.
        detail.addBreakOnClick(null);
        android.app.Dialog breakDialog = Ui.dialog();
        breakDialog.findViewById(R.id.start_time_row).performClick();
        Ui.pickTime(15, 0);
        breakDialog.findViewById(R.id.end_time_row).performClick();
        Ui.pickTime(15, 15);
        ((androidx.appcompat.app.AlertDialog) breakDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, breaks.getChildCount());

        breaks.getChildAt(1).performClick(); // the 15:00 break: edit it to end at 15:30
        // Entry 0 of the break's menu edits the break.
        Ui.choose(0);
        android.app.Dialog editDialog = Ui.dialog();
        editDialog.findViewById(R.id.end_time_row).performClick();
        Ui.pickTime(15, 30);
        ((androidx.appcompat.app.AlertDialog) editDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        breaks.getChildAt(0).performClick(); // the job's 12:00 break: delete it
        // Entry 1 deletes, after a confirmation.
        Ui.choose(1);
        Ui.confirm();
        // Only the 15:00 break is left, now 15:00-15:30.
        assertEquals(1, breaks.getChildCount());

        ((TextView) detail.findViewById(R.id.extra_pay_input)).setText("5");
        ((com.google.android.material.textfield.TextInputLayout) detail.findViewById(R.id.timesheet_note)).getEditText().setText("new");
        detail.onOptionsItemSelected(Ui.item(R.id.action_save));
        assertTrue(detail.isFinishing());
        Intent result = shadowOf(detail).getResultIntent();

        ArrayList<Timesheet> stored = new TimesheetDao(context).getTimesheetsByJob(job.id);
        assertEquals(1, stored.size());
        Timesheet added = stored.get(0);
        assertEquals("new", added.note);
        assertEquals(5, added.extraPay, 0);
        // The start moved to 9:00 on tomorrow's date.
        assertEquals(at(1, 9), added.getStartTime());
        assertEquals(new HourMinute(15, 30), added.breaks.get(0).endHourMin);

        // The result is fed back to the main screen by hand; the next line lets it refresh the
        // list.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, result);
        Ui.idle();
        View row = row(list(main), find(list(main), added.id, null));
        assertEquals("new", text(row, R.id.tvEntryNote));
        // 9:00-17:00 less the 15:00-15:30 break = 7:30.
        assertEquals("7:30", text(row, R.id.tvTotalHours));
    }

    @Test
    public void withSeveralJobsTheJobIsPickedFirst() {
        int other = new JobRepository(context).insertJob(payingJob(context, "Bar"));
        MainActivity main = start();
        row(list(main), find(list(main), null, at(2, 0))).performClick();
        // With two jobs a chooser comes first, sorted by name, so entry 0 is Bar.
        Ui.choose(0); // Bar
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(other, add.getIntExtra("jobId", -1));
        // The start time passed on is midnight of the clicked day.
        assertEquals(at(2, 0).getTime(), add.getLongExtra("startTime", -1));
    }

    private TimesheetDetailActivity newTimesheetScreen() {
        // A new timesheet for the Cafe job, starting today at midnight.
        Intent intent = new Intent(context, TimesheetDetailActivity.class)
                .putExtra("jobId", job.id).putExtra("startTime", at(0, 0).getTime());
        TimesheetDetailActivity detail = Robolectric.buildActivity(TimesheetDetailActivity.class, intent).setup().get();
        // Clears dialogs, so later Ui lookups only see this screen's dialogs.
        ShadowDialog.reset();
        return detail;
    }

    private void refusedWith(TimesheetDetailActivity detail, int message) {
        detail.onOptionsItemSelected(Ui.item(R.id.action_save));
        // A refused save keeps the screen open, shows an alert holding the message and stores
        // nothing.
        assertFalse(detail.isFinishing());
        TextView shown = Ui.alert().findViewById(android.R.id.message);
        assertTrue(shown.getText().toString().contains(context.getString(message)));
        assertTrue(new TimesheetDao(context).getTimesheetsByJob(job.id).isEmpty());
    }

    @Test
    public void invalidTimesheetsAreRefused() {
        TimesheetDetailActivity detail = newTimesheetScreen();
        detail.findViewById(R.id.end_time).performClick();
        // An end at 7:00 comes before the default 8:00 start.
        Ui.pickTime(7, 0);
        refusedWith(detail, R.string.message_error_timesheet_interval);

        detail = newTimesheetScreen();
        detail.findViewById(R.id.end_date).performClick();
        Calendar far = DateTimeUtils.addDays(Calendar.getInstance(), 9);
        // An end nine days later is refused as too long an interval.
        Ui.pickDate(far.get(Calendar.YEAR), far.get(Calendar.MONTH), far.get(Calendar.DAY_OF_MONTH));
        refusedWith(detail, R.string.message_error_timesheet_invalid_day_interval);

        detail = newTimesheetScreen();
        detail.addBreakOnClick(null);
        Ui.confirm(); // the default break 13:00-13:30 overlaps none but is added beside the job's 12:00-12:30
        detail.addBreakOnClick(null);
        Ui.confirm(); // a second 13:00-13:30 overlaps the first
        refusedWith(detail, R.string.message_error_timesheet_break_overlap);

        detail = newTimesheetScreen();
        detail.addBreakOnClick(null);
        android.app.Dialog breakDialog = Ui.dialog();
        breakDialog.findViewById(R.id.end_time_row).performClick();
        // An end of 12:00 before the break's default 13:00 start: the dialog stays open and no
        // break is added.
        Ui.pickTime(12, 0);
        ((androidx.appcompat.app.AlertDialog) breakDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(breakDialog.isShowing());
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.breaks_list)).getChildCount());
    }

    private TimesheetInfoActivity info(Timesheet timesheet) {
        // The info screen looks the timesheet up by the "id" extra.
        Intent intent = new Intent(context, TimesheetInfoActivity.class).putExtra("id", timesheet.id);
        return Robolectric.buildActivity(TimesheetInfoActivity.class, intent).setup().get();
    }

    @Test
    public void theInfoScreenShowsTotalsAndEachPricedSegment() {
        job.payDeduction = 10;
        new JobRepository(context).updateJob(job);
        Timesheet timesheet = new Timesheet();
        timesheet.jobId = job.id;
        timesheet.note = "n";
        timesheet.extraPay = 5;
        timesheet.setStartTime(at(0, 8));
        timesheet.setEndTime(at(0, 17));
        timesheet.breaks.add(new TimesheetBreak(new HourMinute(12, 0), new HourMinute(12, 30)));
        new TimesheetDao(context).insertTimesheet(timesheet);

        TimesheetInfoActivity info = info(timesheet);
        assertEquals("Cafe", ((TextView) info.findViewById(R.id.textView_jobName)).getText().toString());
        // 8:00-17:00 = 9:00 total; less the 0:30 break, 8:30 regular.
        assertEquals("9:00", ((TextView) info.findViewById(R.id.textView_totalHours)).getText().toString());
        assertEquals("8:30", ((TextView) info.findViewById(R.id.textView_regularHours)).getText().toString());
        assertEquals("0:30", ((TextView) info.findViewById(R.id.textView_totalBreakTime)).getText().toString());
        // 7.5 h at 10, plus 5, less 10 % of 80
        assertEquals("$75.00 + $5.00 - $8.00 = $72.00", ((TextView) info.findViewById(R.id.textView_totalPay)).getText().toString());
        ViewGroup rates = info.findViewById(R.id.linearLayout_payRate);
        // Three rate lines; the first is the unpriced 8:00-9:00, shown as "?" in red.
        assertEquals(3, rates.getChildCount());
        TextView unpriced = rates.getChildAt(0).findViewById(R.id.textView_hourFare);
        assertEquals("x ? =", unpriced.getText().toString());
        assertEquals(Color.RED, unpriced.getCurrentTextColor());
        assertEquals("x $10.00 =", ((TextView) rates.getChildAt(1).findViewById(R.id.textView_hourFare)).getText().toString());
    }

    @Test
    public void editingFromTheInfoScreenUpdatesAndReturnsTheDate() {
        Timesheet timesheet = store(context, job.id, 0, 9, 17, true, "old");
        TimesheetInfoActivity info = info(timesheet);
        // Edit starts the detail screen for a result, with the stored timesheet.
        info.onOptionsItemSelected(Ui.item(R.id.action_edit));
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        TimesheetDetailActivity detail = Robolectric.buildActivity(TimesheetDetailActivity.class, edit).setup().get();
        assertEquals("old", ((com.google.android.material.textfield.TextInputLayout) detail.findViewById(R.id.timesheet_note)).getEditText().getText().toString());
        ((com.google.android.material.textfield.TextInputLayout) detail.findViewById(R.id.timesheet_note)).getEditText().setText("edited");
        detail.onOptionsItemSelected(Ui.item(R.id.action_save));
        // Saving the edit updates the row in place; the count stays at one.
        assertEquals(1, new TimesheetDao(context).getTimesheetsByJob(job.id).size());

        shadowOf(info).receiveResult(edit, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("edited", ((TextView) info.findViewById(R.id.textView_note)).getText().toString());
        info.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Going back returns OK, with the timesheet's start time as newItemDate.
        assertEquals(timesheet.getStartTime().getTime(), shadowOf(info).getResultIntent().getLongExtra("newItemDate", 0));
    }

    @Test
    public void sharingBuildsTheTimesheetText() {
        Timesheet timesheet = store(context, job.id, 0, 9, 17, true, "");
        TimesheetInfoActivity info = info(timesheet);
        info.onOptionsItemSelected(Ui.item(R.id.action_share));
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a send intent; its text starts with the job name and lists the
        // break, ending 12:30.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Cafe"));
        assertTrue(text.contains(context.getString(R.string.breaksTitle) + ":"));
        assertTrue(text.contains(DateTimeUtils.formatTimeOfDay(context, 12, 30)));
    }

    @Test
    public void deletingRemovesTheTimesheetWithItsBreaks() {
        Timesheet timesheet = store(context, job.id, 0, 9, 17, true, "");
        TimesheetInfoActivity info = info(timesheet);
        info.onOptionsItemSelected(Ui.item(R.id.action_delete));
        Ui.confirm();
        assertTrue(new TimesheetDao(context).getTimesheetsByJob(job.id).isEmpty());
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertNotNull(shadowOf(info).getResultIntent());
        // A freshly started main screen no longer lists the deleted timesheet.
        assertEquals(-1, find(list(start()), timesheet.id, null));
    }
}
