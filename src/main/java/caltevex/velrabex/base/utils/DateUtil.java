/*
 * Formats and parses date texts for logs, file names and credential expiry. The US locale is
 * always used, so digits and separators stay fixed. Each call builds its own SimpleDateFormat,
 * because that class is not thread-safe, so no formatter is shared between threads. Parse failures
 * become null, -1 or true instead of exceptions.
 */
package caltevex.velrabex.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date and time texts of the RVM app (local time unless named otherwise).
 */
public class DateUtil {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Set once, when the class loads (process start).
     */
    public static long timestamp = System.currentTimeMillis();

    public static String getTimeByFormat(String format) {
        // Uses the device's default time zone.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    public static String getTimeByFormat(String format, Date date) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String getCurTime(String format) {
        return getTimeByFormat(format);
    }

    /**
     * @return today as yyyy-MM-dd
     */
    public static String getToday() {
        return getTimeByFormat("yyyy-MM-dd");
    }

    public static String getYesterday(String format) {
        Calendar calendar = Calendar.getInstance();
        // Going back one calendar day, rather than 24 hours, keeps the result correct across
        // daylight-saving changes.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * @param dateStr yyyy-MM-dd HH:mm (seconds that follow are ignored)
     * @return the date, or null when the text does not match
     */
    public static Date strToDate(String dateStr) {
        try {
            // parse reads from the start and stops after the minutes, so trailing text such as
            // seconds is accepted. A text shorter than the pattern fails and gives null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return whole days from the given date to now, or -1 when the text does not match the format
     */
    public static long getDiff2FormToday(String dateStr, String format) {
        try {
            Date date = new SimpleDateFormat(format, Locale.US).parse(dateStr);
            // toDays truncates: 36 hours ago gives 1 and 20 hours ago gives 0. A time 36 hours in
            // the future gives -1.
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime());
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Turns a UTC time of the OSS STS credentials (yyyy-MM-dd'T'HH:mm:ss'Z') into Beijing time
     * (GMT+8) as yyyy-MM-dd HH:mm:ss; null when it does not parse.
     */
    public static String changeUtcToBeijing(String utcTime) {
        if (utcTime == null) {
            return null;
        }
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The trailing Z is a literal in the pattern, so the zone must be set here; otherwise
            // the text would be read as local time.
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utc.parse(utcTime);
            SimpleDateFormat beijing = new SimpleDateFormat(DEFAULT_FORMAT, Locale.US);
            // For example, 23:30 UTC becomes 07:30 of the next day in GMT+8.
            beijing.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return beijing.format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @param expiration Beijing time from {@link #changeUtcToBeijing(String)}
     * @return true when the STS credentials have expired or their expiry is unknown
     */
    public static boolean isStsExpired(String expiration) {
        if (expiration == null || expiration.isEmpty()) {
            return true;
        }
        try {
            SimpleDateFormat beijing = new SimpleDateFormat(DEFAULT_FORMAT, Locale.US);
            beijing.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // A time exactly equal to now already counts as expired.
            return beijing.parse(expiration).getTime() <= System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }
}
