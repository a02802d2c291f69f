/*
 * Turns "yyyy-MM-dd HH:mm:ss" strings and epoch millis into short relative labels, and compares
 * calendar days, in the default time zone and locale. The string methods parse through parse() and
 * hand off to the millis logic. Text that does not parse comes back unchanged, or as false.
 */
package cn.com.jalrilia.libray.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static long parse(String time) throws ParseException {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        return new SimpleDateFormat(PATTERN, Locale.getDefault()).parse(time).getTime();
    }

    private static long startOfToday() {
        // Midnight at the start of today in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as a friendly span; the text itself when it does not parse.
     */
    public static String getFriendlyTimeSpanByNow(String time) {
        try {
            return getFriendlyTimeSpanByNow(parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * 刚刚 / N分钟前 / 今天HH:mm / 昨天HH:mm, else yyyy-MM-dd (also for future times).
     */
    public static String getFriendlyTimeSpanByNow(long millis) {
        long now = System.currentTimeMillis();
        long span = now - millis;
        // %tF prints the date as yyyy-MM-dd.
        if (span < 0) return String.format(Locale.getDefault(), "%tF", millis);
        if (span < 60 * 1000) return "刚刚";
        // Whole minutes, rounded down: a span of 150000 ms gives "2分钟前".
        if (span < 60 * 60 * 1000) return String.format(Locale.getDefault(), "%d分钟前", span / (60 * 1000));
        long today = startOfToday();
        // Reached only for spans of an hour or more. Example: now is 10:00 and millis is 08:15
        // today, giving "今天08:15"; %tR is 24-hour HH:mm.
        if (millis >= today) return String.format(Locale.getDefault(), "今天%tR", millis);
        // Yesterday means the 24 hours before today's midnight, so 23:50 yesterday gives "昨天23:50"
        // and anything older gives the plain date.
        if (millis >= today - 24 * 60 * 60 * 1000) return String.format(Locale.getDefault(), "昨天%tR", millis);
        return String.format(Locale.getDefault(), "%tF", millis);
    }

    /**
     * True when both "yyyy-MM-dd HH:mm:ss" times fall on the same calendar day.
     */
    public static boolean isSameDate(String time1, String time2) {
        try {
            DateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Only the formatted day strings are compared, so 00:01 and 23:59 of one day match.
            return day.format(new Date(parse(time1))).equals(day.format(new Date(parse(time2))));
        } catch (ParseException e) {
            return false;
        }
    }

    public static String getNowString(DateFormat format) {
        return format.format(new Date());
    }
}
