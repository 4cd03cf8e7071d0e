/*
 * Buffers trace entries in a bounded in-memory queue and lets a fixed pool of sender threads drain
 * it, spilling entries to serialized files under a date/time directory tree whenever the queue
 * cannot hold them. Subclasses build entries, name their files and supply the sender runnable.
 * `execute` feeds the queue. `writeTraceLogError` writes the spill files. `runRecovery`, scheduled
 * every second by `afterPropertiesSet`, reads spill files back into the queue. `writeLock` keeps
 * writes and recovery scans of a time directory apart. `destroy` raises the stop flag so senders
 * flush what is left to disk.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.PatternUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class BaseLoggingTrace<T extends Serializable> extends AbstractActivity implements InitializingBean, DisposableBean {
	/**
	 * The digit counts let recovery accept only directories whose names are exactly eight or six
	 * digits, matching the split done in writeTraceLogError.
	 */
	protected final Pattern patternDate = Pattern.compile("\\d{8}"), patternTime = Pattern.compile("\\d{6}");
	protected final File queueDir;
	protected final ReentrantLock writeLock = new ReentrantLock();
	/**
	 * Set while a recovery pass is in progress so a second call returns at once instead of
	 * scanning the same files concurrently.
	 */
	private final AtomicBoolean recovery = new AtomicBoolean(false);
	private BlockingDeque<T> logQueue;
	private long joinTimeout;
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();;
	private ScheduledFuture<?> scheduledFuture;
	private List<Thread> threadSender = new LinkedList<>();
	/**
	 * Remembers that the previous offer was rejected, so onQueueFull fires once per run of
	 * rejections rather than for every dropped entry.
	 */
	private boolean queueFulled = false;
	private volatile boolean isStop = false;

	/**
	 * Sender threads are started here, before afterPropertiesSet, so createSender runs during
	 * construction; threadMax of zero or less starts none and leaves the queue to be drained only
	 * by spill files.
	 */
	public BaseLoggingTrace(Activity meta, File queueDir, int queueMax, int threadMax, long joinTimeout) {
		super(meta);

		this.queueDir = queueDir;
		this.joinTimeout = joinTimeout;
		this.logQueue = new LinkedBlockingDeque<>(queueMax);
		for (int idx = 0; threadMax > idx; ++idx) {
			Thread thread = new Thread(createSender(), getId() + "#" + idx);

			thread.start();

			this.threadSender.add(thread);
		}
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Never blocks the caller: a full queue diverts the entry to disk, and any failure is logged
	 * and handed to ExceptionManager, so the method returns 0 in every case.
	 */
	@Override
	public int execute(Object... args) throws Exception {
		try {
			T traceLog = makeLogEntry(args);

			if (null != traceLog) {
				if (!logQueue.offer(traceLog)) {
					writeTraceLogError(traceLog);

					if (!queueFulled) {
						onQueueFull(traceLog);

						queueFulled = true;
					}
				} else
					queueFulled = false;
			}
		} catch (Throwable th) {
			if (logger.isErrorEnabled())
				logger.error(th.getMessage(), th);

			ExceptionManager.handleException(new IGateActivityException(getId(), th,
					"EGRT0041",
					"[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { "", "", getId() }));
		}

		return 0;
	}

	/**
	 * The recovery task starts immediately and repeats each second, so entries spilled in an
	 * earlier run are requeued soon after startup.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		queueDir.mkdirs();

		scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> runRecovery(), 0L, 1L, TimeUnit.SECONDS);
	}

	@Override
	public void destroy() throws Exception {
		if (null != scheduledFuture)
			scheduledFuture.cancel(true);
		scheduledExecutorService.shutdown();

		isStop = true;

		// One deadline is shared by all joins: with joinTimeout 5000, if the first thread takes
		// 3000 ms, the second waits at most 2000 ms and later threads are not joined at all.
		final long tmout = System.currentTimeMillis() + joinTimeout;

		for (Thread thread : threadSender) {
			final long curr = System.currentTimeMillis();

			if (curr >= tmout)
				break;

			thread.join(tmout - curr);
		}
	}

	protected Log getLog() {
		return logger;
	}

	protected boolean isStoped() {
		return isStop;
	}

	/**
	 * Waits at most one second, which lets sender loops recheck the stop flag at least that often;
	 * returns null on timeout.
	 */
	@SuppressWarnings("unchecked")
	protected T takeTraceLog() throws InterruptedException {
		return (T) logQueue.poll(1L, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	protected T pollTraceLog() {
		return (T) logQueue.poll();
	}

	/**
	 * Puts a failed entry back at the head so it is retried before newer entries; returns false
	 * when the queue is full.
	 */
	protected boolean rollbackTraceLog(T traceLog) {
		return logQueue.offerFirst(traceLog);
	}

	protected abstract T makeLogEntry(Object... args);

	protected void writeTraceLogError(T traceLog) {
		// The first eight characters of the formatted time name the date directory and the
		// remainder names the time directory beneath it.
		String logTime = PatternUtils.dateFormatStandard.format(getTraceLogFileTime(traceLog)), logDate = logTime.substring(0, 8);

		logTime = logTime.substring(8);

		writeLock.lock();

		File file;

		try {
			file = new File(queueDir, logDate);

			file.mkdir();

			file = new File(file, logTime);

			file.mkdir();

			file = new File(file, getTraceLogFileName(traceLog) + ".err");

			// An existing file for the same name is kept as is; this return, like the one after a
			// successful write, skips the delete below, which is reached only when writing fails.
			if (file.exists())
				return;

			try (final ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
				oos.writeObject(traceLog);

				return;
			} catch (Throwable t) {
				if (logger.isWarnEnabled())
					logger.warn(t.getMessage(), t);
			}
		} finally {
			writeLock.unlock();
		}

		// Remove the partially written file
		try {
			file.delete();
		} catch (Throwable t) {
			if (logger.isErrorEnabled())
				logger.error(t.getMessage(), t);
		}
	}

	protected abstract String getTraceLogFileName(T traceLog);

	protected abstract long getTraceLogFileTime(T traceLog);

	protected abstract void onQueueFull(T traceLog);

	protected abstract BaseLoggingTraceRunnable<T> createSender();

	@SuppressWarnings("unchecked")
	protected void runRecovery() {
		// getAndSet makes the check and the claim one step, so only one caller proceeds until the
		// finally block clears the flag.
		if (recovery.getAndSet(true))
			return;

		try {
			try (final DirectoryStream<Path> files = Files.newDirectoryStream(queueDir.toPath(), (entry) -> Files.isDirectory(entry) && patternDate.matcher(entry.getFileName().toString()).matches())) {
				for (Path file : files) {
					boolean allDone = true;

					try (final DirectoryStream<Path> times = Files.newDirectoryStream(file, (entry) -> Files.isDirectory(entry) && patternTime.matcher(entry.getFileName().toString()).matches())) {
						for (Path time : times) {
							boolean done = true;

							// Held for the whole time directory so a concurrent writeTraceLogError
							// cannot add a file while it is being scanned and possibly deleted.
							writeLock.lock();

							try {
								try (final DirectoryStream<Path> logs = Files.newDirectoryStream(time, "*.err")) {
									for (Path log : logs) {
										if (Thread.interrupted())
											break;

										try (final ObjectInputStream ois = new ObjectInputStream(new FileInputStream(log.toFile()))) {
											// A full queue stops this directory and keeps its
											// remaining files for the next pass; the file just
											// read is not deleted, so it is read again later.
											if (!logQueue.offer((T) ois.readObject())) {
												done = false;

												break;
											}
										} catch (IOException | ClassNotFoundException th) {
											// An unreadable file is left on disk and marks the
											// directory unfinished, but the scan continues with
											// the next file.
											done = false;

											if (logger.isWarnEnabled())
												logger.warn(th.getMessage(), th);

											continue;
										}

										Files.delete(log);
									}
								}

								// A time directory is removed only when every file in it was
								// requeued; a date directory is removed only when all its time
								// directories were.
								if (done)
									Files.delete(time);
								else
									allDone = false;
							} finally {
								writeLock.unlock();
							}
						}
					}

					if (allDone)
						Files.delete(file);
				}
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled())
				logger.warn(th.getMessage(), th);

			ExceptionManager.handleException(th);
		} finally {
			recovery.set(false);
		}
	}
}
