/*
 * Formats a record as just its message, with null printed as empty, followed by a newline and,
 * when present, the thrown exception's full stack trace.
 */
package com.quaredex.igate.util.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 간단한 형식의 iGate로그 포맷 클래스
 */
public class SimpleFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {

		StringBuffer sb = new StringBuffer();
		sb.append(StringUtils.defaultString(record.getMessage())).append("\n");

		if (null != record.getThrown())
			sb.append(ExceptionUtils.getStackTrace(record.getThrown()));

		return sb.toString();
	}
}
