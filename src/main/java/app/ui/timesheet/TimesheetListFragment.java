package app.ui.timesheet;

import model.HistoryItem;

import androidx.fragment.app.Fragment;

import com.valvania.app.timesheethistory.classes.Job;

import java.util.ArrayList;

/**
 * Adds common functionality to our timesheet list fragments - TimesheetItemsFragment and TimesheetPeriodFragment.
 */
public abstract class TimesheetListFragment extends Fragment {

    /**
     * Defaults stand when no arguments are given; a job id of 0 means no single job is chosen.
     */
    protected int selectedJobId = 0;
    protected long selectedDate = 0;
    protected boolean displayMoney = true;


    /**
     * Returns the job with the given id, or a default job when none matches.
     */
    protected Job findJobById(ArrayList<Job> jobs, int jobId) {
        Job selectedJob = null;
        for (Job job : jobs) {
            // If ids repeat, the first matching job wins.
            if (job.id == jobId) {
                selectedJob = job;
                break;
            }
        }
        // No match, including an empty list, gives Job.getDefaultJob("") instead of null.
        if (selectedJob == null) {
            selectedJob = Job.getDefaultJob("");
        }
        return selectedJob;
    }

    abstract public HistoryItem getSelectedItem();
}
