/*
 * Lists the four pay periods, each with a display label returned by toString and a fixed int id
 * for storage.
 */
package com.valvania.app.timesheethistory.classes;

import androidx.annotation.Keep;

@Keep
public enum PayCycle {
    @Keep Monthly("Monthly", 1),
    @Keep Fortnightly("Fortnightly", 2),
    @Keep Weekly("Weekly", 3),
    @Keep Days("Days", 4);

    private final String stringValue;
    private final int intValue;

    PayCycle(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public int toId() {
        return intValue;
    }

    /**
     * Linear search by id; any id outside 1 to 4 returns null, so callers must handle that case.
     */
    public static PayCycle fromInt(int id) {
        for (PayCycle payCycle : PayCycle.values()) {
            if (payCycle.toId() == id) {
                return payCycle;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return stringValue;
    }
}
