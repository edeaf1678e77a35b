package model;

import java.util.ArrayList;

/**
 * Pay and hours of one timesheet. The deduction is a percentage of base plus extra pay, and the
 * total is what is left after it: base + extra - deduction = total.
 */
public class PaymentTotals {
    private double totalHours;
    private double workedHours;
    private double breakHours;
    private double pay;
    private double extraPay;
    private double payDeduction;
    private ArrayList<TimeSegment> segments = new ArrayList<>();

    public void setTotalHours(double totalHours) {
        this.totalHours = totalHours;
    }

    public void setWorkedHours(double workedHours) {
        this.workedHours = workedHours;
    }

    public void setBreakHours(double breakHours) {
        this.breakHours = breakHours;
    }

    public void setPay(double pay) {
        this.pay = pay;
    }

    public void setExtraPay(double extraPay) {
        this.extraPay = extraPay;
    }

    public void setPayDeduction(double payDeduction) {
        this.payDeduction = payDeduction;
    }

    public void setSegments(ArrayList<TimeSegment> segments) {
        this.segments = segments;
    }

    public ArrayList<TimeSegment> getSegments() {
        return segments;
    }

    public ArrayList<PayRateLine> getPayRateLines() {
        ArrayList<PayRateLine> lines = new ArrayList<>();
        for (TimeSegment segment : segments) {
            lines.add(new PayRateLine(segment));
        }
        return lines;
    }

    /** The whole span, breaks included. */
    public double getTotalHours() {
        return totalHours;
    }

    public double getRegularHours() {
        return workedHours;
    }

    public double getWorkedTime() {
        return workedHours;
    }

    public double getHoursInTerms() {
        return workedHours;
    }

    public double getBreakHours() {
        return breakHours;
    }

    /** Sum of the priced segments. */
    public double getBasePay() {
        return pay;
    }

    public double getExtraPay() {
        return extraPay;
    }

    /** The job's deduction in percent. */
    public double getDeductionBase() {
        return payDeduction;
    }

    public double getDeductionAmount() {
        return getWagesInTerms() * payDeduction / 100;
    }

    /** Gross: base plus extra pay. */
    public double getWagesInTerms() {
        return pay + extraPay;
    }

    /** Net: gross less the deduction. */
    public double getTotalPay() {
        return getWagesInTerms() - getDeductionAmount();
    }

    public double getPayInTerms() {
        return getTotalPay();
    }
}
