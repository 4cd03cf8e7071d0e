/*
 * Formats each event with one of two pattern layouts, chosen per thread by the _TransactionThread
 * MDC flag: the transaction pattern when the flag is true, otherwise the conversion pattern.
 */
package com.quaredex.igate.util.logging;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Layout;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;

public class IGateLayout extends Layout {

	private EnhancedPatternLayout conversionLayout = new EnhancedPatternLayout();

	private EnhancedPatternLayout transactionLayout = new EnhancedPatternLayout();

	public void setConversionPattern(String conversionPattern) {
		conversionLayout.setConversionPattern(conversionPattern);
	}

	public void setTransactionPattern(String transactionPattern) {
		transactionLayout.setConversionPattern(transactionPattern);
	}

	@Override
	public void activateOptions() {
	}

	@Override
	public String format(LoggingEvent event) {
		Boolean isTransaction = (Boolean) MDC.get("_TransactionThread");

		// A missing flag counts as false.
		if ((null != isTransaction) && isTransaction) {
			return transactionLayout.format(event);
		} else {
			return conversionLayout.format(event);
		}
	}

	/**
	 * Returning true tells appenders that this layout does not render throwables, so they write
	 * the stack trace lines themselves.
	 */
	@Override
	public boolean ignoresThrowable() {
		return true;
	}

}
