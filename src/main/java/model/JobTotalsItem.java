package model;

import com.valvania.app.timesheethistory.classes.Job;

import java.util.Date;

/**
 * One job's totals for a pay period: gross is the summed wages, net the summed pay, and the
 * deduction their difference. The total pay and hours it is given are not shown.
 */
public class JobTotalsItem extends HistoryItem {
    private final Job job;
    private final boolean displayMoney;
    private final double payInTerms;
    private final double wagesInTerms;
    private final double hoursInTerms;

    public JobTotalsItem(Job job, Date date, boolean displayMoney, double totalPay, double totalHours,
                         double payInTerms, double wagesInTerms, double hoursInTerms) {
        this.viewType = ViewType.VIEW_TYPE_ITEM;
        this.date = date;
        this.job = job;
        this.displayMoney = displayMoney;
        this.payInTerms = payInTerms;
        this.wagesInTerms = wagesInTerms;
        this.hoursInTerms = hoursInTerms;
    }

    public String getTitle() {
        return job.name;
    }

    public int getTextColor() {
        return job.textColor;
    }

    public int getBackgroundColor() {
        return job.bgColor;
    }

    public double getDuration() {
        return hoursInTerms;
    }

    public boolean isCostVisible() {
        return displayMoney;
    }

    public double getGrossAmount() {
        return wagesInTerms;
    }

    public double getNetAmount() {
        return payInTerms;
    }

    public double getDeduction() {
        return wagesInTerms - payInTerms;
    }

    public boolean hasDeduction() {
        return getDeduction() > 0;
    }
}
