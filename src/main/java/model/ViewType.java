package model;

/**
 * Row kinds of the timesheet lists; the value is the RecyclerView view type.
 */
public enum ViewType {
    VIEW_TYPE_HEADER, VIEW_TYPE_MONTH_HEADER, VIEW_TYPE_DAY_HEADER, VIEW_TYPE_ITEM, VIEW_TYPE_ITEM_EX;

    public int getValue() {
        return ordinal();
    }
}
