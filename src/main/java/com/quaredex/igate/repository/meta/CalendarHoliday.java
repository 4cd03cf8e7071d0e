/*
 * Maps one holiday row of IGT_CALENDAR_HOLIDAY, keyed by an embedded CalendarHolidayPK and linked
 * back to its Calendar, with a description column.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_CALENDAR_HOLIDAY")
@Proxy(lazy=false)
public class CalendarHoliday implements Serializable, Comparable<CalendarHoliday> {
	private static final long serialVersionUID = 9198309828781414309L;

	@EmbeddedId
	private CalendarHolidayPK pk;
	
	/**
	 * CALENDAR_ID is written from the pk, not from this link, since the join column is neither
	 * insertable nor updatable.
	 */
	@ManyToOne
	@JoinColumn(name = "CALENDAR_ID", nullable = false, insertable = false, updatable = false)
	private Calendar calendar;
	
	@Column(name = "HOLIDAY_DESC")
	private String holidayDesc;

	public CalendarHolidayPK getPk() {
		return pk;
	}

	public void setPk(CalendarHolidayPK pk) {
		this.pk = pk;
	}

	public String getHolidayDesc() {
		return holidayDesc;
	}

	public void setHolidayDesc(String holidayDesc) {
		this.holidayDesc = holidayDesc;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	/**
	 * Delegates ordering to the pk, so both holidays must have a non-null pk.
	 */
	@Override
	public int compareTo(CalendarHoliday o) {
		return pk.compareTo(o.pk);
	}
}
