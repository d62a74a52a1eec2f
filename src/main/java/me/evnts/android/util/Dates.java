/*
 * Converts between Date and strings in fixed SimpleDateFormat patterns and compares dates by
 * calendar day in the default time zone. Each call builds a new SimpleDateFormat, so no formatter
 * instance is shared between calls or threads.
 */
package me.evnts.android.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

@SuppressLint("SimpleDateFormat")
public class Dates {
    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DISPLAY_FORMAT = "HH:mm - dd MMM yyyy";
    public static final String DISPLAY_TIME_FORMAT = "HH:mm";
    public static final String DISPLAY_DATE_FORMAT = "dd MMM yyyy";

    public static Date parse(String date) throws ParseException {
        return new SimpleDateFormat(FORMAT).parse(date);
    }

    public static String format(Date date) {
        return new SimpleDateFormat(FORMAT).format(date);
    }

    public static String displayFormat(Date date) {
        return new SimpleDateFormat(DISPLAY_FORMAT).format(date);
    }

    public static String displayDateFormat(Date date, boolean hypstefy) {
        String result;
        if (hypstefy) {
            // With hypstefy set, the year's second character is replaced by 'k', so 2015 becomes
            // "2k15" and a date renders like "05 Mar 2k15"; otherwise DISPLAY_DATE_FORMAT is used.
            String dm = new SimpleDateFormat("dd MMM").format(date);
            String y = new SimpleDateFormat("yyyy").format(date);
            StringBuilder sb = new StringBuilder(y);
            sb.setCharAt(1, 'k');
            result = dm + " " + sb.toString();
        } else {
            result = new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(date);
        }
        return result;
    }

    public static String displayTimeFormat(Date date) {
        return new SimpleDateFormat(DISPLAY_TIME_FORMAT).format(date);
    }

    public static String displayHtmlFormat(Date date, boolean hypstefy) {
        String t = displayTimeFormat(date);
        String d = displayDateFormat(date, hypstefy);

        // Only the time is bolded, for example "<b>18:30</b> - 05 Mar 2015".
        return "<b>" + t + "</b> - " + d;
    }

    public static Date today() {
        // Truncating at DAY_OF_MONTH zeroes the hours, minutes, seconds and milliseconds, giving
        // midnight of the current day.
        return DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
    }

    public static boolean isToday(Date date) {
        return DateUtils.isSameDay(today(), date);
    }

    public static boolean isTomorrow(Date date) {
        // Adds one day to today's midnight and compares by calendar day only, so any time of day
        // tomorrow matches.
        return DateUtils.isSameDay(DateUtils.addDays(today(), 1), date);
    }
}
