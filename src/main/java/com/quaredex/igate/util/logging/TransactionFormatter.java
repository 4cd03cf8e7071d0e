/*
 * Adds the current transaction's TID and MID, taken from TransactionContext, to the standard line.
 * It does this only on a thread where transaction logging was switched on through LogManager, and
 * otherwise formats exactly like StandardFormatter.
 */
package com.quaredex.igate.util.logging;

import com.quaredex.igate.context.TransactionContext;

import java.util.Date;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 거래추적로그 포맷 클래스
 */
public class TransactionFormatter extends StandardFormatter {

	@Override
	public String format(LogRecord record) {

		// The flag is thread-local, so it is true only after startTransactionLogging, or after
		// importContext with a TRUE value, on this same thread.
		if (LogManager.isTransactionLogging()) {
			StringBuffer sb = new StringBuffer();
			// TID/MID goes between the level and the message, and a missing value prints as empty,
			// so a record with only a TID shows as "tid/ message".
			sb.append(String.format("%1$tF %1$tT.%1$tL <%2$s> %3$s %4$s %6$s/%7$s %5$s\n", new Date(record.getMillis()), Thread.currentThread().getName(),
					record.getLoggerName(), LogManager.toString(record.getLevel()), record.getMessage(),
					StringUtils.defaultString((String) TransactionContext.getValue("TID", (String) null)),
					StringUtils.defaultString((String) TransactionContext.getValue("MID", (String) null))));
			
			if (null != record.getThrown())
				sb.append(ExceptionUtils.getStackTrace(record.getThrown()));

			return sb.toString();
		}

		return super.format(record);
	}
}
