package com.quaredex.igate.util.cron;

import com.quaredex.igate.exception.IGateException;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Quartz-style cron schedule of six fields (second minute hour day-of-month month day-of-week, such
 * as "0 0 2 * * ?"), whose runs may skip the excluded days of a calendar.
 */
public class CronExpression {

	private final org.springframework.scheduling.support.CronExpression cron;

	/**
	 * @param expression the six cron fields
	 * @throws IllegalArgumentException when the expression is invalid
	 */
	public CronExpression(String expression) {
		// Uses Spring's parser, whose first field is seconds.
		this.cron = org.springframework.scheduling.support.CronExpression.parse(expression);
	}

	/**
	 * @param after the time after which the next run is looked for
	 * @param calendar calendar whose excluded days are skipped, or null
	 * @return the next run after the given time on a day the calendar includes
	 * @throws IGateException when the schedule has no further run
	 */
	public LocalDateTime next(LocalDateTime after, CalendarBean calendar) throws IGateException {
		LocalDateTime next = cron.next(after);
		// A null calendar turns skipping off. Each excluded day restarts the search from the next
		// day the calendar includes.
		while (null != next && null != calendar && !calendar.isTimeIncluded(next.toLocalDate())) {
			LocalDate day = calendar.getNextIncludedTime(next.toLocalDate());
			// Starts one nanosecond before midnight because next is strictly after its argument,
			// so a run at 00:00 of the included day is still found.
			next = cron.next(day.atStartOfDay().minusNanos(1L));
		}
		if (null == next) {
			throw new IGateException("EGCM0090", "[EGCM0090] The cron expression {0} has no run after {1}", new Object[] { cron, after });
		}
		return next;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when their parsed schedules are equal.
		return obj instanceof CronExpression && cron.equals(((CronExpression) obj).cron);
	}

	@Override
	public int hashCode() {
		return cron.hashCode();
	}

	@Override
	public String toString() {
		return cron.toString();
	}
}
