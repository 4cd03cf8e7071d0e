/*
 * Exception-log service that takes its repository from the injected
 * AbstractExceptionLogRepository. Its listEntire forwards the filter to that repository's
 * listEntire, which returns rows with the full exception text and stack.
 */
package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.AbstractExceptionLog;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.imanager.service.LogService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractExceptionLogService<T extends AbstractExceptionLog> extends LogService<ExceptionLogPK, T> {

	@Autowired
	public void setExceptionLogRepository(AbstractExceptionLogRepository exceptionLogRepository) {
		setRepository(exceptionLogRepository);
	}

	public List<T> listEntire(T exceptionLog) throws Exception {
		return ((AbstractExceptionLogRepository<T>) repository).listEntire(exceptionLog);
	}

}
