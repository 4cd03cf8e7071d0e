/*
 * Checked failure from a task. It carries the unwrapped cause and the key of the related exception
 * log entry.
 */
package com.quaredex.igate.scheduler;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.repository.log.ExceptionLogPK;

public class TaskException extends Exception {

	private static final long serialVersionUID = -8492084947783129799L;

	/**
	 * Package-private, so scheduler code can reach the log key directly.
	 */
	final ExceptionLogPK exceptionLogPK;

	public TaskException(Throwable cause, ExceptionLogPK exceptionLogPK) {
		super(ExceptionManager.unwrapException(cause));
		this.exceptionLogPK = exceptionLogPK;
	}
}
