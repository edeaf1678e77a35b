package model;

/**
 * Weekdays of a pay rate, each stored as one bit of the rate's weekDays mask.
 */
public enum DayOfWeek {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    public int getBit() {
        return 1 << ordinal();
    }
}
