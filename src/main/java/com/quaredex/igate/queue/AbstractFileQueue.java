package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.PatternUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.ApplicationContext;

/**
 * Base of the file queues. Each push is one file queueDir/&lt;yyyyMMdd&gt;/&lt;HHmmss&gt;/&lt;name&gt;.que holding the
 * serialized {@link QueueValue} and its delivery count; its modification time is the last delivery (0 until
 * the first). The receiver reads the files in name order, claims each by renaming it to
 * &lt;name&gt;.que.&lt;instanceId&gt;, delivers it like {@link MemoryQueue} (retry, expiry, SAF) and deletes it when
 * done; a failed delivery is renamed back for a later retry.
 */
public abstract class AbstractFileQueue extends AbstractQueue {

	/**
	 * Only 8-digit date and 6-digit time directory names are listed, so other entries under
	 * queueDir are never read or deleted.
	 */
	protected final Pattern patternDate = Pattern.compile("\\d{8}");

	protected final Pattern patternTime = Pattern.compile("\\d{6}");

	/** Serializes the numbering of pushes within this instance. */
	protected final ReentrantLock pushLock = new ReentrantLock();

	/**
	 * Reset to the listed file count on every listQueueFiles and moved by one on each save and
	 * delete in between, so it can lag behind during a pass.
	 */
	private final AtomicInteger messageCount = new AtomicInteger();

	/** Set by the subclass constructor. */
	protected File queueDir;

	/** Date and time directory names of the current one-second slot. */
	protected String currentDate;

	protected String currentTime;

	/** Last millisecond of the current slot. */
	protected long currentTimeMillis;

	protected Thread receiver;

	protected AbstractFileQueue(ApplicationContext applicationConext, Adapter adapter) throws IGateAdapterException {
		super(applicationConext, adapter);
	}

	/**
	 * Marks a deployed queue Down, so it can start; undeploying leaves the status as it is.
	 */
	public void setDeployed(boolean deployed) {
		if (deployed)
			setStatus(Status.Down);
	}

	/**
	 * Counts the stored messages as of the receiver's last pass plus the pushes since.
	 */
	@Override
	public int getMessageCount() {
		return this.messageCount.get();
	}

	/**
	 * Moves the current position to the one-second slot of now when now is past the current slot.
	 *
	 * @return true when the slot changed
	 */
	protected boolean updateCurrentPosition(long now) {
		if (now <= this.currentTimeMillis)
			return false;

		String position = PatternUtils.dateFormatStandard.format(now);
		this.currentDate = position.substring(0, 8);
		this.currentTime = position.substring(8);
		// Rounds down to the second and adds 999, e.g. now 1234567 gives 1234999, so every later
		// now up to that millisecond keeps the same slot.
		this.currentTimeMillis = now - now % 1000L + 999L;

		return true;
	}

	/**
	 * Writes the message to queueDir/date/time/fileName through a temporary file, so the receiver never sees
	 * a partial file. A name already taken fails instead of overwriting.
	 */
	protected void saveFileQueue(AdapterParameter adapterParameter, int priority, String date, String time, String fileName) throws IOException {
		File dir = new File(this.queueDir, date + File.separator + time);
		dir.mkdirs();

		Path tmp = new File(dir, fileName + ".tmp").toPath();
		writeQueueFile(tmp, createQueueValue(adapterParameter, priority), 0L);
		try {
			// Fails rather than replaces when the name exists; the temporary file is then removed
			// so it does not stay in the slot.
			Files.move(tmp, tmp.resolveSibling(fileName));
		} catch (IOException e) {
			Files.deleteIfExists(tmp);
			throw e;
		}

		this.messageCount.incrementAndGet();
	}

	protected void writeQueueFile(Path path, QueueValue queueValue, long lastDelivery) throws IOException {
		try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(path))) {
			oos.writeObject(queueValue);
			// The count follows the object so a failed delivery can store its new count;
			// executeQueueFile reads the two back in this same order.
			oos.writeInt(queueValue.deliveryCount);
		}
		// Set after the stream is closed, because the writes update the modification time and
		// would replace the delivery time.
		Files.setLastModifiedTime(path, FileTime.fromMillis(lastDelivery));
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();

		// Claims this instance left behind when it stopped or died are handed back first.
		String claim = ".que." + this.iGateInstance.getInstanceId();
		for (Path path : listQueueFiles())
			if (path.getFileName().toString().endsWith(claim))
				Files.move(path, unclaimed(path));

		// Started after the hand-back, so its first listing already sees those files unclaimed.
		this.receiver = new Thread(this::runReceiver, getId() + "-Receiver");
		this.receiver.start();
	}

	@Override
	protected void doStop() throws Exception {
		// The interrupt only cuts short a sleep or wait. The loop ends because stop has already
		// set a status for which isActive is false.
		if (null != this.receiver)
			this.receiver.interrupt();

		super.doStop();
	}

	/**
	 * Lists the queue files, claimed ones included, in delivery order, and removes the empty directories of
	 * slots more than a minute old.
	 */
	protected List<Path> listQueueFiles() throws IOException {
		// A slot's date plus time name is the same formatted string the cutoff is, so comparing
		// the strings compares the times.
		String cutoff = PatternUtils.dateFormatStandard.format(System.currentTimeMillis() - 60000L);
		List<Path> files = new ArrayList<>();

		for (Path date : listDirectories(this.queueDir.toPath(), this.patternDate)) {
			boolean empty = true;

			for (Path time : listDirectories(date, this.patternTime)) {
				List<Path> names;
				try (Stream<Path> stream = Files.list(time)) {
					// ".tmp" files are still being written. Claimed files are kept so the receiver
					// sees what is in flight. Sorting here, inside sorted date and time
					// directories, gives slot order, then name order.
					names = stream.filter(p -> p.getFileName().toString().contains(".que") && !p.getFileName().toString().endsWith(".tmp")).sorted().collect(Collectors.toList());
				}
				files.addAll(names);

				// Only an empty slot older than a minute is removed, so the current slot that
				// pushes write into is kept.
				if (names.isEmpty() && 0 > (date.getFileName().toString() + time.getFileName()).compareTo(cutoff))
					deleteDirectory(time);
				else
					empty = false;
			}

			if (empty && 0 > date.getFileName().toString().compareTo(cutoff.substring(0, 8)))
				deleteDirectory(date);
		}

		this.messageCount.set(files.size());

		return files;
	}

	private List<Path> listDirectories(Path dir, Pattern pattern) throws IOException {
		if (!Files.isDirectory(dir))
			return new ArrayList<>();

		try (Stream<Path> stream = Files.list(dir)) {
			return stream.filter(p -> Files.isDirectory(p) && pattern.matcher(p.getFileName().toString()).matches()).sorted().collect(Collectors.toList());
		}
	}

	private void deleteDirectory(Path dir) {
		try {
			Files.delete(dir);
		} catch (IOException e) {
			// A push may have just written into it.
			if (this.logger.isDebugEnabled())
				this.logger.debug(e.getMessage(), e);
		}
	}

	private Path unclaimed(Path claimed) {
		String name = claimed.getFileName().toString();

		// Keeps the name up to the first ".que", e.g. "a.que.I1" becomes "a.que".
		return claimed.resolveSibling(name.substring(0, name.indexOf(".que") + 4));
	}

	/**
	 * Receiver thread. Takes the files in order; an ordered queue delivers one at a time, waits for a claimed
	 * file (in flight here or on another instance) and for a retry to fall due, an unordered one skips them.
	 */
	protected void runReceiver() {
		receive:
		while (isActive()) {
			boolean executed = false;

			try {
				for (Path path : listQueueFiles()) {
					// A claimed file is in flight; an ordered queue ends this pass so no later
					// file overtakes it.
					if (!path.getFileName().toString().endsWith(".que")) {
						if (this.ordered)
							break;
						continue;
					}

					// Time left until the retry is due; a file never delivered has time 0.
					long wait = Files.getLastModifiedTime(path).toMillis() - System.currentTimeMillis() + this.retryInterval;
					if (0 < wait) {
						if (this.ordered) {
							try {
								Thread.sleep(wait);
							} catch (InterruptedException e) {
							}
							continue receive;
						}
						continue;
					}

					Path claimed = path.resolveSibling(path.getFileName() + "." + this.iGateInstance.getInstanceId());
					try {
						// The atomic rename is the claim: once it succeeds the source name is
						// gone, so at most one receiver holds the file.
						Files.move(path, claimed, StandardCopyOption.ATOMIC_MOVE);
					} catch (IOException e) {
						// Taken by another instance.
						continue;
					}

					for (;;) {
						try {
							if (this.ordered) {
								try {
									// The ordered receiver waits for the result. A failure
									// restarts the listing, where the renamed-back file comes
									// first again and waits out its retry interval.
									if (!this.threadPoolExecutor.submit(() -> executeQueueFile(claimed)).get())
										continue receive;
								} catch (InterruptedException | ExecutionException e) {
									continue receive;
								}
							} else
								this.threadPoolExecutor.execute(() -> executeQueueFile(claimed));
						} catch (RejectedExecutionException e) {
							// A full pool; woken by a finished task or after a second.
							synchronized (this) {
								try {
									wait(1000L);
								} catch (InterruptedException e1) {
									continue receive;
								}
							}
							continue;
						}

						executed = true;
						break;
					}
				}
			} catch (Throwable t) {
				if (this.logger.isWarnEnabled())
					this.logger.warn(t.getMessage(), t);
				ExceptionManager.handleException(t);
			}

			// Woken early by push, notifyQueued or a finished task.
			if (!executed) {
				synchronized (this) {
					try {
						wait(1000L);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Delivers one claimed file. It is deleted when delivered or expired; after a failure it is rewritten
	 * with the new delivery count and time and renamed back. A file that cannot be read stays claimed until
	 * the next start.
	 *
	 * @return true when delivered or expired
	 */
	protected boolean executeQueueFile(Path claimed) {
		try {
			QueueValue queueValue;
			try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(claimed))) {
				queueValue = (QueueValue) ois.readObject();
				queueValue.deliveryCount = ois.readInt();
			}

			QueueTransactionContext online = retrieveQueueTransaction(queueValue);
			// Present when the message came from a SAF replay, since doCheck sets this key before
			// it calls push.
			SafMessagePK safMessagePK = (SafMessagePK) this.transactionContextBean.getContext("-RunTime-Queue-SafMessageId");

			try {
				AdapterManagerBean.onEvent(online.adapterParameter);

				if (null != safMessagePK) {
					try {
						finishSaf(safMessagePK);
					} catch (Throwable t) {
						if (this.logger.isErrorEnabled())
							this.logger.error(t.getMessage(), t);
						ExceptionManager.handleException(t);
					}
				}
			} catch (Throwable t0) {
				t0 = finishQueueTransaction(queueValue, online, t0);
				if (this.logger.isWarnEnabled())
					this.logger.warn(t0.getMessage(), t0);
				ExceptionManager.handleException(t0);

				// An expired message goes to the queue.expired event; unhandled, it is kept as a SAF message.
				if (this.transactionContextBean.isContext("-RunTime-Queue-Expired")) {
					String event = online.adapterParameter.getAdapterEvent();
					online.adapterParameter.setAdapterEvent("queue.expired");

					if (!AdapterManagerBean.onEvent(online.adapterParameter)) {
						if (null != safMessagePK)
							expireSaf(safMessagePK);
						else {
							online.adapterParameter.setAdapterEvent(event);
							saveSafMessage(queueValue);
						}
					} else if (null != safMessagePK)
						expireSaf(safMessagePK);

					delete(claimed);
					return true;
				}

				// A context marked for retry does not use up a delivery attempt.
				if (!this.transactionContextBean.isContext("-RunTime-Queue-Retry"))
					queueValue.deliveryCount++;

				Path tmp = claimed.resolveSibling(claimed.getFileName() + ".tmp");
				writeQueueFile(tmp, queueValue, System.currentTimeMillis());
				// Replaced while still claimed, so no receiver can take it half written; only then
				// is it renamed back.
				Files.move(tmp, claimed, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				Files.move(claimed, unclaimed(claimed), StandardCopyOption.ATOMIC_MOVE);
				return false;
			}

			finishQueueTransaction(queueValue, online, null);
			delete(claimed);
			return true;
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled())
				this.logger.warn(t.getMessage(), t);
			ExceptionManager.handleException(t);
		} finally {
			synchronized (this) {
				notifyAll();
			}
		}

		return false;
	}

	private void delete(Path claimed) throws IOException {
		Files.delete(claimed);
		this.messageCount.decrementAndGet();
	}
}
