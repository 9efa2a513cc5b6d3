/*
 * Formats and parses dates with SimpleDateFormat in the device's default locale, and counts whole
 * calendar days between two dates. Every format or parse call builds its own formatter.
 * daysBetween uses clearTime to move both ends to midnight before it subtracts them.
 */
package com.lormevio.accounting.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String format(Date date, String pattern) {
        // A new formatter on each call means no formatter instance is shared between callers or
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /** "yyyy-MM-dd". */
    public static String toDateString(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        // Throws ParseException when the beginning of the text does not match the pattern.
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
    }

    /** A month "yyyy-MM" as the date of its first moment. */
    public static Date toDate(String text) throws ParseException {
        // The day and time fields are missing from the pattern, so the result falls on day 1 at
        // midnight in the default time zone.
        return parseDate(text, "yyyy-MM");
    }

    /**
     * Year, month and day are kept; the calendar moves to midnight in its own time zone.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Whole calendar days from {@code from} to {@code to}; negative when {@code to} is earlier. */
    public static int daysBetween(Date to, Date from) {
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        clearTime(end);
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        clearTime(start);
        // Rounding rather than truncating absorbs a 23- or 25-hour day across a daylight-saving
        // change: 82800000 ms / 86400000 is 0.958, which rounds to 1. Note that the end date is
        // the first parameter, so passing the 3rd and then the 1st of a month gives 2.
        return (int) Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
    }
}
