package model;

import java.util.Calendar;

/**
 * A stretch of worked time, priced at payRate per hour, or unpriced while payRate is null.
 */
public class TimeSegment {
    public Calendar start;
    public Calendar end;
    public Double payRate;
    public double hours;
    public double cost;

    public TimeSegment(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
    }

    public TimeSegment(Calendar start, Calendar end, double payRate) {
        this(start, end);
        this.payRate = payRate;
    }
}
