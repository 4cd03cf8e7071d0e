/*
 * Root logger whose effective level can be overridden per thread: a Level stored under
 * _JobLogLevel in the MDC wins, otherwise the level from setLevel applies, which starts at DEBUG.
 */
package com.quaredex.igate.util.logging;

import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.LogLog;
import org.springframework.util.Assert;

public class IGateRootLogger extends IGateLogger {

	protected volatile Level rootLevel;

	protected IGateRootLogger() {
		super("root");
		setLevel(Level.DEBUG);
	}

	@Override
	public Level getEffectiveLevel() {
		Level level = null;

		try {
			// If reading or casting the MDC value fails, the error is logged and rootLevel is
			// used.
			level = (Level) MDC.get("_JobLogLevel");
		} catch (Throwable t) {
			LogLog.error(t.getMessage(), t);
		}

		return (null != level ? level : rootLevel);
	}

	@Override
	public void setLevel(Level level) {
		Assert.notNull(level, "level is null");
		rootLevel = level;
	}

}
