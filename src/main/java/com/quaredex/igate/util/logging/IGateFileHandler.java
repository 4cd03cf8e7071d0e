/*
 * Appends log records to one file per time period, named from logPrefix plus a date suffix whose
 * precision follows the rolling mode. doPublish reopens the file when a record reaches nextCheck,
 * the start of the next period. Each reopen also queues a task on ThreadPoolManager's executor
 * that deletes this handler's .log.gz archives older than longDuration days and gzips .log files
 * older than shortDuration days.
 */
package com.quaredex.igate.util.logging;

import com.quaredex.igate.thread.ThreadPoolManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.PropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;

public class IGateFileHandler extends IGateHandler {

	public static enum RollingMode {
		Day,
		HalfDay,
		QuarterDay,
		Hour,
		HalfHour,
		TenMinute,
		Minute
	}

	protected final Path logPrefix;
	protected final RollingMode rollingMode;
	protected final FastDateFormat dateFormat;
	protected final int longDuration;
	protected final int shortDuration;
	protected Writer writer;
	/**
	 * End of the current period in epoch millis; it starts at zero, so the first record opens a
	 * file.
	 */
	private long nextCheck;

	public IGateFileHandler(String name, PropertySources propertySources) throws Exception {
		super(name, propertySources);
		PropertyResolver propertyResolver = new PropertySourcesPropertyResolver(propertySources);

		logPrefix = Paths.get(propertyResolver.getRequiredProperty("handler." + name + ".logPrefix"));
		// The default is computed even when the handler property is set, so an unknown
		// igate.log.rolling value throws from valueOf regardless.
		rollingMode = propertyResolver.getProperty("handler." + name + ".rollingMode", RollingMode.class, RollingMode.valueOf(System.getProperty("igate.log.rolling", "Day")));

		// The suffix is coarser than some periods: HalfDay and QuarterDay files carry the period's
		// start hour, HalfHour and TenMinute files its start minute.
		switch (rollingMode) {
		case Day:
			dateFormat = FastDateFormat.getInstance(".yyyy-MM-dd");
			break;
		case HalfDay:
		case QuarterDay:
		case Hour:
			dateFormat = FastDateFormat.getInstance(".yyyy-MM-dd_HH");
			break;
		case HalfHour:
		case TenMinute:
		case Minute:
			dateFormat = FastDateFormat.getInstance(".yyyy-MM-dd_HH-mm");
			break;
		default:
			throw new IllegalArgumentException(rollingMode.name());
		}
		
		longDuration = propertyResolver.getProperty("handler." + name + ".longDuration", Integer.class, Integer.getInteger("igate.log.save.long", 35));
		shortDuration = propertyResolver.getProperty("handler." + name + ".shortDuration", Integer.class, Integer.getInteger("igate.log.save.short", 7));
	}

	public void close() {
		try {
			closeFile();

		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
	}

	protected Path getFilePath(long now) {
		// With prefix logs/app in Day mode this gives logs/app.yyyy-MM-dd.log, in the prefix's own
		// directory.
		return logPrefix.getParent().resolve(logPrefix.getFileName() + dateFormat.format(now) + ".log");
	}

	protected void openFile() throws IOException {
		closeFile();

		// nextCheck already points at the next period, so stepping back one period gives the
		// current period's start: in Hour mode a record at 10:17 sets nextCheck to 11:00, and the
		// file is named for 10:00.
		final long now = getOldTime(0, nextCheck);

		try {
			Path path = getFilePath(now);

			// 실 로그파일 디렉터리 생성
			Files.createDirectories(path.getParent());

			// 실 로그파일 생성
			writer = new OutputStreamWriter(Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND));

		} finally {
			// Cleanup is queued in finally, so it is scheduled even when opening the file fails.
			try {
				// 전체적인 로그 삭제/압축 수행
				ThreadPoolManager.executorService.execute(() -> {
					final List<Path> log = new LinkedList<>();
					final List<Path> logGz = new LinkedList<>();

					// The filter keeps only names with this prefix and the expected suffix length,
					// so files with other prefixes are left alone.
					try (DirectoryStream<Path> ds = Files.newDirectoryStream(logPrefix.getParent(), this::isLogFile)) {
						for (Path pg : ds) {
							if (pg.getFileName().toString().endsWith(".log")) {
								log.add(pg);

							} else {
								logGz.add(pg);
							}
						}

					} catch (Throwable t) {
						t.printStackTrace(System.err);
					}

					// Archives are pruned before logs are compressed, so .gz files made in this
					// run are not in logGz and survive this pass.
					if (!logGz.isEmpty()) {
						deleteOld(now, logGz);
					}

					if (!log.isEmpty()) {
						compressOld(now, log);
					}
				});

			} catch (Throwable t) {
				t.printStackTrace(System.err);
			}
		}
	}

	protected void closeFile() throws IOException {
		if (null != writer) {
			try {
				writer.close();

			} finally {
				writer = null;
			}
		}
	}

	@Override
	protected void doPublish(LogRecord record) {
		// A null writer also forces a reopen, so after a failed open each new record retries.
		if (record.getMillis() >= nextCheck || null == writer) {
			nextCheck = getNextCheckMillis(record.getMillis());

			try {
				openFile();

			} catch (Throwable t) {
				t.printStackTrace(System.err);

				// With no file open the record is dropped.
				if (null == writer) {
					return;
				}
			}
		}

		try {
			writer.write(formatter.format(record));

			writer.flush();

		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
	}

	/**
	 * Returns the start of the period after now in the system time zone: QuarterDay at 13:40
	 * rounds hour 13 down to 12 and yields 18:00, while 19:00 yields the next midnight; TenMinute
	 * at 10:47 yields 10:50.
	 */
	protected long getNextCheckMillis(long now) {
		ZonedDateTime zonedDateTime = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault());

		switch (rollingMode) {
		case Day:
			zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.DAYS).plusDays(1);
			break;
		case HalfDay:
			zonedDateTime = 12 > zonedDateTime.getHour() ? zonedDateTime.truncatedTo(ChronoUnit.HOURS).withHour(12) : zonedDateTime.truncatedTo(ChronoUnit.DAYS).plusDays(1);
			break;
		case QuarterDay:
			int hour = zonedDateTime.getHour() / 6 * 6;

			zonedDateTime = 18 > hour ? zonedDateTime.truncatedTo(ChronoUnit.HOURS).withHour(hour + 6) : zonedDateTime.truncatedTo(ChronoUnit.DAYS).plusDays(1);
			break;
		case Hour:
			zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.HOURS).plusHours(1);
			break;
		case HalfHour:
			zonedDateTime = 30 > zonedDateTime.getMinute() ? zonedDateTime.truncatedTo(ChronoUnit.MINUTES).withMinute(30) : zonedDateTime.truncatedTo(ChronoUnit.HOURS).plusHours(1);
			break;
		case TenMinute:
			int min = zonedDateTime.getMinute() / 10 * 10;

			zonedDateTime = 50 > min ? zonedDateTime.truncatedTo(ChronoUnit.MINUTES).withMinute(min + 10) : zonedDateTime.truncatedTo(ChronoUnit.HOURS).plusHours(1);
			break;
		case Minute:
			zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
			break;
		default:
			throw new IllegalArgumentException(rollingMode.name());
		}

		return zonedDateTime.toEpochSecond() * 1000;
	}

	/**
	 * Steps back duration days plus one rolling period; openFile passes duration 0 to get the
	 * current period's start.
	 */
	protected long getOldTime(int duration, long currentTime) {
		currentTime -= 86400000L * duration;

		switch (rollingMode) {
		case Day:
			currentTime -= 86400000L;
			break;
		case HalfDay:
			currentTime -= 43200000;
			break;
		case QuarterDay:
			currentTime -= 21600000;
			break;
		case Hour:
			currentTime -= 3600000;
			break;
		case HalfHour:
			currentTime -= 1800000;
			break;
		case TenMinute:
			currentTime -= 600000;
			break;
		case Minute:
			currentTime -= 60000;
			break;
		default:
			throw new IllegalArgumentException(rollingMode.name());
		}

		return currentTime;
	}

	protected boolean isLogFile(Path file) {
		if (Files.isDirectory(file)) {
			return false;
		}

		final String logName = logPrefix.getFileName().toString();
		final String name = file.getFileName().toString();

		if (!name.startsWith(logName + ".")) {
			return false;
		}

		int len = logName.length();

		// Suffix lengths: ".yyyy-MM-dd" is 11 characters, adding "_HH" makes 14 and "-mm" makes
		// 17; the ".log" or ".log.gz" ending then adds 4 or 7.
		switch (rollingMode) {
		case Day:
			len += 11;
			break;
		case HalfDay:
		case QuarterDay:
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
			return len + 4 == name.length();

		} else if (name.endsWith(".log.gz")) {
			return len + 7 == name.length();
		}

		return false;
	}

	/**
	 * Both cleanup methods lock this handler, so tasks from overlapping reopens run one at a time;
	 * publish uses a separate lock and is not blocked by them.
	 */
	protected synchronized void deleteOld(long now, List<Path> logGz) {
		// In Day mode with longDuration 35 this steps back 36 days, then moves forward to the
		// start of the 35th day back. Paths compare as text, and a fixed prefix plus date suffix
		// sorts chronologically; the cutoff period's own .log.gz sorts after the .log name and is
		// kept.
		Path pathOld = getFilePath(getNextCheckMillis(getOldTime(longDuration, now)));

		for (Path path : logGz) {
			if (0 < pathOld.compareTo(path)) {
				try {
					Files.delete(path);

				} catch (Throwable t) {
					t.printStackTrace(System.err);
				}
			}
		}
	}

	protected synchronized void compressOld(long now, List<Path> log) {
		Path pathOld = getFilePath(getNextCheckMillis(getOldTime(shortDuration, now)));

		for (Path path : log) {
			if (0 < pathOld.compareTo(path)) {
				// When longDuration is not above shortDuration an archive would already be past
				// its deletion age, so the .log is deleted without compressing.
				if (longDuration > shortDuration) {
					try (InputStream fis = Files.newInputStream(path);
							GZIPOutputStream gout = new GZIPOutputStream(Files.newOutputStream(path.getParent().resolve(path.getFileName().toString() + ".gz")), 4096)) {
						IOUtils.copyLarge(fis, gout);
					} catch (Throwable t) {
						t.printStackTrace(System.err);
						continue;
					}
				}

				try {
					// The source is deleted only if compression, when done, succeeded.
					Files.delete(path);

				} catch (Throwable t) {
					t.printStackTrace(System.err);
				}
			}
		}
	}
}
