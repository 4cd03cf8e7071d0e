/*
 * Maps one row of IGT_CALENDAR: a name, description, weekend flags and a list of CalendarHoliday
 * rows. The holiday list is loaded eagerly by its own select, ordered by calendar id then holiday
 * date, and with cascade and orphan removal its rows are saved, updated and deleted together with
 * the calendar. The holidays own the CALENDAR_ID join, so each holiday's key must carry this
 * calendar's id.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_CALENDAR")
@Proxy(lazy=false)
public class Calendar implements Serializable {
	private static final long serialVersionUID = 8775156791130011160L;
	
	@Id
	@Column(name = "CALENDAR_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String calendarId;
	
	@Column(name = "CALENDAR_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String calendarName;
	
	/**
	 * Both weekend flags start as 'Y' for a newly built calendar; loading a row replaces them with
	 * the stored values.
	 */
	@Column(name = "SATURDAY_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char saturdayYn = 'Y';
	
	@Column(name = "SUNDAY_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char sundayYn = 'Y';
	
	@Column(name = "CALENDAR_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String calendarDesc;
	
	/**
	 * Order comes from the database only when the list is loaded; elements added in memory keep
	 * insertion order until the next load.
	 */
	@OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, orphanRemoval=true, mappedBy="calendar")
	@OrderBy("pk.calendarId, pk.holidayDate")
	@Fetch(FetchMode.SELECT)
	@FieldRestriction(childClass = CalendarHoliday.class)
	private List<CalendarHoliday> calendarHoliday;

	public String getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public char getSaturdayYn() {
		return saturdayYn;
	}

	public void setSaturdayYn(char saturdayYn) {
		this.saturdayYn = saturdayYn;
	}

	public char getSundayYn() {
		return sundayYn;
	}

	public void setSundayYn(char sundayYn) {
		this.sundayYn = sundayYn;
	}

	public String getCalendarDesc() {
		return calendarDesc;
	}

	public void setCalendarDesc(String calendarDesc) {
		this.calendarDesc = calendarDesc;
	}

	/**
	 * Returns the managed list itself; removing an element deletes that holiday row at flush
	 * because of orphan removal.
	 */
	public List<CalendarHoliday> getCalendarHoliday() {
		return calendarHoliday;
	}

	public void setCalendarHoliday(List<CalendarHoliday> calendarHoliday) {
		this.calendarHoliday = calendarHoliday;
	}
}
