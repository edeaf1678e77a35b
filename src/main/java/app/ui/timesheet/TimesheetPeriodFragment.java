/*
 * Shows totals per pay period in a linear RecyclerView: a header item for each period followed by
 * one totals item for each loaded job. onCreateView fills the shared jobs list with the selected
 * job or with all jobs, and buildPeriods then lays out 15 periods starting some periods before the
 * selected date, following the selected job's pay cycle. When scrolling reaches either end, the
 * listener calls buildPeriodsFrom with the last or first item's date to add one period after or
 * pageCount periods before. Each totals item sums one job's timesheets for its period through
 * buildSummary.
 */
package app.ui.timesheet;

import model.HistoryItem;
import model.JobTotalsItem;
import model.PaymentTotals;
import model.PeriodItem;

import app.util.DateTimeUtils;

import timesheet.backup.JobRepository;
import timesheet.backup.TimesheetDao;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvania.app.timesheethistory.R;
import com.valvania.app.timesheethistory.classes.Job;
import com.valvania.app.timesheethistory.classes.Timesheet;
import com.valvania.app.timesheethistory.logic.EndlessScrollListener;
import com.valvania.app.timesheethistory.logic.EntryAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Adds displayMoney to the base arguments and passes it into every totals item it builds.
 */
public class TimesheetPeriodFragment extends TimesheetListFragment {

    private OnListFragmentInteractionListener listener;
    /**
     * Set in onCreateView and read by both builders; each period gets one totals item per entry.
     */
    private ArrayList<Job> jobs;
    private RecyclerView recyclerView;
    private EntryAdapter timesheetAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Returns a JobTotalsItem containing the totals of the given job's timesheets.
     */
    private JobTotalsItem buildSummary(Date itemDate, ArrayList<Timesheet> periodItems, Job selectedJob) {

        double totalPay = 0;
        double totalHours = 0;
        double wagesInTerms = 0;
        double payInTerms = 0;
        double hoursInTerms = 0;

        // Each timesheet gets this job attached before getTotals is read, then five totals are
        // summed; an empty list yields an item with all sums at zero.
        for (Timesheet timesheet : periodItems) {
            timesheet.setJob(selectedJob);
            PaymentTotals totals = timesheet.getTotals();
            totalHours += totals.getTotalHours();
            totalPay += totals.getTotalPay();
            payInTerms += totals.getPayInTerms();
            wagesInTerms += totals.getWagesInTerms();
            hoursInTerms += totals.getHoursInTerms();
        }

        // displayMoney is handed on unchanged from the fragment's arguments.
        return new JobTotalsItem(selectedJob, itemDate, displayMoney, totalPay, totalHours, payInTerms, wagesInTerms, hoursInTerms);
    }

    /**
     * Keys must match those read in onCreate; display-money is the argument TimesheetItemsFragment
     * does not have.
     */
    public static TimesheetPeriodFragment newInstance(int selectedJobId, long selectedDate, boolean displayMoney) {
        TimesheetPeriodFragment fragment = new TimesheetPeriodFragment();
        Bundle args = new Bundle();
        args.putInt("selected-job", selectedJobId);
        args.putLong("selected-date", selectedDate);
        args.putBoolean("display-money", displayMoney);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the initial list: 15 consecutive pay periods, each a header followed by one totals item per job.
     */
    private ArrayList<HistoryItem> buildPeriods(Context context, Calendar calendar) {
        ArrayList<HistoryItem> periods = new ArrayList<>();

        // findJobById falls back to a default job, so a pay cycle is available even for an unknown
        // id.
        Job selectedJob = findJobById(jobs, selectedJobId);

        Calendar startCal = null;
        if (selectedJob != null) {
            switch (selectedJob.payCycle) {
                case Monthly:  // start two months back
                    startCal = DateTimeUtils.withYearAndMonthOf(selectedJob.payDate, calendar);
                    // Monthly starts at the pay date two months before the one in the given month.
                    startCal = DateTimeUtils.addMonths(startCal, -2);
                    break;
                case Fortnightly:  // start 56 days before the current period
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), 14);
                    // 56 days back is 8 weekly or 4 fortnightly periods; with 15 periods built,
                    // that is the current period plus 6 weekly or 10 fortnightly ones after it.
                    startCal = DateTimeUtils.addDays(startCal, -56);
                    break;
                case Weekly:  // start 56 days before the current period
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), 7);
                    startCal = DateTimeUtils.addDays(startCal, -56);
                    break;
                case Days:  // start twice the larger of 28 days and the pay cycle back
                    // Example with payDays 10: max(28, 10) * 2 = 56 days back from the current
                    // period start, then snapped to a period start.
                    startCal = DateTimeUtils.addDays(DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, calendar.getTime(), selectedJob.payDays), -(Math.max(28, selectedJob.payDays) * 2));
                    startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, startCal.getTime(), selectedJob.payDays);
                    break;
            }
        }

        // build 15 consecutive periods
        Calendar endCal = null;
        // Each pass snaps startCal to a period start, then sets the next start to this period's
        // end, so periods follow without gaps.
        for (int i = 0; i < 15; i++) {
            if (selectedJob == null) {
                // one period per month
                startCal = DateTimeUtils.firstDayOfMonth(startCal);
                endCal = DateTimeUtils.addMonths(startCal, 1);
            } else {
                switch (selectedJob.payCycle) {
                    case Monthly:  // each period is one month from the pay date.
                        startCal = DateTimeUtils.withYearAndMonthOf(selectedJob.payDate, startCal);
                        endCal = DateTimeUtils.addMonths(startCal, 1);
                        break;
                    case Fortnightly:  // each period is 14 days.
                        startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, startCal.getTime(), 14);
                        endCal = DateTimeUtils.addDays(startCal, 14);
                        break;
                    case Weekly:  // each period is 7 days.
                        startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, startCal.getTime(), 7);
                        endCal = DateTimeUtils.addDays(startCal, 7);
                        break;
                    case Days:  // each period is the job's number of pay days.
                        startCal = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, startCal.getTime(), selectedJob.payDays);
                        endCal = DateTimeUtils.addDays(startCal, selectedJob.payDays);
                        break;
                }
            }

            // add header for the period
            PeriodItem separator = new PeriodItem();
            separator.date = startCal.getTime();
            periods.add(separator);

            // add items for this period
            for (Job job : jobs) {
                TimesheetDao dao = new TimesheetDao(context);
                // Timesheets are queried per job between the period's start and end, and the
                // totals item carries the period end as its date, where the next page starts.
                ArrayList<Timesheet> periodItems = dao.getTimesheets(job.id, startCal.getTime(), endCal.getTime());
                periods.add(buildSummary(endCal.getTime(), periodItems, job));
            }

            // next period starts after last one ends
            startCal = endCal;
        }
        return periods;
    }

    /**
     * Builds further periods after (positive size) or before (negative size) the given date.
     */
    private ArrayList<HistoryItem> buildPeriodsFrom(Date date, int size, int numberOfPeriods) {
        ArrayList<HistoryItem> periods = new ArrayList<>();

        // Jobs and the selected job come from the list set in onCreateView; nothing is reloaded
        // here.
        Job selectedJob = findJobById(jobs, selectedJobId);
        // When moving forward the date is the last totals item's period end; when moving back it
        // is the earliest period bound on the list.
        Calendar startDate = DateTimeUtils.truncatedCalendar(date);

        for (int i = 0; i < numberOfPeriods; i++) {

            Calendar endDate = null;
            if (selectedJob != null) {
                switch (selectedJob.payCycle) {
                    case Monthly: {
                        // Monthly moves one month forward or back and snaps to the pay date in
                        // that month.
                        Calendar shiftedDate = DateTimeUtils.addMonths(startDate, size);
                        endDate = DateTimeUtils.withYearAndMonthOf(selectedJob.payDate, shiftedDate);
                        break;
                    }
                    case Weekly:
                        // Each step is one pay period of the job's cycle.
                        endDate = DateTimeUtils.addDays(startDate, size * 7);
                        break;
                    case Fortnightly:
                        endDate = DateTimeUtils.addDays(startDate, size * 14);
                        break;
                    case Days: {
                        // Steps the job's number of pay days, then snaps to a period start.
                        Calendar shiftedDate = DateTimeUtils.addDays(startDate, selectedJob.payDays * size);
                        endDate = DateTimeUtils.calculateRecurrenceStart(selectedJob.payDate, shiftedDate.getTime(), selectedJob.payDays);
                        break;
                    }
                }
            }
            // Captured before the swap: the period end going forward, but the new period's start
            // going back, e.g. weekly from day D with size -1 gives D-7.
            Date endDateValue = endDate.getTime();

            long s = startDate.getTimeInMillis();
            long e = endDate.getTimeInMillis();

            // swap start and end date for negative periods
            if (s > e) {
                startDate.setTimeInMillis(e);
                endDate.setTimeInMillis(s);
            }

            // add header for the period
            PeriodItem separator = new PeriodItem();
            separator.date = startDate.getTime();

            // the header goes before the totals when moving forward and after them when moving back
            if (size > 0) {
                periods.add(separator);
            }

            // With size below 0 every summary is inserted at index 0, so the jobs appear in
            // reverse order ahead of the header added after this loop.
            for (Job job : jobs) {
                TimesheetDao dao = new TimesheetDao(getActivity());
                ArrayList<Timesheet> periodItems = dao.getTimesheets(job.id, startDate.getTime(), endDate.getTime());
                JobTotalsItem summary = buildSummary(endDateValue, periodItems, job);
                if (size < 0) {
                    periods.add(0, summary);
                } else {
                    periods.add(summary);
                }
            }

            if (size < 0) {
                periods.add(separator);
            }
        }
        return periods;
    }

    private void setupList(Context context, Calendar calendar, boolean isInitialSetup) {
        // Set the recyclerView layout manager and adapter
        ArrayList<HistoryItem> initialItems = buildPeriods(context, (Calendar) calendar.clone());
        // The layout manager and scroll listener are attached only on the first setup; the adapter
        // is replaced on every call.
        if (isInitialSetup) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {

                @Override
                public void onLoadNext(int totalItemCount, RecyclerView recyclerView) {
                    Date date = timesheetAdapter.getLastItem().date;
                    // Going forward adds a single period; going back adds pageCount periods in one
                    // call.
                    ArrayList<HistoryItem> periods = buildPeriodsFrom(date, 1, 1);
                    timesheetAdapter.appendItems(periods.toArray(new HistoryItem[periods.size()]));
                }

                @Override
                public void onLoadPrevious(int totalItemCount, RecyclerView recyclerView, int pageCount) {
                    Date date = timesheetAdapter.getFirstItem().date;
                    ArrayList<HistoryItem> periods = buildPeriodsFrom(date, -1, pageCount);
                    timesheetAdapter.prependItems(periods.toArray(new HistoryItem[periods.size()]));
                }
            });
        }

        // The host listener from onAttach is handed to the adapter along with the items.
        timesheetAdapter = new EntryAdapter(context, initialItems, listener) {
        };
        recyclerView.setAdapter(timesheetAdapter);

        scrollToDate(calendar.getTime());
    }

    /**
     * Finds the position of the given date in the recyclerView adapter and scrolls the recyclerView to that
     * position.
     */
    private int scrollToDate(Date date) {
        // Returns the header position for the date and scrolls there; a position equal to the item
        // count is returned without scrolling, and 0 comes back before the list or adapter exists.
        if (recyclerView != null && timesheetAdapter != null) {
            // Find position in adapter and scroll list to the position.
            int position = timesheetAdapter.findHeaderPosition(date);
            if (timesheetAdapter.getItemCount() != position) {
                recyclerView.getLayoutManager().scrollToPosition(position);
            }
            return position;
        }
        return 0;
    }

    @Override
    public HistoryItem getSelectedItem() {
        // Both layoutManager and timesheetAdapter are created in setupList, which has to have run
        // first.
        int position = layoutManager.findFirstVisibleItemPosition();
        return timesheetAdapter.getItem(position);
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
            displayMoney = getArguments().getBoolean("display-money");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_view, container, false);

        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;

            // Load the selected job, or all jobs when none is selected.
            JobRepository jobRepo = new JobRepository(view.getContext());
            // A non-zero id loads only that job, so each period shows a single totals item; zero
            // loads every job.
            if (selectedJobId != 0) {
                jobs = new ArrayList<>();
                jobs.add(jobRepo.getJob(selectedJobId));
            } else {
                jobs = new JobRepository(view.getContext()).getAllJobs();
            }

            // Built from the selected date read in onCreate, so arguments have to be in place
            // before the view is created.
            Calendar calendar = DateTimeUtils.calendarFromMillis(selectedDate);
            setupList(context, calendar, true);
        }

        getActivity().setTitle(R.string.heading_all_jobs);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public interface OnListFragmentInteractionListener {
    }
}
