/*
 * Builds a day-by-day timeline of timesheets for one job and feeds it to a sectioned RecyclerView
 * adapter. buildItems covers a span of pay periods around the selected date. As the user scrolls,
 * the page listener calls buildItemsAround with the first or last item's date to prepend or append
 * another span. Both builders walk their range one day at a time, emitting an optional period
 * totals item, an optional month header and a day header, then extra items for that day's further
 * timesheets. selectedJobId and selectedDate come from the arguments read in onCreate, which runs
 * before onCreateView builds the list.
 */
package app.ui.timesheet;

import model.DayTotals;
import model.HistoryItem;
import model.PaymentTotals;
import model.TimesheetItem;
import model.ViewType;

import app.util.AnalyticsLogger;
import app.util.DateTimeUtils;
import app.util.DialogHelper;

import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.TimesheetDetailActivity;
import com.valvania.app.timesheethistory.TimesheetInfoActivity;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.logic.PageScrollListener;
import com.valvania.app.timesheethistory.logic.TimesheetSectionAdapter;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Lists timesheets day by day, with month and day headers and a totals item at the start of each pay period.
 * */
public class TimesheetItemsFragment extends TimesheetListFragment {

    /**
     * Host activity, cast in onAttach and cleared again in onDetach.
     */
    private OnListFragmentInteractionListener listener;
    private TimesheetSectionAdapter listAdapter;
    /**
     * Stays null until onCreateView inflates a RecyclerView; scrollToDate checks for that before
     * touching it.
     */
    private RecyclerView recyclerView = null;
    /**
     * Created only on setupList's first run, and read by getSelectedItem to find the top visible
     * row.
     */
    private LayoutManager layoutManager;
    /**
     * Created in onCreate, so it already exists when the adapter's click handler logs through it.
     */
    private AnalyticsLogger analytics;

    /**
     * Builds the totals item of a pay period when the given day is the first day of that period; returns null otherwise.
     * */
    private DayTotals buildDayTotals(Job selectedJob, ArrayList<Job> allJobs, ArrayList<Timesheet> items, Calendar calendar) {
        // Bounds of the pay period that contains the given day, the end always exactly one period
        // after the start, e.g. a weekly job's period start plus 7 days.
        Calendar startCal = null,endCal = null;

        DayTotals timesheetSummary = null;
        // Without a selected job the period falls back to the calendar month of the day.
        if (selectedJob == null) {
            startCal = DateTimeUtils.firstDayOfMonth(calendar);
            endCal = DateTimeUtils.addMonths(startCal, 1);
        } else {
            // Each cycle snaps the day to its period start from the job's pay date: monthly uses
            // the pay date moved into the day's month, the others a recurrence of 14, 7 or payDays
            // days.
            switch (selectedJob.payCycle) {
                case Monthly:
                    startCal = DateTimeUtils.withYearAndMonthOf(selectedJob.payDate, calendar);
                    endCal = DateTimeUtils.addMonths(startCal, 1);
                    break;
                case Fortnightly:
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), 14);
                    endCal = DateTimeUtils.addDays(startCal, 14);
                    break;
                case Weekly:
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), 7);
                    endCal = DateTimeUtils.addDays(startCal, 7);
                    break;
                case Days:
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), selectedJob.payDays);
                    endCal = DateTimeUtils.addDays(startCal, selectedJob.payDays);
                    break;
            }
        }

        // only the first day of a pay period gets a totals item.
        if (startCal != null && endCal != null && DateTimeUtils.isSameDay(startCal, calendar)) {
            timesheetSummary = new DayTotals();
            // Only timesheets in the passed list are summed, so the total covers just what the
            // caller loaded for its range.
            for (Timesheet timesheet : items) {
                if (DateTimeUtils.isInRange(timesheet.getStartTime(), startCal.getTime(), endCal.getTime())) {
                    // The timesheet's own job is attached before getTotals is read, so each sum is
                    // taken with that timesheet's job set rather than the selected one.
                    Job job = findJobById(allJobs, timesheet.jobId);
                    timesheet.setJob(job);
                    PaymentTotals totals = timesheet.getTotals();
                    // The row shows the period's pay and worked hours.
                    timesheetSummary.pay += totals.getTotalPay();
                    timesheetSummary.hours += totals.getHoursInTerms();
                }
            }
        }
        // Null for every day that is not a period start; both callers then add no totals item for
        // that day.
        return timesheetSummary;
    }

    /**
     * The argument keys written here must match those read back in onCreate.
     */
    public static TimesheetItemsFragment newInstance(int selectedJobId, long selectedDate) {
        TimesheetItemsFragment fragment = new TimesheetItemsFragment();
        Bundle args = new Bundle();
        args.putInt("selected-job", selectedJobId);
        args.putLong("selected-date", selectedDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructs our initial list of items, covering a few pay periods around the given date. */
    private ArrayList<HistoryItem> buildItems(Context context, ArrayList<Job> allJobs, Calendar calendar) {
        ArrayList<HistoryItem> items = new ArrayList<>();

        // findJobById falls back to a default job, so an unknown id still yields a job whose pay
        // cycle decides the range.
        Job selectedJob = findJobById(allJobs, selectedJobId);

        Calendar startCal = null, endCal = null;
        if (selectedJob != null) {
            switch (selectedJob.payCycle) {
                case Monthly:  // from one month before the monthly pay date to two months after it.
                    // The end is taken from the unshifted start before the start moves back, so
                    // for a pay day in month M the range runs from month M-1's pay day to month
                    // M+2's.
                    startCal = DateTimeUtils.withYearAndMonthOf(selectedJob.payDate, calendar);
                    endCal = DateTimeUtils.addMonths(startCal, 2);
                    startCal = DateTimeUtils.addMonths(startCal, -1);
                    break;
                case Fortnightly:
                    // endCal first holds the current period start; 28 days back and 84 days on
                    // from there gives 4 weekly periods before and 8 from the current one, or 2
                    // fortnightly periods before and 4 from it.
                    endCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), 14);
                    startCal = DateTimeUtils.addDays(endCal, -28);
                    endCal = DateTimeUtils.addDays(startCal, 84);
                    break;
                case Weekly:
                    endCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), 7);
                    startCal = DateTimeUtils.addDays(endCal, -28);
                    endCal = DateTimeUtils.addDays(startCal, 84);
                    break;

                case Days: // at least 28 days before, and three such spans onwards from there.
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), selectedJob.payDays);
                    // Example with payDays 10: the span is max(28, 10) = 28, so the start snaps to
                    // the period containing 28 days before the current period start and the end to
                    // the period containing 84 days after that point; with payDays 40 the steps
                    // are 40 and 120.
                    Calendar preCal = DateTimeUtils.addDays(startCal, -Math.max(28, selectedJob.payDays));
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, preCal.getTime(), selectedJob.payDays);
                    preCal = DateTimeUtils.addDays(preCal, 3 * Math.max(28, selectedJob.payDays));
                    endCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, preCal.getTime(), selectedJob.payDays);
                    break;
            }
        }

        // Get the selected job's timesheets within the range
        TimesheetDao dao = new TimesheetDao(context);
        // One query loads all the range's timesheets; the per-day filtering below only scans this
        // list.
        ArrayList<Timesheet> timesheets = dao.getTimesheets(selectedJobId, startCal.getTime(), endCal.getTime());

        // create the items of each day in the range.
        calendar.setTime(startCal.getTime());
        while (calendar.getTimeInMillis() < endCal.getTimeInMillis()) {
            Date date = calendar.getTime();

            // Items for a day go in a fixed order: period totals, month header, day header, then
            // the day's further timesheets.
            DayTotals timesheetSummary = buildDayTotals(selectedJob, allJobs, timesheets, calendar);
            if (timesheetSummary != null) {
                timesheetSummary.date = date;
                items.add(timesheetSummary);
            }

            if (DateTimeUtils.isFirstDayOfMonth(calendar)) {
                TimesheetItem monthHeader = new TimesheetItem(selectedJobId);
                monthHeader.viewType = ViewType.VIEW_TYPE_MONTH_HEADER;
                monthHeader.date = date;
                items.add(monthHeader);
            }

            TimesheetItem dayItem = new TimesheetItem(selectedJobId);
            dayItem.viewType = ViewType.VIEW_TYPE_DAY_HEADER;
            dayItem.date = date;
            items.add(dayItem);

            // the first timesheet of the day goes on the day header, the others get their own items.
            int dayItemCounter = 0;
            for (Timesheet item : timesheets) {
                if (DateTimeUtils.isSameDayAsDate(calendar, item.getStartTime())) {
                    Job job = findJobById(allJobs, item.jobId);
                    if (job != null) {
                        item.setJob(job);
                        if (dayItemCounter == 0) {
                            dayItem.timesheet = item;
                        } else {
                            TimesheetItem timesheetItem = new TimesheetItem(selectedJobId);
                            timesheetItem.viewType = ViewType.VIEW_TYPE_ITEM;
                            timesheetItem.date = date;
                            timesheetItem.timesheet = item;
                            items.add(timesheetItem);
                        }
                    }
                    dayItemCounter++;
                }
            }
            // Advancing by calendar day instead of a fixed 24 hours keeps the time of day stable
            // across daylight-saving changes.
            calendar.add(Calendar.DATE, 1);
        }
        return items;
    }

    /**
     * Constructs the items after (positive size) or before (negative size) the given date, which is the date of
     * the last or first item currently in the list.
     */
    private ArrayList<HistoryItem> buildItemsAround(Date startDate, int size) {
        ArrayList<HistoryItem> items = new ArrayList<>();

        // Jobs are read from the repository on each call, since this runs from the scroll listener
        // without the list setupList received.
        JobRepository jobRepo = new JobRepository(getActivity());
        ArrayList<Job> allJobs = jobRepo.getAllJobs();
        Job selectedJob = findJobById(allJobs, selectedJobId);

        Calendar startCal = DateTimeUtils.truncatedCalendar(startDate);
        startCal = DateTimeUtils.truncateToDay(startCal);
        // Forward pages start the day after the last loaded day so it is not repeated; backward
        // pages keep the first loaded day as their bound, which the loop's strict end test then
        // leaves out.
        if (size > 0) {
            startCal = DateTimeUtils.addDays(startCal, 1);
        }

        Calendar endCal = null;

        if (selectedJob != null) {
            switch (selectedJob.payCycle) {
                case Monthly: {
                    // Monthly: one month is added or, for size -1, taken away, and the end snaps
                    // to the pay date in that month.
                    Calendar shiftedCal = DateTimeUtils.addMonths(startCal, size);
                    endCal = DateTimeUtils.withYearAndMonthOf(selectedJob.payDate, shiftedCal);
                    break;
                }
                case Weekly:
                    // Weekly and fortnightly both move 28 days per page, e.g. size -1 from day D
                    // gives an end of D-28.
                    endCal = DateTimeUtils.addDays(startCal, size * 28);
                    break;
                case Fortnightly:
                    endCal = DateTimeUtils.addDays(startCal, size * 28);
                    break;
                case Days: {
                    // Days moves max(28, payDays) per page and then snaps to a period start, as
                    // buildItems does.
                    Calendar shiftedCal = DateTimeUtils.addDays(startCal, size * Math.max(28, selectedJob.payDays));
                    endCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, shiftedCal.getTime(), selectedJob.payDays);
                    break;
                }
            }
        }

        long s = startCal.getTimeInMillis();
        long e = endCal.getTimeInMillis();

        // swap start and end date for negative periods
        if (s > e) {
            startCal.setTimeInMillis(e);
            endCal.setTimeInMillis(s);
        }

        TimesheetDao dao = new TimesheetDao(getActivity());
        ArrayList<Timesheet> timesheets = dao.getTimesheets(selectedJobId, startCal.getTime(), endCal.getTime());

        // A separate calendar walks the days so that startCal and endCal keep the range bounds
        // unchanged.
        Calendar calendar = DateTimeUtils.calendarFromMillis(startCal.getTimeInMillis());
        while (calendar.getTimeInMillis() < endCal.getTimeInMillis()) {
            Date date = calendar.getTime();

            DayTotals timesheetSummary = buildDayTotals(selectedJob, allJobs, timesheets, calendar);
            if (timesheetSummary != null) {
                timesheetSummary.date = date;
                items.add(timesheetSummary);
            }

            if (DateTimeUtils.isFirstDayOfMonth(calendar)) {
                TimesheetItem monthHeader = new TimesheetItem(selectedJobId);
                monthHeader.viewType = ViewType.VIEW_TYPE_MONTH_HEADER;
                monthHeader.date = date;
                items.add(monthHeader);
            }

            TimesheetItem dayItem = new TimesheetItem(selectedJobId);
            dayItem.viewType = ViewType.VIEW_TYPE_DAY_HEADER;
            dayItem.date = date;
            items.add(dayItem);

            int dayItemNumber = 0;
            for (Timesheet item : timesheets) {
                if (DateTimeUtils.isSameDayAsDate(calendar, item.getStartTime())) {
                    Job job = findJobById(allJobs, item.jobId);
                    if (job != null) {
                        item.setJob(job);
                        if (dayItemNumber == 0) {
                            dayItem.timesheet = item;
                        } else {
                            TimesheetItem timesheetItem = new TimesheetItem(selectedJobId);
                            timesheetItem.viewType = ViewType.VIEW_TYPE_ITEM;
                            timesheetItem.date = date;
                            timesheetItem.timesheet = item;
                            items.add(timesheetItem);
                        }
                    }
                    dayItemNumber++;
                }
            }

            calendar.add(Calendar.DATE, 1);
        }

        return items;
    }

    private void setupList(Context context, ArrayList<Job> allJobs, Calendar calendar, boolean isInitialSetup) {

        // A clone is passed because buildItems moves its calendar; the original still holds the
        // selected date for scrollToDate below.
        final ArrayList<HistoryItem> items = buildItems(context, allJobs, (Calendar) calendar.clone());
        // The layout manager and scroll listener are attached only on the first setup, while the
        // adapter is replaced on every call.
        if (isInitialSetup) {
            layoutManager = new LayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnScrollListener(new PageScrollListener(layoutManager) {

                @Override
                public void onPageChanged(int firstItemIndex) {
                    // update the title to display the date when scrolling between pages
                    if (firstItemIndex != -1) {
                        // The title follows the date of the first visible item as pages change.
                        HistoryItem item = listAdapter.getItem(firstItemIndex);
                        getActivity().setTitle(DateTimeUtils.formatAbbreviatedDate(getActivity(), item.date));
                    }
                }

                @Override
                public void onLoadNextPage() {
                    // The last item's date is the last day loaded, so buildItemsAround starts the
                    // new page on the day after it.
                    Date date = listAdapter.getLastItem().date;
                    ArrayList<HistoryItem> newItems = buildItemsAround(date, 1);
                    listAdapter.append(newItems.toArray(new HistoryItem[newItems.size()]));
                }

                @Override
                public void onLoadPreviousPage(int currentFirstItemIndex) {
                    // add items above the current date. this pushes the date item to that position, to appear as
                    //the natural result of scrolling up. we then scroll to that position so we get smooth scrolling.
                    Date date = listAdapter.getFirstItem().date;
                    ArrayList<HistoryItem> newItems = buildItemsAround(date, -1);
                    // Example: first visible index 3 and 40 prepended items gives 44, one past the
                    // old first row's new index 43.
                    final int newPosition = currentFirstItemIndex + newItems.size() + 1;
                    listAdapter.prepend(newItems.toArray(new HistoryItem[newItems.size()]));
                    recyclerView.scrollToPosition(newPosition);
                }
            });
        }

        // Its click handler opens the tapped timesheet when the row carries one, and otherwise
        // starts a new timesheet for a job and the row's start time.
        listAdapter = new TimesheetSectionAdapter(context, items.toArray(new HistoryItem[items.size()])) {

            @Override
            public void onItemClicked(int jobId, Long timesheetId, Long startTime) {
                if (timesheetId != null) {
                    // if we have a timesheet id, show the timesheet
                    Intent intent = new Intent(getActivity(), TimesheetInfoActivity.class);
                    intent.putExtra("id", timesheetId);
                    // Started on the host activity with request code 2, so the result reaches the
                    // activity's onActivityResult; openJobDetail uses code 1.
                    getActivity().startActivityForResult(intent, 2);
                } else {
                    if (jobId > 0) {
                        analytics.logAddNewItem("list click - one job selected");
                        // if we have a jobId try to show that job, preset to the day clicked.
                        openJobDetail(jobId, startTime);
                    } else {
                        // all jobs are shown, so we have to see which job to add the timesheet to
                        JobRepository jobRepo = new JobRepository(getActivity());
                        ArrayList<Job> allJobs = jobRepo.getAllJobs();

                        // if we have only one job, call it directly
                        if (allJobs.size() == 1) {
                            analytics.logAddNewItem("list click - all jobs selected - only one job");
                            openJobDetail(allJobs.get(0).id, startTime);
                        } else {
                            // otherwise show all the jobs as options
                            ArrayList<CharSequence> options = new ArrayList<>();
                            for (Job job : allJobs) {
                                options.add(job.name);
                            }
                            // Options follow allJobs order, so the dialog's which index picks the
                            // matching job in the handler below.
                            CharSequence[] optionArray = options.toArray(new CharSequence[options.size()]);
                            DialogHelper.showListDialog(getActivity(), getString(R.string.action_add_new_timesheet), optionArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    analytics.logAddNewItem("list click - all jobs selected - display options");
                                    int jobId = allJobs.get(which).id;
                                    openJobDetail(jobId, startTime);
                                }
                            });
                        }
                    }
                }
            }
        };
        recyclerView.setAdapter(listAdapter);

        // The position returned by scrollToDate also supplies the row whose date becomes the
        // activity title.
        int pos = scrollToDate(calendar.getTime());
        HistoryItem item = listAdapter.getItem(pos);
        getActivity().setTitle(DateTimeUtils.formatAbbreviatedDate(context, item.date));
    }

    /**
     * Returns the adapter index of the given day and scrolls there; an index equal to the item
     * count is returned without scrolling, and 0 comes back when the list or adapter is not yet
     * set.
     */
    private int scrollToDate(Date date) {
        if (recyclerView != null && listAdapter != null) {
            // Find position in adapter and scroll list to the position.
            int position = listAdapter.findDayIndex(date);
            if (listAdapter.getItemCount() != position) {
                recyclerView.getLayoutManager().scrollToPosition(position);
            }
            return position;
        }
        return 0;
    }

    private void openJobDetail(int jobId, Long startTime) {
        Intent intent = new Intent(getActivity(), TimesheetDetailActivity.class);
        intent.putExtra("jobId", jobId);
        if (startTime != null) {
            intent.putExtra("startTime", startTime);
        }
        getActivity().startActivityForResult(intent, 1);
    }

    @Override
    public HistoryItem getSelectedItem() {
        // Both layoutManager and listAdapter are created in setupList, which has to have run
        // first.
        int position = layoutManager.findFirstVisibleItemPosition();
        return listAdapter.getItem(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host has to implement the listener interface, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialise fragment arguments.
        if (getArguments() != null) {
            selectedJobId = getArguments().getInt("selected-job");
            selectedDate = getArguments().getLong("selected-date");
        }
        analytics = new AnalyticsLogger(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_sections, container, false);

        // The list is built only when the layout's root is a RecyclerView; otherwise the view is
        // returned as is and recyclerView stays null.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            JobRepository jobRepo = new JobRepository(view.getContext());
            ArrayList<Job> allJobs = jobRepo.getAllJobs();
            Calendar calendar = DateTimeUtils.calendarFromMillis(selectedDate);
            setupList(context, allJobs, calendar, true);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Declares no methods; a host only has to implement it to pass the check in onAttach.
     */
    public interface OnListFragmentInteractionListener {
    }
}
