package model;

import java.util.Calendar;

/**
 * One priced (or unpriced, rate null) segment of a timesheet, as the info screen lists it.
 */
public class PayRateLine {
    public final Calendar start;
    public final Calendar end;
    public final double hours;
    public final Double rate;
    public final double amount;

    public PayRateLine(TimeSegment segment) {
        this.start = segment.start;
        this.end = segment.end;
        this.hours = segment.hours;
        this.rate = segment.payRate;
        this.amount = segment.cost;
    }
}
