package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time/Date representation/implementation.
 */
public class TimeDate {
	private final int m_year;
	private final int m_month;
	private final int m_day;
	private final int m_hour;
	private final int m_minute;
	private final int m_second;
	/**
	 * Window start for two-digit years: with set2DigitYearStart, "49" parses as 2049 and "50" as
	 * 1950, since 1949 falls before 1 December 1949.
	 */
	protected static final Date sharedPivotDate = createSharedPivotDate();

	/**
	 * constructor with default system current date & time
	 */
	public TimeDate() {
		this(Calendar.getInstance());
	}

	/**
	 * constructor with values for date & time
	 * 
	 * @param year the year
	 * @param month the month (0=January)
	 * @param day the day of month
	 * @param hour the hour of day
	 * @param minute the minute
	 * @param second the second
	 */
	public TimeDate(int year, int month, int day, int hour, int minute, int second) {
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		m_second = second;
	}

	/**
	 * creates a {@link TimeDate} object out of a {@code Calendar} object
	 * 
	 * @param c calendar to take date and time from
	 */
	public TimeDate(Calendar c) {
		this(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c
				.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/**
	 * creates a {@link TimeDate} object out of a {@code date} object while a {@code SimpleDateFormat}
	 * object will be built with the specified {@code format}.
	 * 
	 * @param format as {@code String} to parse a {@code date} object
	 * @param date to be parsed
	 * @throws IllegalArgumentException if format does not match input date
	 * @see SimpleDateFormat
	 */
	public TimeDate(String format, String date) {
		// Operate always on a calendar
		Calendar calendar = Calendar.getInstance();

		try {
			final SimpleDateFormat formattor = new SimpleDateFormat(format, Locale.getDefault());
			// Without the fixed pivot, two-digit years would be read relative to the current date,
			// so the same string could give a different year as time passes.
			formattor.set2DigitYearStart(sharedPivotDate);
			calendar.setTime(formattor.parse(date));
		}
		catch (final ParseException pe) {
			// The ParseException is not chained, so the failing position is lost; a null format or
			// date throws NullPointerException instead.
			throw new IllegalArgumentException("string does not match format");
		}

		// Initialize date attributes from calendar
		m_year = calendar.get(Calendar.YEAR);
		m_month = calendar.get(Calendar.MONTH);
		m_day = calendar.get(Calendar.DAY_OF_MONTH);
		m_hour = calendar.get(Calendar.HOUR_OF_DAY);
		m_minute = calendar.get(Calendar.MINUTE);
		m_second = calendar.get(Calendar.SECOND);
	}

	/**
	 * Returns year, e.g. 2013
	 * 
	 * @return The year
	 */
	public int getYear() {
		return m_year;
	}

	/**
	 * Returns month - values starting with 0 as first month (0=January, 11=December)
	 * 
	 * @return The month
	 */
	public int getMonth() {
		return m_month;
	}

	/**
	 * Returns day
	 * 
	 * @return The day
	 */
	public int getDay() {
		return m_day;
	}

	/**
	 * Returns hour - 24h format
	 * 
	 * @return The hour
	 */
	public int getHour() {
		return m_hour;
	}

	/**
	 * Returns minute
	 * 
	 * @return The minute
	 */
	public int getMinute() {
		return m_minute;
	}

	/**
	 * Returns second
	 * 
	 * @return The second
	 */
	public int getSecond() {
		return m_second;
	}
	
	/**
	 * Returns the {@link TimeDate} as {@link Calendar} object.
	 * 
	 * @return The {@link Calendar} instance
	 */
	public Calendar toCalendar() {
		// Only six fields are set; the milliseconds stay those of the current time. Out-of-range
		// values such as month 12 roll over under the default lenient calendar.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, m_year);
		c.set(Calendar.MONTH, m_month);
		c.set(Calendar.DAY_OF_MONTH, m_day);
		c.set(Calendar.HOUR_OF_DAY, m_hour);
		c.set(Calendar.MINUTE, m_minute);
		c.set(Calendar.SECOND, m_second);
		return c;		
	}

	/**
	 * Returns formatted date/time string using specified date format.<p>
	 * <b>Note:</b> can only be used in environments which support {@link SimpleDateFormat}.
	 * 
	 * @param dateFormat Date format pattern string
	 * @return Formatted date/time string
	 * @see SimpleDateFormat
	 */
	public String format(String dateFormat) {
		final SimpleDateFormat formattor = new SimpleDateFormat(dateFormat, Locale.getDefault());
		formattor.set2DigitYearStart(sharedPivotDate);
		// The date goes through toCalendar(), so the default time zone and any lenient rollover
		// apply to the formatted text.
		return formattor.format(toCalendar().getTime());
	}

	/**
	 * Returns date/time as regular String representation (ddMMyyyy HHmmss)
	 * 
	 * @return formatted String representation of the current date/time
	 */
	public String toStringRegular() {
		// Example: 5 March 2013, 14:07:09 gives "05032013 140709"; the month is written 1-based
		// even though it is stored 0-based.
		return format("ddMMyyyy HHmmss");
	}

	/**
	 * Returns date as String representation for receipt printing (ddMMyyyy)
	 * 
	 * @return formatted String representation of the current date
	 */
	public String toStringReceiptDate() {
		return format("ddMMyyyy");
	}

	/**
	 * Returns time as String representation for receipt printing (HHmmss)
	 * 
	 * @return formatted String representation of the current time
	 */
	public String toStringReceiptTime() {
		return format("HHmmss");
	}

	/**
	 * Reads the keys written by createSavedState(); these names must stay in step on both sides.
	 */
	public TimeDate(TimSavedState savedState) {
		// Month is restored as stored, so it stays 0-based.
		m_year = savedState.getInteger("year");
		m_month = savedState.getInteger("month");
		m_day = savedState.getInteger("day");
		m_hour = savedState.getInteger("hour");
		m_minute = savedState.getInteger("minute");
		m_second = savedState.getInteger("second");
	}

	public TimSavedState createSavedState(String label) {
		TimSavedState timSavedState = new TimSavedState(label);
		timSavedState.addInteger("year", m_year);
		timSavedState.addInteger("month", m_month);
		timSavedState.addInteger("day", m_day);
		timSavedState.addInteger("hour", m_hour);
		timSavedState.addInteger("minute", m_minute);
		timSavedState.addInteger("second", m_second);
		return timSavedState;
	}

	@Override
	public String toString() {
		return this.getClass().getCanonicalName() + "(" + this.toStringRegular() + ")";
	}
	
	private static Date createSharedPivotDate() {
	    // Fields not set here, such as milliseconds and the time zone, come from the current time
	    // and the default zone, which is when the class is loaded.
	    final Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.YEAR, 1949);
	    calendar.set(Calendar.MONTH, Calendar.DECEMBER);
	    calendar.set(Calendar.DAY_OF_MONTH, 1);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    return calendar.getTime();
	}
}
