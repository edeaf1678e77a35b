package model;

import java.io.Serializable;

/**
 * A time of day as hour and minute. Stored in the database and settings as decimal hours, so
 * 13:30 is 13.5.
 */
public class HourMinute implements Serializable {
    public int hour;
    public int minute;

    public HourMinute(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Minutes are rounded, so a value read back with float precision gives the minute it was
     * stored from.
     */
    public HourMinute(float hours) {
        int totalMinutes = Math.round(hours * 60);
        this.hour = totalMinutes / 60;
        this.minute = totalMinutes % 60;
    }

    public HourMinute(HourMinute other) {
        this(other.hour, other.minute);
    }

    public HourMinute copy() {
        return new HourMinute(this);
    }

    public float toHours() {
        return hour + minute / 60f;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HourMinute)) return false;
        HourMinute other = (HourMinute) obj;
        return hour == other.hour && minute == other.minute;
    }

    @Override
    public int hashCode() {
        return hour * 60 + minute;
    }
}
