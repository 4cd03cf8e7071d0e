package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.ExceptionLog;

import org.springframework.stereotype.Repository;

/**
 * The exception log rows (IGT_EXCEPTION_LOG) in the log database.
 */
@Repository
public class ExceptionLogRepository extends AbstractExceptionLogRepository<ExceptionLog> {

	/**
	 * The entity class tells the base repository which rows to map.
	 */
	public ExceptionLogRepository() {
		super(ExceptionLog.class);
	}
}
