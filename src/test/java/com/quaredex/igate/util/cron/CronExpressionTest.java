/*
 * Checks CronExpression.next with and without a CalendarBean of working days. A daily 02:00
 * schedule starting Friday at 03:00 skips a listed holiday and an excluded Sunday, runs on
 * Saturday without a calendar, and a date that never exists makes next throw IGateException.
 */
package com.quaredex.igate.util.cron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Calendar;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * A schedule's next run under a working-day calendar.
 */
class CronExpressionTest {

	@Test
	void nextRunSkipsHolidayAndSunday() throws IGateException {
		Calendar calendar = new Calendar();
		// Saturday is not excluded by its flag, so only the holiday set keeps it out.
		calendar.setSaturdayYn('N');
		calendar.setSundayYn('Y');
		// Saturday 2026-12-12 is a holiday, Sunday is excluded by its flag
		CalendarBean bean = new CalendarBean(calendar, new TreeSet<>(List.of(LocalDate.of(2026, 12, 12))));
		CronExpression cron = new CronExpression("0 0 2 * * ?");
		// From Friday 11 December at 03:00, that day's 02:00 has passed, Saturday the 12th is a
		// holiday and Sunday the 13th is excluded, so the next run is Monday the 14th at 02:00.
		assertEquals(LocalDateTime.of(2026, 12, 14, 2, 0), cron.next(LocalDateTime.of(2026, 12, 11, 3, 0), bean));
		// With a null calendar no day is skipped, so Saturday the 12th at 02:00 is next.
		assertEquals(LocalDateTime.of(2026, 12, 12, 2, 0), cron.next(LocalDateTime.of(2026, 12, 11, 3, 0), null));
		// The 30th of February never occurs, so no next time can be found.
		assertThrows(IGateException.class, () -> new CronExpression("0 0 0 30 2 ?").next(LocalDateTime.of(2026, 1, 1, 0, 0), null));
	}
}
