package model;

import java.util.Date;

/**
 * One row of the timesheet lists: its date and its row kind.
 */
public abstract class HistoryItem {
    public Date date;
    public ViewType viewType;
}
