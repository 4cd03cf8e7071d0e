package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.ExceptionLog;

import org.springframework.stereotype.Service;

/**
 * The service of the exception log screen.
 */
@Service
public class ExceptionLogService extends AbstractExceptionLogService<ExceptionLog> {
}
