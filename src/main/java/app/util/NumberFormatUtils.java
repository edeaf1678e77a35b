/*
 * Parses and formats numbers according to the device locale. Parsing uses the default NumberFormat
 * and falls back to zero when the text cannot be parsed. Formatting covers plain decimals,
 * currency, and hours written as h:mm.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Contains useful static methods for parsing and formatting numbers.
 */
public abstract class NumberFormatUtils {

    public static double parseDouble(String amount) {
        double parsedValue = 0.0;
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        try {
            // parse reads the longest leading number and ignores the rest, so in a US locale
            // "1,234.5x" yields 1234.5. Text that starts with no number throws ParseException and
            // leaves 0.0.
            parsedValue = formatter.parse(amount).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedValue;
    }

    public static int parseInt(String value) {
        int parsedValue = 0;
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        try {
            // intValue truncates, so "3.9" parses to 3.
            parsedValue = formatter.parse(value).intValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsedValue;
    }

    public static String formatDecimal(double decimal) {
        // Allows at most three fraction digits and drops trailing zeros, so 2.5 gives "2.5" and
        // 1.23456 gives "1.235".
        DecimalFormat decimalFormat = new DecimalFormat("##.###");
        String formattedAmount = decimalFormat.format(decimal);

        return formattedAmount;
    }

    public static String formatCurrency(double amount, boolean decimals) {
        //take the double value and format it according to the user's locale
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        if (!decimals) {
            // With decimals false, the amount is shown with no fraction digits, rounded by the
            // formatter.
            formatter.setMaximumFractionDigits(0);
        }
        String formattedAmount = formatter.format(amount);

        return formattedAmount;
    }

    public static String formatDecimalHours(double time) {
        // Minutes are counted first, so 2.25 gives 135 minutes, then 135 / 60 = 2 and 135 % 60 =
        // 15, giving "2:15".
        long totalMins = Math.round(time * 60.0);

        // Minutes are rounded, as in DateTimeUtils.formatHoursMinutes. For example, 1.5 gives "1:30".
        return String.format(Locale.getDefault(), "%d:%02d", totalMins / 60, totalMins % 60);
    }

}
