/*
 * Formats each record as one line: date, time with milliseconds, the formatting thread's name in
 * angle brackets, logger name, level text and message. The thrown exception's stack trace follows
 * when present.
 */
package com.quaredex.igate.util.logging;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 기본 iGate로그 포맷 클래스
 */
public class StandardFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {

		StringBuffer sb = new StringBuffer();
		// The level goes through LogManager.toString, so, for example, SEVERE prints as ERROR and
		// FINE as DEBUG.
		sb.append(
				String.format("%1$tF %1$tT.%1$tL <%2$s> %3$s %4$s %5$s\n", new Date(record.getMillis()), Thread.currentThread().getName(),
						record.getLoggerName(), LogManager.toString(record.getLevel()), record.getMessage()));
		if (null != record.getThrown())
			sb.append(ExceptionUtils.getStackTrace(record.getThrown()));

		return sb.toString();
	}
}
