/*
 * Sender loop run by each BaseLoggingTrace thread: it takes entries from the shared queue and
 * passes them to `sendToRemote` until the stop flag is set. It then writes every entry still
 * queued to spill files.
 */
package com.quaredex.igate.activity.adapter;

import java.io.Serializable;

import org.apache.commons.logging.Log;

public abstract class BaseLoggingTraceRunnable<T extends Serializable> implements Runnable {
	protected final BaseLoggingTrace<T> baseLoggingTrace;
	protected final Log logger;

	public BaseLoggingTraceRunnable(BaseLoggingTrace<T> baseLoggingTrace) {
		super();

		this.baseLoggingTrace = baseLoggingTrace;
		this.logger = baseLoggingTrace.getLog();
	}

	@Override
	public void run() {
		while (!baseLoggingTrace.isStoped()) {
			try {
				T traceLog = baseLoggingTrace.takeTraceLog();

				if (null != traceLog) {
					try {
						sendToRemote(traceLog);
					} catch (Throwable th) {
						// A failed entry goes back to the head of the queue, or to disk if the
						// queue is full. Errors are rethrown only to reach the outer catch, which
						// logs them and keeps the loop running.
						if (!baseLoggingTrace.rollbackTraceLog(traceLog))
							baseLoggingTrace.writeTraceLogError(traceLog);

						if (!(th instanceof Exception))
							throw th;
					}
				}
			} catch (Throwable th) {
				if (logger.isErrorEnabled())
					logger.error(th.getMessage(), th);
			}
		}

		// After stop, entries left in the queue are written to disk rather than sent, so recovery
		// can requeue them later.
		for (;;) {
			T traceLog = baseLoggingTrace.pollTraceLog();

			if (null == traceLog)
				break;

			baseLoggingTrace.writeTraceLogError(traceLog);
		}
	}

	protected abstract void sendToRemote(T traceLog) throws Exception;
}
