package model;

/**
 * Header row of a pay period in the period list.
 */
public class PeriodItem extends HistoryItem {
    public String title;

    public PeriodItem() {
        viewType = ViewType.VIEW_TYPE_HEADER;
    }
}
