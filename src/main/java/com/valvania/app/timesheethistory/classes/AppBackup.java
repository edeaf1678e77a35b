/*
 * Holds one snapshot of all jobs and timesheets together with a name, an app version and a date.
 * Gson's SerializedName fixes the JSON key of each field, and @Keep stops code shrinking from
 * removing or renaming the class. getJobTimesheets selects the timesheets of one job, and equals
 * compares two snapshots field by field, then the job and timesheet lists item by item in order.
 */
package com.valvania.app.timesheethistory.classes;

import app.util.DateTimeUtils;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Date;

import com.google.gson.annotations.SerializedName;

@Keep
public class AppBackup
{
    @SerializedName("name")
    private String _name;
    @SerializedName("app_version")
    private String _appVersion;
    @SerializedName("date")
    private Date _date;
    @SerializedName("jobs")
    private ArrayList<Job> _jobs;
    @SerializedName("timesheets")
    private ArrayList<Timesheet> _timesheets;

    public AppBackup(String _name, String _appVersion, Date _date, ArrayList<Job> _jobs, ArrayList<Timesheet> _timesheets)
    {
        this._name = _name;
        this._appVersion = _appVersion;
        this._date = _date;
        this._jobs = _jobs;
        this._timesheets = _timesheets;
    }

    public String getName()
    {
        return _name;
    }

    public String getAppVersion()
    {
        return _appVersion;
    }

    public Date getDate()
    {
        return _date;
    }

    public ArrayList<Job> getJobs()
    {
        return _jobs;
    }

    /**
     * Scans every timesheet and returns a new list holding those whose jobId matches, in their
     * original order; the list is empty when none match.
     */
    public ArrayList<Timesheet> getJobTimesheets(int jobId)
    {
        ArrayList<Timesheet> resultList = new ArrayList<>();

        // Filter out other jobs
        for(Timesheet timesheet : _timesheets)
        {
            if(jobId == timesheet.jobId)
            {
                resultList.add(timesheet);
            }
        }

        return resultList;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A null argument or another type falls back to Object.equals, which is identity.
        if(obj==null || obj.getClass() != AppBackup.class) return super.equals(obj);

        AppBackup compare = (AppBackup)obj;
        // The name and version of this instance are dereferenced, so they must be non-null. Dates
        // only need to agree after DateTimeUtils truncation, not to the millisecond.
        if(_name.equals(compare._name) && _appVersion.equals(compare._appVersion) && DateTimeUtils.isSameTruncatedDate(_date, compare._date))
        {
            // Check jobs
            if((_jobs == null && compare._jobs != null) || (_jobs != null && (compare._jobs == null || _jobs.size()!=compare._jobs.size())))
            {
                return super.equals(obj);
            }
            // The null check in the loop condition skips the loop when both lists are null.
            for(int i=0;_jobs != null && i<_jobs.size();i++)
            {
                if(!_jobs.get(i).equals(compare._jobs.get(i)))
                {
                    return super.equals(obj);
                }
            }

            // Check timesheets
            if((_timesheets == null && compare._timesheets != null) || (_timesheets != null && (compare._timesheets == null || _timesheets.size()!=compare._timesheets.size())))
            {
                return super.equals(obj);
            }
            for(int i=0;_timesheets != null && i<_timesheets.size();i++)
            {
                if(!_timesheets.get(i).equals(compare._timesheets.get(i)))
                {
                    return super.equals(obj);
                }
            }
            // Reached only when every header field and every list element matched.
            return true;
        }
        return super.equals(obj);
    }
}
