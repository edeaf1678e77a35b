package app.util;

import model.HourMinute;
import model.DayOfWeek;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Contains useful static date and time methods for doing various tasks with dates, times, etc.
 */
public abstract class DateTimeUtils {

    /**
     * The trailing Z formats the zone as a numeric offset, for example +0000.
     */
    public static String isoDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. The fields are fixed width
     * and largest first, so the names sort in time order.
     */
    public static String formatNowForFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        return dateFormat.format(new Date());
    }

    /**
     * Keeps minute precision in the default time zone, so two dates within the same minute give
     * equal calendars.
     */
    public static Calendar calendarFromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Only the hour and minute are set; the date and seconds stay at the current values, and only
     * the time is shown.
     */
    public static String formatTimeOfDay(Context context, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatTime(Context context, long dateTime) {
        return DateUtils.formatDateTime(context, dateTime, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatTimeSlot(Context context, HourMinute timeSlot) {
        return DateTimeUtils.formatTimeOfDay(context, timeSlot.hour, timeSlot.minute);
    }

    public static String formatTimeOfCalendar(Context context, Calendar calendar) {
        return formatTime(context, calendar.getTimeInMillis());
    }

    /**
     * Creates a calendar object at the specified time for today.
     * @param hour The hour in 24 hour format
     * @param minute
     * @return Calendar object representing the time
     */
    public static Calendar calendarAtTime(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Calendar calendarForTimeSlot(HourMinute timeSlot) {
        return calendarAtTime(timeSlot.hour, timeSlot.minute);
    }

    /**
     * dayValue uses Calendar constants (SUNDAY = 1 to SATURDAY = 7). Returns "-" when no display
     * name matches.
     */
    public static String getDayNameByValue(int dayValue) {
        Calendar calendar = Calendar.getInstance();
        Map<String, Integer> map = calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        if (map != null) {
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                if (entry.getValue().intValue() == dayValue) {
                    return entry.getKey();
                }
            }
        }

        return "-";
    }

    public static String getDayName(Calendar date) {
        String dayName = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        return dayName;
    }

    /**
     * Checks if the test date falls after the reference date, ignoring seconds and milliseconds.
     * @param testDate The date to check; this is the variable date.
     * @param referenceDate The date to compare against; this is the target date.
     * @return true if the test date falls after the reference date, otherwise false.
     */
    public static boolean isAfterMinute(Calendar testDate, Calendar referenceDate) {
        // Clones because truncateSeconds changes its argument; the caller's calendars keep their
        // seconds.
        Calendar dateCopy = (Calendar)testDate.clone();
        Calendar targetCopy = (Calendar)referenceDate.clone();

        return truncateSeconds(dateCopy).getTimeInMillis() > truncateSeconds(targetCopy).getTimeInMillis();
    }

    /**
     * Checks if the test date falls on or after the reference date, ignoring seconds and milliseconds.
     * @param testDate The date to check; this is the variable date.
     * @param referenceDate The date to compare against; this is the target date.
     * @return true if the test date is on or after the reference date
     */
    public static boolean isOnOrAfterMinute(Calendar testDate, Calendar referenceDate) {
        Calendar dateCopy = (Calendar)testDate.clone();
        Calendar targetCopy = (Calendar)referenceDate.clone();

        return truncateSeconds(dateCopy).getTimeInMillis() >= truncateSeconds(targetCopy).getTimeInMillis();
    }

    /**
     * Each calendar's fields are read in its own time zone.
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return (date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
                date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
                date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH));
    }

    public static boolean isSameDayAsDate(Calendar cal, Date date) {
        Calendar target = Calendar.getInstance();
        target.setTime(date);

        return isSameDay(cal, target);
    }

    public static boolean areSameDay(Date date1, Date date2) {
        Calendar date1Cal = Calendar.getInstance();
        date1Cal.setTime(date1);
        Calendar date2Cal = Calendar.getInstance();
        date2Cal.setTime(date2);

        return isSameDay(date1Cal, date2Cal);
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static boolean isFirstDayOfMonth(Calendar cal) {
        return cal.get(Calendar.DAY_OF_MONTH) == 1;
    }

    /**
     * Expects DayOfWeek values in the set. The default branch is only for values outside
     * Calendar's seven day constants.
     */
    public static boolean isDayInSet(EnumSet workDays, Calendar date) {
        DayOfWeek day;

        switch (date.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                day = DayOfWeek.SUNDAY;
                break;
            case Calendar.MONDAY:
                day = DayOfWeek.MONDAY;
                break;
            case Calendar.TUESDAY:
                day = DayOfWeek.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                day = DayOfWeek.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                day = DayOfWeek.THURSDAY;
                break;
            case Calendar.FRIDAY:
                day = DayOfWeek.FRIDAY;
                break;
            case Calendar.SATURDAY:
                day = DayOfWeek.SATURDAY;
                break;
            default:
                return false;
        }

        return workDays.contains(day);
    }

    /**
     * Removes the seconds and milliseconds from the specified calendar object
     * @param date The calendar from which to remove the seconds and milliseconds
     * @return The original calendar object with the milliseconds and seconds set to 0
     */
    public static Calendar truncateSeconds(Calendar date) {
        // Changes the given calendar and returns that same instance.
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        return date;
    }

    /**
     * Truncates the calendar value to the day by setting the amount on each of the smaller
     * fields down to 0, with the exception of the day i.e. it sets the hour of day to 0, etc.
     * @param date
     * @return Calendar set to the beginning of the specified day
     */
    public static Calendar truncateToDay(Calendar date) {
        // Changes the given calendar in place. HOUR_OF_DAY clears AM/PM too, so the result is
        // midnight.
        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR_OF_DAY, 0);
        return date;
    }

    public static void setTimeOfDay(Calendar date, HourMinute time) {
        date.set(Calendar.HOUR_OF_DAY, time.hour);
        date.set(Calendar.MINUTE, time.minute);
    }

    /**
     * Returns a new calendar and leaves cal untouched. Adding DATE rolls over month and year ends.
     */
    public static Calendar addDays(Calendar cal, int daysToAdd) {
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(cal.getTime());
        newCal.add(Calendar.DATE, daysToAdd);
        return newCal;
    }

    /**
     * Calendar clamps the day to the target month's length, so the 31st plus one month lands on
     * the last day of a shorter month.
     */
    public static Calendar addMonths(Calendar cal, int monthsToAdd) {
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(cal.getTime());
        newCal.add(Calendar.MONTH, monthsToAdd);
        return newCal;
    }

    /**
     * Half-open range: a timestamp equal to startDate is in range; one equal to endDate is not.
     */
    public static boolean isInRange(Date timestamp, Date startDate, Date endDate) {
        return timestamp.getTime() >= startDate.getTime() && timestamp.getTime() < endDate.getTime();
    }

    /**
     * DAY_OF_YEAR rolls into the next year after the last day. The clone keeps daySeed unchanged.
     */
    public static Calendar nextDayStart(Calendar daySeed) {
        Calendar nextDay = (Calendar)daySeed.clone();
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        return truncateToDay(nextDay);
    }

    public static Calendar withTimeOfDay(Calendar day, int hour, int minute) {
        Calendar dateCopy = (Calendar)day.clone();

        dateCopy.set(Calendar.HOUR_OF_DAY, hour);
        dateCopy.set(Calendar.MINUTE, minute);
        dateCopy.set(Calendar.SECOND, 0);
        dateCopy.set(Calendar.MILLISECOND, 0);

        return dateCopy;
    }

    /**
     * Inclusive: slots that only touch count as overlapping, for example 9:00-12:00 and
     * 12:00-13:00 gives true. A slot whose start is not before its end always counts as
     * overlapping.
     */
    public static boolean timeSlotsOverlap(HourMinute slot1Start, HourMinute slot1End, HourMinute slot2Start, HourMinute slot2End) {
        float slot1StartFloat = slot1Start.toHours();
        float slot1EndFloat = slot1End.toHours();
        float slot2StartFloat = slot2Start.toHours();
        float slot2EndFloat = slot2End.toHours();

        if (slot1StartFloat >= slot1EndFloat || slot2StartFloat >= slot2EndFloat) {
            //invalid slots
            return true;
        }

        if (slot1StartFloat > slot2EndFloat || slot1EndFloat < slot2StartFloat) {
            return false;
        }

        return true;
    }

    /**
     * Exclusive: touching slots do not overlap, for example 9:00-12:00 and 12:00-13:00 gives
     * false. Invalid slots still count as overlapping.
     */
    public static boolean timeSlotsOverlapExclusive(HourMinute slot1Start, HourMinute slot1End, HourMinute slot2Start, HourMinute slot2End) {
        float slot1StartFloat = slot1Start.toHours();
        float slot1EndFloat = slot1End.toHours();
        float slot2StartFloat = slot2Start.toHours();
        float slot2EndFloat = slot2End.toHours();

        if (slot1StartFloat >= slot1EndFloat || slot2StartFloat >= slot2EndFloat) {
            //invalid slots
            return true;
        }

        if (slot1StartFloat >= slot2EndFloat || slot1EndFloat <= slot2StartFloat) {
            return false;
        }

        return true;
    }

    /**
     * The clones keep the callers' calendars unchanged once the exact-millis check fails.
     */
    public static boolean isSameTruncatedTime(Calendar cal1, Calendar cal2) {
        if (cal1.getTimeInMillis() == cal2.getTimeInMillis()) {
            return true;
        }

        cal1 = truncateSeconds((Calendar)cal1.clone());
        cal2 = truncateSeconds((Calendar)cal2.clone());

        return !(cal1.getTimeInMillis() != cal2.getTimeInMillis());
    }

    public static boolean isSameTruncatedDate(Date date1, Date date2) {
        if (date1.getTime() == date2.getTime()) {
            return true;
        }
        Calendar cal1 = truncatedCalendar(date1);
        Calendar cal2 = truncatedCalendar(date2);

        return !(cal1.getTimeInMillis() != cal2.getTimeInMillis());
    }

    public static Calendar truncatedCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return truncateSeconds(cal);
    }

    public static Calendar calendarFromMillis(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return truncateSeconds(cal);
    }

    /**
     * Calculates the starting day for a sequence of recurring days that is aligned to the anchor date at the specified interval.
     * @param startDate The default start date
     * @param anchorDate An anchor date to be used for quantizing the seed interval
     * @param interval The number of days to use for the interval between occurrences
     * @return The start date for the repeating interval sequence
     */
    public static Calendar calculateRecurrenceStart(Date startDate, Date anchorDate, int interval) {
        // Both dates are truncated to the day the same way, so their time of day does not affect
        // diffDays.
        Calendar now = Calendar.getInstance();
        now.setTime(startDate);
        now = truncateToDay(now);  //ensure time is not included in our calculation
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        long nowTime = now.getTimeInMillis();

        Calendar anchor = Calendar.getInstance();
        anchor.setTime(anchorDate);
        anchor = truncateToDay(anchor);
        anchor.setTimeZone(TimeZone.getTimeZone("UTC"));
        long anchorTime = anchor.getTimeInMillis();

        // Absolute day count, so which date is earlier is decided by the branches below.
        long diffDays = TimeUnit.MILLISECONDS.toDays(Math.abs(anchorTime - nowTime));
        Calendar nextDue = Calendar.getInstance();
        nextDue.setTime(anchorDate);
        nextDue = truncateToDay(nextDue);

        // The result is always anchorDate's day, moved back by up to interval - 1 days. A nonzero
        // diff with interval 0 throws ArithmeticException from %.
        if (diffDays == 0) {
            return nextDue;
        }
        else if (nowTime < anchorTime) {
            // Start before anchor: with interval 7 and a 10-day gap, 10 % 7 = 3, so the result is
            // the anchor minus 3 days.
            return addDays(nextDue, 0 - (int)(diffDays % interval));
        }
        else {
            // Start after anchor: with interval 7 and a 10-day gap, remDays = 3 becomes 7 - 3 = 4,
            // so the result is the anchor minus 4 days.
            int remDays = (int)(diffDays % interval);
            if (remDays != 0) {
                remDays = interval - remDays;
                nextDue = addDays(nextDue, 0 - remDays);
            }

            return nextDue;
        }
    }

    /**
     * Gives the same result in either argument order. Truncating to midnight first makes 23:00 to
     * 01:00 the next day count as 1; the midnights are read as UTC, as in calculateRecurrenceStart,
     * so a daylight saving change between them does not shorten the span.
     */
    public static int daysBetweenCalendars(Calendar cal1, Calendar cal2) {
        cal1 = truncateToDay((Calendar)cal1.clone());
        cal2 = truncateToDay((Calendar)cal2.clone());
        cal1.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal2.setTimeZone(TimeZone.getTimeZone("UTC"));

        return (int)daysBetweenMillis(cal1.getTimeInMillis(), cal2.getTimeInMillis());
    }

    public static int daysBetweenDates(Date date1, Date date2) {
        Calendar cal1 = truncatedCalendar(date1);
        Calendar cal2 = truncatedCalendar(date2);
        return daysBetweenCalendars(cal1, cal2);
    }

    /**
     * Absolute difference; partial days are dropped, so 47 hours gives 1.
     */
    public static long daysBetweenMillis(long timeInMillis1, long timeInMillis2) {
        long diff = Math.abs(timeInMillis1 - timeInMillis2);
        return TimeUnit.MILLISECONDS.toDays(diff);
    }

    /**
     * Absolute difference; leftover seconds are dropped.
     */
    public static long minutesBetweenMillis(long timeInMillis1, long timeInMillis2) {
        long diff = Math.abs(timeInMillis1 - timeInMillis2);
        return TimeUnit.MILLISECONDS.toMinutes(diff);
    }

    public static long minutesBetween(Calendar minDate, Calendar maxDate) {
        return minutesBetweenMillis(minDate.getTimeInMillis(), maxDate.getTimeInMillis());
    }

    /**
     * Keeps the time of day; only the day moves. For the 15th, it adds -14 days.
     */
    public static Calendar firstDayOfMonth(Calendar cal) {
        Calendar calCopy = Calendar.getInstance();
        calCopy.setTime(cal.getTime());
        calCopy.add(Calendar.DATE, -cal.get(Calendar.DAY_OF_MONTH) + 1);
        return calCopy;
    }

    /**
     * Midnight at the start of the current month, in the default time zone.
     */
    public static Date firstDayOfCurrentMonth() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static String formatCalendarDateTime(Context context, Calendar calendar) {
        return formatDateTime(context, calendar.getTimeInMillis());
    }

    public static String formatDateTime(Context context, long dateTime) {
        return DateUtils.formatDateTime(context, dateTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    public static String formatDayOfMonth(Calendar date) {
        return String.format(Locale.getDefault(), "%02d", date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Minutes are rounded. For example, 7.5 gives "7:30" and 1.25 gives "1:15".
     */
    public static String formatHoursMinutes(double hours) {
        // Whole hours are taken from the rounded minutes, so 7.9999 gives "8:00", not "7:60".
        double intHours = Math.floor(Math.round(hours * 60.0) / 60.0);
        double parts = hours - intHours;
        int minutes = (int)Math.round(parts * 60.0);
        return String.format(Locale.getDefault(), "%d:%02d", (int)intHours, minutes);
    }

    /**
     * Returns the current time without seconds and milliseconds.
     * @return The current time truncated to the minute
     */
    public static Calendar today() {
        return truncateSeconds(Calendar.getInstance());
    }

    public static String formatDate(Context context, long date) {
        return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatDateOfCalendar(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatDateOfDate(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return formatDateOfCalendar(context, cal);
    }

    /**
     * The day is clamped before year and month change, so the 31st moved into a 30-day month
     * becomes the 30th rather than rolling into the next month.
     */
    public static Calendar withYearAndMonthOf(Date date, Calendar calendar) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int monthMaxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (dayOfMonth > monthMaxDay) {
            cal.set(Calendar.DAY_OF_MONTH, monthMaxDay);
        }
        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));

        return cal;
    }

    /**
     * FORMAT_NO_MONTH_DAY leaves out the day, so only the month and year are shown.
     */
    public static String formatAbbreviatedDate(Context context, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY);
    }
}
