package com.quaredex.igate.util.cron;

import com.quaredex.igate.repository.meta.Calendar;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.TreeSet;

public class CalendarBean {

	protected final Calendar calendar;

	// 정렬된 날짜를 가지는 객체로, 해당 객체에 속한 날짜는 모두 제외함
	protected final TreeSet<LocalDate> dates;

	public CalendarBean(Calendar calendar, TreeSet<LocalDate> dates) {
		this.calendar = calendar;
		this.dates = dates;
	}

	public String getCalendarId() {
		return calendar.getCalendarId();
	}

	/**
	 * <p>해당 날짜가 포함될 날짜인지 검증
	 */
	public boolean isTimeIncluded(LocalDate date) {
		// A 'Y' flag excludes that weekday; the dates set holds other excluded dates.
		if ('Y' == calendar.getSaturdayYn() && DayOfWeek.SATURDAY == date.getDayOfWeek()) {
			// 제외일 경우 토요일 또는 일요일 처리
			return false;

		} else if ('Y' == calendar.getSundayYn() && DayOfWeek.SUNDAY == date.getDayOfWeek()) {
			return false;
		}

		return !dates.contains(date);
	}

	/**
	 * <p>다음 날짜를 가져오는데, 제외법에 해당되는 날짜는 제외하고 가져옴
	 * 
	 * @param date - 날짜 
	 */
	protected LocalDate getNextIncludedTime(LocalDate date) {

		// The given date itself is never returned. If every date is excluded, for example both
		// weekend days plus all weekdays in the set, this never ends.
		do {
			date = date.plusDays(1);
		} while (!isTimeIncluded(date));

		return date;
	}
}
