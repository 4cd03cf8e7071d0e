/*
 * Routes each event by thread-local MDC markers. Transaction threads write to this appender's own
 * file and, when _IpLog names an address, also to that address's appender. Threads carrying
 * _JobLogName write only to that job's appender, and all other threads write to the main file.
 * Per-job and per-address appenders are created on first start, shared across threads by reference
 * count and closed when the last user stops. Each start must be paired with a stop on the same
 * thread, because stop reads the name back from that thread's MDC.
 */
package com.quaredex.igate.util.logging;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.util.Assert;

public class IGateTransactionAppender extends IGateFileAppender {

	/**
	 * Pairs a child appender with its count of active starts; ref is changed only while holding
	 * the owning map's lock.
	 */
	private static class AppenderRef {
		final Appender appender;
		int ref = 0;

		public AppenderRef(Appender appender) {
			super();
			this.appender = appender;
		}
	}

	/**
	 * Job files roll daily unless setJobRollingMode changes it; address files use the main rolling
	 * mode.
	 */
	private RollingMode jobRollingMode = RollingMode.Day;

	private Map<String, AppenderRef> jobAppenderMap = new HashMap<>();

	private Map<String, AppenderRef> ipAppenderMap = new HashMap<>();

	public void setJobRollingMode(String rollingMode) {
		this.jobRollingMode = RollingMode.valueOf(rollingMode);
	}

	@Override
	public void doAppend(LoggingEvent event) {
		Boolean isTransaction = (Boolean) MDC.get("_TransactionThread");
		if ((null != isTransaction) && isTransaction) {
			super.doAppend(event);

			String ipLogName = (String) MDC.get("_IpLog");

			if (null != ipLogName) {
				// This read is under the same lock that start and stop use to change the map.
				AppenderRef ipAppender;
				synchronized (ipAppenderMap) {
					ipAppender = ipAppenderMap.get(ipLogName);
				}

				if (null != ipAppender) {
					ipAppender.appender.doAppend(event);
				}
			}

			return;
		}

		String jobName = (String) MDC.get("_JobLogName");

		if (null != jobName) {
			AppenderRef jobAppender;
			synchronized (jobAppenderMap) {
				jobAppender = jobAppenderMap.get(jobName);
			}

			// If the job has no appender, the event is dropped rather than written to the main
			// file.
			if (null != jobAppender) {
				jobAppender.appender.doAppend(event);
			}

			return;
		}

		super.doAppend(event);
	}

	@Override
	public void close() {
		super.close();

		// Child appenders are closed and the maps emptied under their locks, so a later stop finds
		// nothing to release.
		synchronized (jobAppenderMap) {
			for (AppenderRef jobAppender : jobAppenderMap.values()) {
				if (null != jobAppender) {
					jobAppender.appender.close();
				}
			}
			jobAppenderMap.clear();
		}

		synchronized (ipAppenderMap) {
			for (AppenderRef ipAppender : ipAppenderMap.values()) {
				if (null != ipAppender) {
					ipAppender.appender.close();
				}
			}
			ipAppenderMap.clear();
		}
	}

	/**
	 * Job appenders write to logDir/Job under the name jobName-logName and reuse this appender's
	 * buffering and layout. A job named batch under main file app writes
	 * Job/batch-app.yyyy-MM-dd.log in the default Day mode. The setters run before setFile because
	 * setFile builds the path from them.
	 */
	void startJobLogging(String jobName, Level level) {
		Assert.notNull(jobName, "jobName is null");

		// closed is the inherited flag set by close; once it is set, no child appender is created
		// and the MDC is left unchanged.
		if (closed) {
			LogLog.error("Attempted to append to closed appender named [" + name + "].");
			return;
		}

		synchronized (jobAppenderMap) {
			AppenderRef jobAppender = jobAppenderMap.get(jobName);

			if (null == jobAppender) {
				IGateFileAppender appender = new IGateFileAppender();
				appender.setBufferedIO(bufferedIO);
				appender.setBufferSize(bufferSize);
				appender.setLogDir(logDir);
				appender.setLogPrefix("Job");
				appender.setRollingMode(jobRollingMode.toString());
				appender.setFile(jobName + "-" + logName);
				appender.setLayout(layout);
				appender.activateOptions();

				jobAppender = new AppenderRef(appender);
				jobAppenderMap.put(jobName, jobAppender);
			}

			++jobAppender.ref;
		}

		MDC.put("_JobLogName", jobName);

		// A null level removes any earlier override, so the root logger falls back to its own
		// level.
		if (null != level) {
			MDC.put("_JobLogLevel", level);
		} else {
			MDC.remove("_JobLogLevel");
		}
	}

	/**
	 * The MDC keys are cleared first, so this thread stops routing to the job even if the appender
	 * stays shared. The appender is closed outside the lock, after its removal from the map, so no
	 * later lookup can return it.
	 */
	void stopJobLogging() {
		MDC.remove("_JobLogLevel");

		String jobName = (String) MDC.get("_JobLogName");
		MDC.remove("_JobLogName");

		if (null == jobName) {
			return;
		}

		AppenderRef jobAppender = null;

		synchronized (jobAppenderMap) {
			jobAppender = jobAppenderMap.get(jobName);

			if (null == jobAppender) {
				return;
			}

			--jobAppender.ref;

			// If two threads started job X, the first stop drops ref to 1 and keeps the appender
			// open; the second drops it to 0, removes it and closes it.
			if (0 >= jobAppender.ref) {
				jobAppenderMap.remove(jobName);
			} else {
				jobAppender = null;
			}
		}

		if (null != jobAppender) {
			jobAppender.appender.close();
		}
	}

	/**
	 * Works like startJobLogging, but under logDir/IP, with the address as the file name and the
	 * main rolling mode; it sets no level.
	 */
	void startIpLogging(String address) {
		Assert.notNull(address, "address is null");

		if (closed) {
			LogLog.error("Attempted to append to closed appender named [" + name + "].");
			return;
		}

		synchronized (ipAppenderMap) {
			AppenderRef ipAppender = ipAppenderMap.get(address);

			if (null == ipAppender) {
				IGateFileAppender appender = new IGateFileAppender();
				appender.setBufferedIO(bufferedIO);
				appender.setBufferSize(bufferSize);
				appender.setLogDir(logDir);
				appender.setLogPrefix("IP");
				appender.setRollingMode(rollingMode.toString());
				appender.setFile(address);
				appender.setLayout(layout);
				appender.activateOptions();

				ipAppender = new AppenderRef(appender);
				ipAppenderMap.put(address, ipAppender);
			}

			++ipAppender.ref;
		}

		MDC.put("_IpLog", address);
	}

	void stopIpLogging() {
		String address = (String) MDC.get("_IpLog");
		MDC.remove("_IpLog");

		if (null == address) {
			return;
		}

		AppenderRef ipAppender = null;

		synchronized (ipAppenderMap) {
			ipAppender = ipAppenderMap.get(address);

			if (null == ipAppender) {
				return;
			}

			--ipAppender.ref;

			if (0 >= ipAppender.ref) {
				ipAppenderMap.remove(address);
			} else {
				ipAppender = null;
			}
		}

		if (null != ipAppender) {
			ipAppender.appender.close();
		}
	}

}
