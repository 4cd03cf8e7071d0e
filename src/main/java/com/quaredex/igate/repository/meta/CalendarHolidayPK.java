/*
 * Composite key embedded in the calendar-holiday entity, one row per holiday date of a calendar.
 * Equality, hashing and ordering use the calendar id and the date, both held as Strings.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_CALENDAR_HOLIDAY: CALENDAR_ID, HOLIDAY_DATE. Ordered by the same columns in turn.
 */
@Embeddable
public class CalendarHolidayPK implements Serializable, Comparable<CalendarHolidayPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Dates compare as text, so the order is chronological only when every date uses the same
	 * fixed-width, year-first form; within one calendar this lists the holidays in sequence. A
	 * null part throws NullPointerException.
	 */
	private static final Comparator<CalendarHolidayPK> ORDER = Comparator.comparing(CalendarHolidayPK::getCalendarId).thenComparing(CalendarHolidayPK::getHolidayDate);

	@Column(name = "CALENDAR_ID")
	private String calendarId;
	@Column(name = "HOLIDAY_DATE")
	private String holidayDate;

	/**
	 * Used by JPA on load; the fields stay null until set.
	 */
	public CalendarHolidayPK() {
	}

	public CalendarHolidayPK(String calendarId, String holidayDate) {
		this.calendarId = calendarId;
		this.holidayDate = holidayDate;
	}

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public String getHolidayDate() {
		return holidayDate;
	}

	public void setHolidayDate(String holidayDate) {
		this.holidayDate = holidayDate;
	}

	@Override
	public int hashCode() {
		return Objects.hash(calendarId, holidayDate);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CalendarHolidayPK other = (CalendarHolidayPK) obj;
		return Objects.equals(calendarId, other.calendarId) && Objects.equals(holidayDate, other.holidayDate);
	}

	@Override
	public int compareTo(CalendarHolidayPK o) {
		return ORDER.compare(this, o);
	}
}
