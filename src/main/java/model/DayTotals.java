package model;

/**
 * Totals row at the start of a pay period in the day list.
 */
public class DayTotals extends HistoryItem {
    public double pay;
    public double hours;

    public DayTotals() {
        viewType = ViewType.VIEW_TYPE_HEADER;
    }
}
