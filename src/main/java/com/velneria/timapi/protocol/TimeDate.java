package com.velneria.timapi.protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class that represents a time and date instance.
 */
public class TimeDate {

    /**
     * Used for simulating the shared pivot date of 1949-12-01 when parsing and
     * formatting two digit years.
     */
    protected static final Date sharedPivotDate = createSharedPivotDate();

    /**
     * Month is zero-based as in Calendar, so January is 0 and December is 11.
     */
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    /**
     * Initializes a <code>TimeDate</code> object.
     *
     * The created object will represent the current system time (now).
     */
    public TimeDate() {
        // Captures the current local time in the default time zone, to the second; milliseconds
        // are dropped.
        this(Calendar.getInstance());
    }

    /**
     * Initializes a <code>TimeDate</code> object with explicit values.
     *
     * @param year Year (1900 or later).
     * @param month Month, value must be from <code>Calendar</code> (can be specified using
     *     <code>Calendar.JANUARY</code>, for example).
     * @param day Day of month, value bust be 1 or later.
     * @param hour Hour of day, value must be from <code>{0,...,23}</code>.
     * @param minute Minute, value must be from <code>{0,...,59}</code>.
     * @param second Second, value must be from <code>{0,...,59}</code>.
     */
    public TimeDate(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Initializes a <code>TimeDate</code> object from a <code>Calendar</code> object.
     *
     * The <code>Calendar</code> instance is copied UNLIKE REFERENCED.
     *
     * @param calendar Calendar object to copy.
     */
    public TimeDate(Calendar calendar) {
        // Only the six fields are read, so later changes to the calendar do not affect this
        // object.
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
    }

    /**
     * Converts a string value matching some date and time pattern to a <code>TimeDate</code> instance.
     *
     * @param pattern Patter to use.
     * @param date String, representing the date.
     */
    public TimeDate(String pattern, String date) {
        Calendar cal = Calendar.getInstance();
        Date dateObject;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            // Two-digit years resolve into the 100 years from the pivot date, so "49" gives 2049
            // and "50" gives 1950.
            simpleDateFormat.set2DigitYearStart(TimeDate.sharedPivotDate);
            dateObject = simpleDateFormat.parse(date);
            cal.setTime(dateObject);
        } catch (ParseException e) {
            // The ParseException is replaced, so the error position is lost to the caller.
            throw new IllegalArgumentException("string does not match format");
        }
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        this.hour = cal.get(Calendar.HOUR_OF_DAY);
        this.minute = cal.get(Calendar.MINUTE);
        this.second = cal.get(Calendar.SECOND);
    }

    /**
     * Returns the year (Gregorian).
     * @return Year value from 1900 upwards.
     */
    public int getYear() {
        return year;
    }

    /**
     * Returns the month value.
     * @return Month value.
     */
    public int getMonth() {
        return month;
    }

    /**
     * Returns the day.
     * @return Day of month.
     */
    public int getDay() {
        return day;
    }

    /**
     * Returns the hour of day.
     * @return Hour of day, from 0 to 23.
     */
    public int getHour() {
        return hour;
    }

    /**
     * Returns the minute.
     * @return Minute from 0 to 59.
     */
    public int getMinute() {
        return minute;
    }

    /**
     * Returns the second.
     * @return Second from 0 to 59.
     */
    public int getSecond() {
        return second;
    }

    /**
     * Converts the <code>TimeDate</code> object to a Gregorian <code>Calendar</code> instance.
     * @return Calendar representation of the TimeDate.
     */
    public Calendar toCalendar() {
        // Starts from now, so any field not set below keeps the current value; milliseconds are
        // not reset and come from the moment of the call.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, this.year);
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.DAY_OF_MONTH, this.day);
        calendar.set(Calendar.HOUR_OF_DAY, this.hour);
        calendar.set(Calendar.MINUTE, this.minute);
        calendar.set(Calendar.SECOND, this.second);
        return calendar;
    }

    /**
     * Formats this timedate object using the given pattern string.
     * Valid format strings are defined in {@link SimpleDateFormat}.
     *
     * @param format Format string.
     * @return String representation.
     */
    public String format(String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // Setting the pivot here keeps formatting consistent with parsing for two-digit year
        // patterns.
        simpleDateFormat.set2DigitYearStart(TimeDate.sharedPivotDate);
        return simpleDateFormat.format(this.toCalendar().getTime());
    }

    /**
     * Formats this timedate object as DDMMYYYY HHMMSS.
     * @return DDMMYYYY HHMMSS string representing this object.
     */
    public String toStringRegular() {
        // Example: 5 March 2024 14:07:09 gives "05032024 140709".
        return format("ddMMyyyy HHmmss");
    }

    /**
     * Formats this timedate object as DDMMYYYY.
     * @return The date of the timedate object as DDMMYYYY.
     */
    public String toStringReceiptDate() {
        return format("ddMMyyyy");
    }

    /**
     * Formats this timedate object as HHMMSS.
     * @return HHMMSS string representing this object.
     */
    public String toStringReceiptTime() {
        return format("HHmmss");
    }

    /**
     * Formats this timedate object as DDMMYYYY HHMMSS.
     * @return DDMMYYYY HHMMSS string representing this object.
     */
    @Override
    public String toString() {
        return toStringRegular();
    }

    /**
     * @return the static shared pivot date of 1949-12-01
     */
    private static Date createSharedPivotDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1949);
        // Month 11 is December because Calendar months start at 0.
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // The date is taken in the default time zone at class load time.
        return calendar.getTime();
    }
}
