/*
 * Routes the unwrapping and handling of throwables through one shared subclass instance held in
 * SINGLETON, and falls back to plain behaviour while it is null: unwrapping returns the throwable
 * as given, and handling logs it and builds a log key itself.
 */
package com.quaredex.igate.exception;

import com.quaredex.igate.repository.log.AbstractExceptionLog;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.igate.util.PatternUtils;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ExceptionManager<T extends AbstractExceptionLog> {
	
	protected static Log logger = LogFactory.getLog("Exception");
	
	protected static ExceptionManager<? extends AbstractExceptionLog> SINGLETON;
	
	public static Throwable unwrapException(Throwable t) {
		if (null == SINGLETON) {
			return t;
		}
		return SINGLETON.doUnwrapException(t, null);
	}
	
	public static ExceptionLogPK handleException(Throwable t) {
		if (null == SINGLETON) {
			if (logger.isErrorEnabled()) {
				logger.error(t.getMessage(), t);
			}
			// The key pairs the current time, formatted by PatternUtils, with the IGateException's
			// own uuid when there is one, and with a fresh random UUID otherwise.
			return new ExceptionLogPK(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()), 
					(t instanceof IGateException ? ((IGateException)t).uuid : UUID.randomUUID().toString()));
		} else {
			return SINGLETON.doHandleException(t);
		}
	}
	
	protected abstract Throwable doUnwrapException(Throwable t, Map<String, String> props);
	protected abstract ExceptionLogPK doHandleException(Throwable t);
}
