/*
 * Checks the pay arithmetic of Timesheet.getTotals against hand-worked numbers, with jobs and
 * rates built in memory and never stored. Every shift falls on the same Wednesday, so weekday
 * rules are fixed. It also covers JobPayRate.hasOverlap and DateTimeUtils.daysBetweenCalendars
 * across a daylight-saving change.
 */
package com.valvania.app.timesheethistory.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.util.DateTimeUtils;
import model.DayOfWeek;
import model.HourMinute;
import model.PaymentTotals;
import model.TimeSegment;

@RunWith(RobolectricTestRunner.class)
public class TimesheetTotalsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JobPayRate rate(double pay, HourMinute start, HourMinute end) {
        JobPayRate rate = new JobPayRate(context);
        rate.payRate = pay;
        // A null start makes an all-day rate; the end is then ignored.
        rate.allDay = start == null;
        if (start != null) {
            rate.startHourMin = start;
            rate.endHourMin = end;
        }
        return rate;
    }

    /** A shift on Wednesday 2026-12-16 (a second day given as hours past 24). */
    private Timesheet shift(Job job, int startHour, int endHour) {
        Timesheet timesheet = new Timesheet();
        timesheet.jobId = job.id;
        timesheet.note = "";
        timesheet.setStartTime(new GregorianCalendar(2026, Calendar.DECEMBER, 16, startHour, 0).getTime());
        // GregorianCalendar is lenient by default, so hour 26 rolls over to 02:00 on 17 December.
        timesheet.setEndTime(new GregorianCalendar(2026, Calendar.DECEMBER, 16, endHour, 0).getTime());
        // The job is attached in memory only.
        timesheet.setJob(job);
        return timesheet;
    }

    @Test
    public void timedRatesGoFirstAndAllDayRatesPriceTheRest() {
        Job job = Job.getDefaultJob("Job");
        job.payRates.add(rate(5, null, null));
        job.payRates.add(rate(10, new HourMinute(9, 0), new HourMinute(17, 0)));
        Timesheet timesheet = shift(job, 8, 18);
        timesheet.breaks.add(new TimesheetBreak(new HourMinute(12, 0), new HourMinute(12, 30)));

        PaymentTotals totals = timesheet.getTotals();
        assertEquals(10, totals.getTotalHours(), 1e-9);
        // 8:00-18:00 = 10 h, less the 0:30 break = 9.5 h regular.
        assertEquals(9.5, totals.getRegularHours(), 1e-9);
        assertEquals(0.5, totals.getBreakHours(), 1e-9);
        // 8-9 at 5, 9-12 and 12:30-17 at 10, 17-18 at 5
        assertEquals(85, totals.getBasePay(), 1e-9);
        assertEquals(85, totals.getTotalPay(), 1e-9);
        // One line for each priced piece: 8-9, 9-12, 12:30-17 and 17-18.
        assertEquals(4, totals.getPayRateLines().size());
        assertFalse(timesheet.hasError());
    }

    @Test
    public void aShiftAcrossMidnightIsSplitAndPricedPerDay() {
        Job job = Job.getDefaultJob("Job");
        JobPayRate wednesdays = rate(10, null, null);
        wednesdays.setWeekDays(EnumSet.of(DayOfWeek.WEDNESDAY));
        job.payRates.add(wednesdays);
        Timesheet timesheet = shift(job, 22, 26);

        PaymentTotals totals = timesheet.getTotals();
        // 22:00-02:00 splits at midnight: Wednesday 22-24 and Thursday 0-2.
        assertEquals(2, totals.getSegments().size());
        TimeSegment thursday = totals.getSegments().get(1);
        assertEquals(0, thursday.start.get(Calendar.HOUR_OF_DAY));
        assertNull(thursday.payRate);
        assertEquals(4, totals.getRegularHours(), 1e-9);
        // The Wednesday-only rate prices just 2 h × 10 = 20. Thursday stays unpriced, which is why
        // hasError is true.
        assertEquals(20, totals.getTotalPay(), 1e-9);
        assertTrue(timesheet.hasError());
        assertTrue(timesheet.isMultiDay());
    }

    @Test
    public void deductionIsTakenFromBaseAndExtraPay() {
        Job job = Job.getDefaultJob("Job");
        job.payDeduction = 10;
        job.payRates.add(rate(10, null, null));
        Timesheet timesheet = shift(job, 9, 17);
        timesheet.extraPay = 20;

        PaymentTotals totals = timesheet.getTotals();
        // 8 h × 10 = 80 base; plus 20 extra = 100; 10 % of that = 10; 100 - 10 = 90.
        assertEquals(80, totals.getBasePay(), 1e-9);
        assertEquals(100, totals.getWagesInTerms(), 1e-9);
        assertEquals(10, totals.getDeductionAmount(), 1e-9);
        assertEquals(90, totals.getTotalPay(), 1e-9);
        assertEquals(totals.getBasePay() + totals.getExtraPay() - totals.getDeductionAmount(), totals.getTotalPay(), 1e-9);
    }

    @Test
    public void withoutJobPayRatesNothingIsPriced() {
        Job job = Job.getDefaultJob("Job");
        job.payRates.add(rate(10, null, null));
        Timesheet timesheet = shift(job, 9, 17);
        // With job rates turned off, hours are still counted but nothing is paid, and this is not
        // an error.
        timesheet.useJobPayRate = false;
        assertEquals(0, timesheet.getTotals().getTotalPay(), 1e-9);
        assertEquals(8, timesheet.getTotals().getRegularHours(), 1e-9);
        assertFalse(timesheet.hasError());
    }

    @Test
    public void overlappingRatesAreFoundOnSharedWeekdaysOnly() {
        JobPayRate morning = rate(10, new HourMinute(8, 0), new HourMinute(12, 0));
        JobPayRate noon = rate(12, new HourMinute(11, 0), new HourMinute(14, 0));
        JobPayRate afternoon = rate(12, new HourMinute(12, 0), new HourMinute(16, 0));
        assertTrue(JobPayRate.hasOverlap(morning, noon));
        // 8-12 and 12-16 only touch at 12:00, which is not an overlap.
        assertFalse(JobPayRate.hasOverlap(morning, afternoon));
        noon.setWeekDays(EnumSet.of(DayOfWeek.SUNDAY));
        morning.setWeekDays(EnumSet.of(DayOfWeek.MONDAY));
        // Same hours but no shared weekday means no overlap.
        assertFalse(JobPayRate.hasOverlap(morning, noon));
        assertTrue(JobPayRate.hasOverlap(rate(5, null, null), rate(6, null, null)));
        // Two all-day rates overlap, but an all-day rate does not overlap a timed one.
        assertFalse(JobPayRate.hasOverlap(rate(5, null, null), afternoon));
    }

    @Test
    public void daysAreCountedByDateAcrossADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar saturday = new GregorianCalendar(2027, Calendar.MARCH, 13, 12, 0);
            Calendar monday = new GregorianCalendar(2027, Calendar.MARCH, 15, 12, 0);
            // US clocks go forward on Sunday 14 March 2027, so only 47 hours pass between the two
            // noons. The days are still counted by date as 2.
            assertEquals(2, DateTimeUtils.daysBetweenCalendars(saturday, monday));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
