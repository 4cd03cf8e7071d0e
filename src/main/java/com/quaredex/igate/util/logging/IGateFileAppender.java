/*
 * Writes log4j events to a time-stamped file under logDir/logPrefix and switches to a new file
 * once the clock passes the next period boundary of the rolling mode. setFile builds the first
 * name and schedules the first boundary. subAppend checks that boundary on each event and reopens
 * the file through rollOver. After writing the event, it hands housekeeping to a background task.
 * That task deletes .log.gz files older than the long retention and compresses or deletes .log
 * files older than the short one. setRollingMode, setLogDir and setLogPrefix must run before
 * setFile, since the path, name format and boundary arithmetic use them.
 */
package com.quaredex.igate.util.logging;

import com.quaredex.igate.thread.ThreadPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

public class IGateFileAppender extends FileAppender {

	public enum RollingMode {
		Day, HalfDay, Hour, HalfHour, TenMinute, Minute
	}

	/**
	 * Defaults to the igate.log.dir system property; setLogDir replaces it.
	 */
	protected String logDir = System.getProperty("igate.log.dir");

	protected String logPrefix;

	protected String logName;

	protected RollingMode rollingMode;

	protected FastDateFormat dateFormat;

	/**
	 * Epoch millisecond of the next period boundary; the first event at or after it triggers a
	 * roll-over.
	 */
	private long nextCheck;

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public void setLogPrefix(String logPrefix) {
		this.logPrefix = logPrefix;
	}

	/**
	 * The name suffix only has the precision its mode needs: HalfDay shares the hourly pattern and
	 * HalfHour and TenMinute share the minute pattern, so those file names carry the hour or
	 * minute the file was opened. An unknown name already fails in valueOf with
	 * IllegalArgumentException.
	 */
	public void setRollingMode(String mode) {
		rollingMode = RollingMode.valueOf(mode);

		switch (rollingMode) {
		case Day:
			dateFormat = FastDateFormat.getInstance(".yyyy-MM-dd");
			break;
		case HalfDay:
		case Hour:
			dateFormat = FastDateFormat.getInstance(".yyyy-MM-dd_HH");
			break;
		case HalfHour:
		case TenMinute:
		case Minute:
			dateFormat = FastDateFormat.getInstance(".yyyy-MM-dd_HH-mm");
			break;
		default:
			throw new IllegalArgumentException(mode);
		}
	}

	@Override
	public void setFile(String file) {
		logName = file;

		long now = System.currentTimeMillis();

		super.setFile(
			logDir + File.separator + logPrefix + File.separator + logName + dateFormat.format(now) + ".log"
		);

		nextCheck = getNextCheckMillis(now);

		processOld(now);
	}

	@Override
	public void activateOptions() {
		// logName is only set by setFile, so null means no File option was configured; the parent
		// activation still runs.
		if (null == logName) {
			LogLog.error("Either File options are not set for appender [" + name + "].");
		}

		super.activateOptions();
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		boolean rollOvered = false;

		long now = System.currentTimeMillis();
		if (now >= nextCheck) {
			// nextCheck moves forward before rollOver, so a failed roll-over is not retried until
			// the following boundary.
			nextCheck = getNextCheckMillis(now);

			try {
				rollOver(now);
			} catch (IOException ioe) {
				LogLog.error("rollOver() failed.", ioe);
			}

			rollOvered = true;
		}

		super.subAppend(event);

		if (rollOvered) {
			processOld(now);
		}
	}

	/**
	 * Closes the current file and opens the next in append mode, so a restart within the same
	 * period continues the existing file. An open failure goes to errorHandler instead of being
	 * thrown.
	 */
	protected void rollOver(long now) throws IOException {
		String nextFileName = logDir + File.separator + logPrefix + File.separator + logName + dateFormat.format(now)
				+ ".log";

		closeFile();

		try {
			setFile(nextFileName, true, bufferedIO, bufferSize);
		} catch (IOException e) {
			errorHandler.error("setFile(" + nextFileName + ", true) call failed.");
		}
	}

	/**
	 * Returns the start of the next period in the system time zone. In TenMinute mode at 10:37,
	 * 37/10*10 = 30, which is below 50, so the result is 10:40; at 10:55 min is 50 and the result
	 * is 11:00. Truncation drops seconds, and toEpochSecond()*1000 drops milliseconds.
	 */
	protected long getNextCheckMillis(long now) {
		ZonedDateTime zonedDateTime = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault());

		switch (rollingMode) {
		case Day:
			zonedDateTime = zonedDateTime.plusDays(1L).truncatedTo(ChronoUnit.DAYS);
			break;
		case HalfDay:
			if (12 > zonedDateTime.getHour()) {
				zonedDateTime = zonedDateTime.withHour(12).truncatedTo(ChronoUnit.HOURS);
			} else {
				zonedDateTime = zonedDateTime.plusDays(1L).truncatedTo(ChronoUnit.DAYS);
			}
			break;
		case Hour:
			zonedDateTime = zonedDateTime.plusHours(1L).truncatedTo(ChronoUnit.HOURS);
			break;
		case HalfHour:
			if (30 > zonedDateTime.getMinute()) {
				zonedDateTime = zonedDateTime.withMinute(30).truncatedTo(ChronoUnit.MINUTES);
			} else {
				zonedDateTime = zonedDateTime.plusHours(1L).truncatedTo(ChronoUnit.HOURS);
			}
			break;
		case TenMinute:
			int min = zonedDateTime.getMinute() / 10 * 10;
			if (50 > min) {
				zonedDateTime = zonedDateTime.withMinute(min + 10).truncatedTo(ChronoUnit.MINUTES);
			} else {
				zonedDateTime = zonedDateTime.plusHours(1L).truncatedTo(ChronoUnit.HOURS);
			}
			break;
		case Minute:
			zonedDateTime = zonedDateTime.plusMinutes(1L).truncatedTo(ChronoUnit.MINUTES);
			break;
		default:
			throw new IllegalArgumentException(rollingMode.toString());
		}

		return zonedDateTime.toEpochSecond() * 1000L;
	}

	/**
	 * Accepts only names of the form logName + suffix + .log or .log.gz and checks the exact
	 * length. The suffix is 11 characters for .yyyy-MM-dd, 14 for .yyyy-MM-dd_HH and 17 for
	 * .yyyy-MM-dd_HH-mm. For logName app in Day mode, a plain log must be 3 + 11 + 4 = 18
	 * characters long.
	 */
	protected boolean isLogFile(Path path) {
		if (Files.isDirectory(path)) {
			return false;
		}

		String name = path.getFileName().toString();
		if (!name.startsWith(logName + ".")) {
			return false;
		}

		int len = logName.length();
		switch (rollingMode) {
		case Day:
			len += 11;
			break;
		case HalfDay:
		case Hour:
			len += 14;
			break;
		case HalfHour:
		case TenMinute:
		case Minute:
			len += 17;
			break;
		default:
			return false;
		}

		if (name.endsWith(".log")) {
			return (len + 4 == name.length());
		} else if (name.endsWith(".log.gz")) {
			return (len + 7 == name.length());
		}

		return false;
	}

	/**
	 * Runs on the shared executor, so scanning, compressing and deleting do not block the logging
	 * thread. If the directory listing fails, only a warning is logged and anything already
	 * collected is still processed. Compressed files are handled before plain ones, so a file
	 * gzipped in this pass is not checked for deletion until a later pass.
	 */
	protected void processOld(long now) {
		ThreadPoolManager.executorService.execute(() -> {
			List<Path> log = new LinkedList<>();
			List<Path> logGz = new LinkedList<>();

			try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(logDir, logPrefix),
					(candidate) -> isLogFile(candidate))) {

				for (Path path : ds) {
					if (path.getFileName().toString().endsWith(".log")) {
						log.add(path);
					} else {
						logGz.add(path);
					}
				}

			} catch (IOException e) {
				LogLog.warn("Fail to newDirectoryStream ", e);
			}

			if (!logGz.isEmpty()) {
				deleteOld(now, logGz);
			}

			if (!log.isEmpty()) {
				compressOld(now, log);
			}
		});
	}

	/**
	 * The cutoff is a file name, not a time. The long retention (igate.log.save.long, default 35
	 * days) is subtracted, rounded up to a boundary and formatted like a real log name. Because
	 * the date suffixes are zero-padded, string order matches time order, and every file sorting
	 * before the cutoff is deleted.
	 */
	protected void deleteOld(long now, List<Path> logGz) {
		// 장기 보관 기간보다 오래된 압축 로그만 삭제한다.
		String name = Paths.get(
			logDir,
			logPrefix,
			logName
				+ dateFormat.format(
					getNextCheckMillis(
						getOldTime(Integer.parseInt(System.getProperty("igate.log.save.long", "35")), now)
					)
				) + ".log.gz"
		).getFileName().toString();

		for (Path path : logGz) {
			if (0 < name.compareTo(path.getFileName().toString())) {
				try {
					Files.delete(path);
				} catch (IOException e) {
					LogLog.warn("Fail to delete " + path.toString(), e);
				}
			}
		}
	}

	/**
	 * synchronized stops two cleanup tasks of this appender from compressing the same files at
	 * once. When the long retention is not longer than the short one, old plain logs are deleted
	 * without being compressed.
	 */
	protected synchronized void compressOld(long now, List<Path> log) {
		final int longDuration = Integer.parseInt(System.getProperty("igate.log.save.long", "35"));
		final int shortDuration = Integer.parseInt(System.getProperty("igate.log.save.short", "7"));

		// 단기 보관 기간보다 오래된 로그만 압축 후 삭제한다.
		String name = Paths.get(
			logDir,
			logPrefix,
			logName + dateFormat.format(
				getNextCheckMillis(
					getOldTime(shortDuration, now)
				)
			) + ".log"
		).getFileName().toString();

		for (Path path : log) {
			if (0 < name.compareTo(path.getFileName().toString())) {
				if (longDuration > shortDuration) {
					// The source is kept when compression fails, so a later cleanup can retry it.
					try (FileInputStream fis = new FileInputStream(path.toFile());
							GZIPOutputStream gout = new GZIPOutputStream(new FileOutputStream(path.toString() + ".gz"), 4096)) {
						IOUtils.copyLarge(fis, gout);
					} catch (Exception e) {
						LogLog.warn("Fail to compress " + path.toString(), e);
						continue;
					}
				}

				try {
					Files.delete(path);
				} catch (IOException e) {
					LogLog.warn("Fail to delete " + path.toString(), e);
				}
			}
		}
	}

	/**
	 * With duration 7 in Hour mode at 10:30, this returns 09:30 seven days earlier.
	 * getNextCheckMillis then rounds that up to 10:00, so that hour's file and all later ones are
	 * kept.
	 */
	protected long getOldTime(int duration, long now) {
		// 보관 일수와 한 주기만큼 이전 시각을 구한다
		now -= 86400000L * duration;

		switch (rollingMode) {
		case Day:
			now -= 86400000L;
			break;
		case HalfDay:
			now -= 43200000L;
			break;
		case Hour:
			now -= 3600000L;
			break;
		case HalfHour:
			now -= 1800000L;
			break;
		case TenMinute:
			now -= 600000L;
			break;
		case Minute:
			now -= 60000L;
			break;
		default:
			break;
		}

		return now;
	}

}
