package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.repository.log.TraceLog;
import com.quaredex.igate.repository.meta.Activity;

/**
 * The "LoggingTrace" activity: ships the trace logs of this instance to the iLogger instances.
 */
public class LoggingTrace extends AbstractLoggingTrace<TraceLog> {

	/**
	 * Fixes the log type of AbstractLoggingTrace to TraceLog, as both the type argument and the
	 * class passed up.
	 */
	public LoggingTrace(Activity meta) {
		super(meta, TraceLog.class);
	}
}
