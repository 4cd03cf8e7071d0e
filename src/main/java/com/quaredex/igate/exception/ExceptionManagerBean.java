package com.quaredex.igate.exception;

import com.quaredex.igate.repository.log.ExceptionLog;

/**
 * The runtime's exception manager: exception logs go to IGT_EXCEPTION_LOG, with nothing more done per
 * exception.
 */
public class ExceptionManagerBean extends AbstractExceptionManager<ExceptionLog> {

	/**
	 * Saves the exceptions as {@link ExceptionLog} rows.
	 */
	public ExceptionManagerBean() {
		super(ExceptionLog.class);
	}

	/**
	 * Nothing extra is done here; the queued row is the only record besides the error log line.
	 */
	@Override
	protected void handledException(ExceptionLog exceptionLog, Throwable th) {
	}
}
