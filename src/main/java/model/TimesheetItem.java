package model;

import com.valvania.app.timesheethistory.classes.Timesheet;

/**
 * A day or timesheet row of the day list. It carries the id of the job the list shows, which a
 * click on the row passes on.
 */
public class TimesheetItem extends HistoryItem {
    private final int jobId;
    public Timesheet timesheet;

    public TimesheetItem(int jobId) {
        this.jobId = jobId;
    }

    public int getJobId() {
        return jobId;
    }

    public int getColor() {
        return timesheet.getJob().bgColor;
    }

    public int getTextColor() {
        return timesheet.getJob().textColor;
    }
}
