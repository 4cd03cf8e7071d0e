/*
 * Receives monitoring objects over TCP from remote senders, sorts them into in-memory state and
 * passes them to a listener. initialize binds the server socket and starts an accept loop. Each
 * connection gets a reader that deserializes marker-prefixed objects through a class filter and
 * puts them on one of three queues. Three worker loops drain the queues: transaction starts and
 * ends go to lists and id maps, where ends get elapsed times; notices go to a capped sorted set;
 * and connector, queue, thread-pool and instance snapshots go to keyed sets. Four staggered
 * scheduled sweeps trim the transaction lists and report starts that never finished, and every
 * loop runs until shutdown closes the server socket.
 */
package com.quaredex.igate.monitoring;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.repository.mnt.InstanceSnapshot;
import com.quaredex.igate.repository.mnt.NoticeMessage;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;
import com.quaredex.igate.repository.mnt.TransactionSnapshot;
import com.quaredex.igate.thread.ThreadPoolManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 모니터링 수신기
 *
 */
public class MonitoringReceiver {

	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	protected IGateInstance iGateInstance;

	/**
	 * Called on the worker threads for each notice and object snapshot, and by the start sweeps
	 * for each start dropped while still marked 'N'.
	 */
	@Autowired
	protected MonitoringReceiverListener monitoringReceiverListener;

	/**
	 * 트랜잭션의 응답시간 '짧음' 기준
	 */
	@Value("#{systemProperties['igate.monitor.transactionThresholdShort']?:'5000'}")
	private int transactionThresholdShort;

	/**
	 * 트랜잭션의 응답시간 '중간' 기준
	 */
	@Value("#{systemProperties['igate.monitor.transactionThresholdMiddle']?:'30000'}")
	private int transactionThresholdMiddle;

	/**
	 * 트랜잭션의 최대 수행시간
	 */
	@Value("#{systemProperties['igate.monitor.snapshotDuration']?:'60000'}")
	private int snapshotDuration;

	/**
	 * 스냅샷 건수 한도
	 */
	@Value("#{systemProperties['igate.monitor.snapshotLimit']?:'9000'}")
	private int snapshotLimit;

	/**
	 * 트랜잭션 로그를 삭제하는 주기
	 */
	@Value("#{systemProperties['igate.monitor.snapshotDelete']?:'500'}")
	private int snapshotDelete;

	/**
	 * 장기간 트랜잭션 로그를 삭제하는 시간
	 */
	protected long longestInterval;

	/**
	 * Bound in initialize; every loop in this class runs only while it is open, so closing it in
	 * shutdown is what stops them.
	 */
	private ServerSocket serverSocket;

	/**
	 * Open client connections, added and removed by runReceiver, so that shutdown can close any
	 * that are still reading.
	 */
	private Collection<Socket> sockets = Collections.synchronizedList(new LinkedList<>());

	/**
	 * Package-name prefixes that checkSnapshotClass accepts during deserialization.
	 */
	private static final String[] SNAPSHOT_CLASS_PREFIXES = { "com.quaredex.igate.repository.mnt." };

	public int getTransactionThresholdShort() {
		return transactionThresholdShort;
	}

	public int getTransactionThresholdMiddle() {
		return transactionThresholdMiddle;
	}

	public int getSnapshotDuration() {
		return snapshotDuration;
	}

	public int getSnapshotLimit() {
		return snapshotLimit;
	}

	public int getSnapshotDelete() {
		return snapshotDelete;
	}

	/**
	 * Unbounded hand-off queues: reader threads offer into them and one worker loop drains each,
	 * so a slow listener makes them grow rather than blocking readers.
	 */
	protected LinkedBlockingQueue<TransactionSnapshot> transactionSnapshotQueue = new LinkedBlockingQueue<>();
	protected LinkedBlockingQueue<NoticeMessage> noticeMessageQueue = new LinkedBlockingQueue<>();
	protected LinkedBlockingQueue<Object> snapshotQueue = new LinkedBlockingQueue<>();

	/**
	 * Each start list pairs with a map keyed by snapshot id so that an end can find its start; the
	 * AtomicBoolean beside each list keeps two sweeps of that list from running at once.
	 */
	protected final TransactionSnapshotList interfaceStarts = new TransactionSnapshotList();
	private final ConcurrentHashMap<String, TransactionSnapshot> interfaceMap = new ConcurrentHashMap<>();
	private final AtomicBoolean deleteInterfaceStart = new AtomicBoolean(false);

	protected final TransactionSnapshotList interfaceEnds = new TransactionSnapshotList();
	private final AtomicBoolean deleteInterfaceEnd = new AtomicBoolean(false);

	protected final TransactionSnapshotList serviceStarts = new TransactionSnapshotList();
	private final ConcurrentHashMap<String, TransactionSnapshot> serviceMap = new ConcurrentHashMap<>();
	private final AtomicBoolean deleteServiceStart = new AtomicBoolean(false);

	protected final TransactionSnapshotList serviceEnds = new TransactionSnapshotList();
	private final AtomicBoolean deleteServiceEnd = new AtomicBoolean(false);

	/**
	 * Each set gets two key functions, the object's own id and its instance id; the instance set
	 * uses the instance id for both.
	 */
	protected final ObjectSnapshotSet<ConnectorSnapshot> connectorSnapshotSet = new ObjectSnapshotSet<>((c) -> {
		return c.getConnectorId();
	}, (c) -> {
		return c.getInstanceId();
	});

	protected final ObjectSnapshotSet<QueueSnapshot> queueSnapshotSet = new ObjectSnapshotSet<>((q) -> {
		return q.getQueueId();
	}, (q) -> {
		return q.getInstanceId();
	});

	protected final ObjectSnapshotSet<ThreadPoolSnapshot> threadPoolSnapshotSet = new ObjectSnapshotSet<>((t) -> {
		return t.getThreadPoolId();
	}, (t) -> {
		return t.getInstanceId();
	});

	protected final ObjectSnapshotSet<InstanceSnapshot> instanceSnapshotSet = new ObjectSnapshotSet<>((i) -> {
		return i.getInstanceId();
	}, (i) -> {
		return i.getInstanceId();
	});

	/**
	 * Sorted by notice time ascending, so the iterator's first element is the oldest; the
	 * comparator never returns 0, so messages with equal times are all kept.
	 */
	protected final Set<NoticeMessage> noticeMessages = Collections.synchronizedSet(new TreeSet<>((o1, o2) -> {
		return compareNoticeMessage(o1, o2);
	}));

	@PostConstruct
	public void initialize() throws Exception {
		// The socket is created and bound before any worker starts because every loop reads
		// serverSocket immediately; when getProperty yields its default -1, the port is out of
		// range and InetSocketAddress throws, failing startup.
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(iGateInstance.getInstanceAddress(), iGateInstance.getProperty("monitor.port", -1)));

		ThreadPoolManager.executorService.execute(() -> popTransactionSnapshotQueue());
		ThreadPoolManager.executorService.execute(() -> popNoticeMessageQueue());
		ThreadPoolManager.executorService.execute(() -> popSnapshotQueue());
		ThreadPoolManager.executorService.execute(() -> runListener());

		// With the default snapshotDelete of 500 the delay is 125, so the four sweeps start at 0,
		// 125, 250 and 375 ms, and each repeats 500 ms after its previous run ends, spreading
		// their work apart.
		long delay = snapshotDelete / 4;
		ThreadPoolManager.scheduledExecutorService.scheduleWithFixedDelay(() -> runDeleteInterfaceStart(), 0, snapshotDelete, TimeUnit.MILLISECONDS);
		ThreadPoolManager.scheduledExecutorService.scheduleWithFixedDelay(() -> runDeleteInterfaceEnd(), delay, snapshotDelete, TimeUnit.MILLISECONDS);
		ThreadPoolManager.scheduledExecutorService.scheduleWithFixedDelay(() -> runDeleteServiceStart(), delay * 2, snapshotDelete, TimeUnit.MILLISECONDS);
		ThreadPoolManager.scheduledExecutorService.scheduleWithFixedDelay(() -> runDeleteServiceEnd(), delay * 3, snapshotDelete, TimeUnit.MILLISECONDS);
	}

	@PreDestroy
	public void shutdown() {
		try {
			// Closed first so the accept loop fails out of accept and the poll loops see isClosed
			// within about a second.
			serverSocket.close();
		} catch (IOException e) {
			if (logger.isWarnEnabled()) {
				logger.warn(e.getMessage(), e);
			}
		}

		// Iterates over a copy because runReceiver removes each socket from the list in its
		// finally block as these closes interrupt its reads.
		for (Object object : sockets.toArray()) {
			Socket socket = (Socket) object;
			try {
				socket.close();
			} catch (IOException e) {
				if (logger.isWarnEnabled()) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Uppercase codes register a start in its list and id map; lowercase codes are ends that look
	 * up their start to compute the elapsed time. Other codes are dropped.
	 */
	protected void popTransactionSnapshotQueue() {
		while (!serverSocket.isClosed()) {
			try {
				// The one-second poll timeout lets the loop recheck the server socket after
				// shutdown instead of blocking forever.
				TransactionSnapshot transactionSnapshot = transactionSnapshotQueue.poll(1, TimeUnit.SECONDS);
				if (null == transactionSnapshot) {
					continue;
				}

				switch (transactionSnapshot.getSnapshotCode()) {
				case 'I':
					interfaceStarts.add(transactionSnapshot);
					interfaceMap.put(transactionSnapshot.getSnapshotId(), transactionSnapshot);
					break;
				case 'S':
					serviceStarts.add(transactionSnapshot);
					serviceMap.put(transactionSnapshot.getSnapshotId(), transactionSnapshot);
					break;
				case 'i':
					// Example: a start at 1000 and an end at 3500 give 2500. If no start is in the
					// map, elapsed is set to snapshotDuration (60000 by default). Only an end
					// whose doneYn is 'Y' marks its start done.
					TransactionSnapshot transactionSnapshotStart = interfaceMap.get(transactionSnapshot.getSnapshotId());
					if (null != transactionSnapshotStart) {
						transactionSnapshot
								.setElapsedTime((int) (transactionSnapshot.getSnapshotTimestamp() - transactionSnapshotStart.getSnapshotTimestamp()));
						if ('Y' == transactionSnapshot.getDoneYn()) {
							transactionSnapshotStart.setDoneYn('Y');
						}
					} else {
						transactionSnapshot.setElapsedTime(snapshotDuration);
					}
					interfaceEnds.add(transactionSnapshot);
					break;
				case 's':
					transactionSnapshotStart = serviceMap.get(transactionSnapshot.getSnapshotId());
					if (null != transactionSnapshotStart) {
						transactionSnapshot
								.setElapsedTime((int) (transactionSnapshot.getSnapshotTimestamp() - transactionSnapshotStart.getSnapshotTimestamp()));
						// Unlike interface ends, any service end marks its start done, whatever
						// its own doneYn.
						transactionSnapshotStart.setDoneYn('Y');
					} else {
						transactionSnapshot.setElapsedTime(snapshotDuration);
					}
					serviceEnds.add(transactionSnapshot);
					break;
				}
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
		}
	}

	protected void popNoticeMessageQueue() {
		while (!serverSocket.isClosed()) {
			try {
				NoticeMessage noticeMessage = noticeMessageQueue.poll(1, TimeUnit.SECONDS);
				if (null == noticeMessage) {
					continue;
				}

				// Keeps at most 100 notices: at 100, the oldest (first in time order) is dropped
				// before the new one is added.
				if (100 <= noticeMessages.size()) {
					Iterator<NoticeMessage> it = noticeMessages.iterator();
					it.next();
					it.remove();
				}
				noticeMessages.add(noticeMessage);
				monitoringReceiverListener.onNoticeMessage(noticeMessage);
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
		}
	}

	protected void popSnapshotQueue() {
		while (!serverSocket.isClosed()) {
			try {
				Object snapshot = snapshotQueue.poll(1, TimeUnit.SECONDS);
				if (null == snapshot) {
					continue;
				}

				if (snapshot instanceof ConnectorSnapshot) {
					ConnectorSnapshot connectorSnapshot = (ConnectorSnapshot) snapshot;
					connectorSnapshotSet.put(connectorSnapshot);
					monitoringReceiverListener.onConnectorSnapshot(connectorSnapshot);
				} else if (snapshot instanceof QueueSnapshot) {
					QueueSnapshot queueSnapshot = (QueueSnapshot) snapshot;
					queueSnapshotSet.put(queueSnapshot);
					monitoringReceiverListener.onQueueSnapshot(queueSnapshot);
				} else if (snapshot instanceof ThreadPoolSnapshot) {
					ThreadPoolSnapshot threadPoolSnapshot = (ThreadPoolSnapshot) snapshot;
					threadPoolSnapshotSet.put(threadPoolSnapshot);
					monitoringReceiverListener.onThreadPoolSnapshot(threadPoolSnapshot);
				} else if (snapshot instanceof InstanceSnapshot) {
					InstanceSnapshot instanceSnapshot = (InstanceSnapshot) snapshot;
					instanceSnapshotSet.put(instanceSnapshot);
					monitoringReceiverListener.onInstanceSnapshot(instanceSnapshot);
				}
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
		}
	}

	/**
	 * Accepts connections and hands each one to its own runReceiver task until shutdown closes the
	 * server socket, which makes accept throw and ends the loop.
	 */
	protected void runListener() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				if (null != socket) {
					socket.setKeepAlive(true);
					// A linger time of 0 makes close reset the connection at once instead of
					// draining unsent data.
					socket.setSoLinger(true, 0);
					try {
						// If the pool rejects the task, the socket is closed here so it is not
						// left open, and the error is rethrown to be logged below.
						ThreadPoolManager.executorService.execute(() -> runReceiver(socket));
					} catch (Throwable t) {
						try {
							socket.close();
						} catch (IOException e) {
							if (logger.isWarnEnabled()) {
								logger.warn(e.getMessage(), e);
							}
						}
						throw t;
					}
				}
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
		}
	}

	/**
	 * Sweeps interface starts older than longestInterval plus snapshotDelete and stops at the
	 * first entry that is not older. Finished starts are removed; unfinished ones stay until they
	 * are also older than snapshotDuration plus snapshotDelete, and are then removed and reported
	 * as abnormal. Example with snapshotDelete 500, snapshotDuration 60000 and longestInterval
	 * 10000: a finished start 11 s old is removed, an unfinished one 30 s old is kept, and an
	 * unfinished one 61 s old is removed and reported.
	 */
	protected void runDeleteInterfaceStart() {
		// getAndSet returns true while a sweep is running, so an overlapping call returns at once;
		// the finally block clears the flag even if the sweep throws.
		if (deleteInterfaceStart.getAndSet(true)) {
			return;
		}

		long runBeginTime = System.currentTimeMillis();

		try {
			long timestamp1 = runBeginTime - longestInterval - snapshotDelete;
			long timestamp2 = runBeginTime - snapshotDuration - snapshotDelete;
			Iterator<TransactionSnapshot> it = interfaceStarts.nextIterator();
			while (it.hasNext()) {
				TransactionSnapshot transactionSnapshot = it.next();
				if (transactionSnapshot.getSnapshotTimestamp() >= timestamp1) {
					break;
				}

				if ('N' == transactionSnapshot.getDoneYn()) {
					if (transactionSnapshot.getSnapshotTimestamp() >= timestamp2) {
						continue;
					}
				}

				it.remove();
				// The map entry goes with the list entry, so a later end for this id gets
				// snapshotDuration as its elapsed time.
				interfaceMap.remove(transactionSnapshot.getSnapshotId());

				if ('N' == transactionSnapshot.getDoneYn()) {
					monitoringReceiverListener.onAbnormalInterfaceTransaction(transactionSnapshot);
				}
			}
		} finally {
			deleteInterfaceStart.set(false);
		}

		// Reuses runBeginTime to hold the run's duration and warns when a sweep took over one
		// second.
		runBeginTime = System.currentTimeMillis() - runBeginTime;
		if (1000L < runBeginTime) {
			if (logger.isWarnEnabled()) {
				logger.warn("runDeleteInterfaceStart : " + runBeginTime);
			}
		}
	}

	/**
	 * Drops interface ends older than longestInterval plus snapshotDelete, stopping at the first
	 * newer entry; ends are never reported.
	 */
	protected void runDeleteInterfaceEnd() {
		if (deleteInterfaceEnd.getAndSet(true)) {
			return;
		}

		long runBeginTime = System.currentTimeMillis();

		try {
			long timestamp1 = runBeginTime - longestInterval - snapshotDelete;
			Iterator<TransactionSnapshot> it = interfaceEnds.nextIterator();
			while (it.hasNext()) {
				TransactionSnapshot transactionSnapshot = it.next();
				if (transactionSnapshot.getSnapshotTimestamp() >= timestamp1) {
					break;
				}

				it.remove();
			}
		} finally {
			deleteInterfaceEnd.set(false);
		}

		runBeginTime = System.currentTimeMillis() - runBeginTime;
		if (1000L < runBeginTime) {
			if (logger.isWarnEnabled()) {
				logger.warn("runDeleteInterfaceEnd : " + runBeginTime);
			}
		}
	}

	/**
	 * Same sweep as runDeleteInterfaceStart, over service starts and serviceMap, reporting
	 * unfinished ones through onAbnormalServiceTransaction.
	 */
	protected void runDeleteServiceStart() {
		if (deleteServiceStart.getAndSet(true)) {
			return;
		}

		long runBeginTime = System.currentTimeMillis();

		try {
			long timestamp1 = runBeginTime - longestInterval - snapshotDelete;
			long timestamp2 = runBeginTime - snapshotDuration - snapshotDelete;
			Iterator<TransactionSnapshot> it = serviceStarts.nextIterator();
			while (it.hasNext()) {
				TransactionSnapshot transactionSnapshot = it.next();
				if (transactionSnapshot.getSnapshotTimestamp() >= timestamp1) {
					break;
				}

				if ('N' == transactionSnapshot.getDoneYn()) {
					if (transactionSnapshot.getSnapshotTimestamp() >= timestamp2) {
						continue;
					}
				}

				it.remove();
				serviceMap.remove(transactionSnapshot.getSnapshotId());

				if ('N' == transactionSnapshot.getDoneYn()) {
					monitoringReceiverListener.onAbnormalServiceTransaction(transactionSnapshot);
				}
			}
		} finally {
			deleteServiceStart.set(false);
		}

		runBeginTime = System.currentTimeMillis() - runBeginTime;
		if (1000L < runBeginTime) {
			if (logger.isWarnEnabled()) {
				logger.warn("runDeleteServiceStart : " + runBeginTime);
			}
		}
	}

	/**
	 * Same trimming as runDeleteInterfaceEnd, applied to service ends.
	 */
	protected void runDeleteServiceEnd() {
		if (deleteServiceEnd.getAndSet(true)) {
			return;
		}

		long runBeginTime = System.currentTimeMillis();

		try {
			long timestamp1 = runBeginTime - longestInterval - snapshotDelete;
			Iterator<TransactionSnapshot> it = serviceEnds.nextIterator();
			while (it.hasNext()) {
				TransactionSnapshot transactionSnapshot = it.next();
				if (transactionSnapshot.getSnapshotTimestamp() >= timestamp1) {
					break;
				}

				it.remove();
			}
		} finally {
			deleteServiceEnd.set(false);
		}

		runBeginTime = System.currentTimeMillis() - runBeginTime;
		if (1000L < runBeginTime) {
			if (logger.isWarnEnabled()) {
				logger.warn("runDeleteServiceEnd : " + runBeginTime);
			}
		}
	}

	/**
	 * Orders by notice time; ties return 1, so the TreeSet never treats two messages as equal and
	 * never discards a new one.
	 */
	protected int compareNoticeMessage(NoticeMessage o1, NoticeMessage o2) {
		int ret = o1.getNoticeDateTime().compareTo(o2.getNoticeDateTime());
		return 0 == ret ? 1 : ret;
	}

	/**
	 * Reads objects off one connection until it or the server socket closes, routing transaction
	 * snapshots, notices and all other objects to their own queues.
	 */
	protected void runReceiver(Socket socket) {
		try (InputStream is = socket.getInputStream()) {
			sockets.add(socket);
			try {
				while (!serverSocket.isClosed() && !socket.isClosed()) {
					// 각 객체 앞에 붙는 구분 바이트
					byte prefix = (byte) is.read();
					// At end of stream read returns -1, which is not -89, so a closed peer ends
					// the loop through this IOException and onReadingError.
					if (-89 != prefix) {
						throw new IOException("PreFix[" + prefix + "]");
					}

					// A new ObjectInputStream per object means the sender must write a fresh
					// stream header after each marker byte; the filter is set before readObject so
					// that it checks every class in the object graph.
					ObjectInputStream ois = new ObjectInputStream(is);
					ois.setObjectInputFilter(MonitoringReceiver::checkSnapshotClass);
					Object snapshot = ois.readObject();
					if (snapshot instanceof TransactionSnapshot) {
						transactionSnapshotQueue.offer((TransactionSnapshot) snapshot);
					} else if (snapshot instanceof NoticeMessage) {
						noticeMessageQueue.offer((NoticeMessage) snapshot);
					} else {
						snapshotQueue.offer(snapshot);
					}
				}
			} catch (IOException e) {
				// Read and protocol errors go to the overridable onReadingError; an IOException
				// from getInputStream or from closing the stream is only debug-logged.
				onReadingError(e);
			}
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled()) {
				logger.warn(th.getMessage(), th);
			}
		} finally {
			// Closes the socket and removes it from sockets on every exit path, including errors.
			try {
				socket.close();
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
			sockets.remove(socket);
		}
	}

	protected void onReadingError(IOException e) {
		if (logger.isWarnEnabled()) {
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * Filter applied to each deserialized object. Calls without a class (depth or reference
	 * checks) are left undecided, arrays are judged by their innermost component type, and
	 * primitives pass. Only classes whose name starts with a listed prefix are allowed; every
	 * other class, JDK classes included, is rejected.
	 */
	private static ObjectInputFilter.Status checkSnapshotClass(ObjectInputFilter.FilterInfo info) {
		Class<?> clazz = info.serialClass();
		if (null == clazz) {
			return ObjectInputFilter.Status.UNDECIDED;
		}
		while (clazz.isArray()) {
			clazz = clazz.getComponentType();
		}
		if (clazz.isPrimitive()) {
			return ObjectInputFilter.Status.ALLOWED;
		}
		String name = clazz.getName();
		for (String prefix : SNAPSHOT_CLASS_PREFIXES) {
			if (name.startsWith(prefix)) {
				return ObjectInputFilter.Status.ALLOWED;
			}
		}
		return ObjectInputFilter.Status.REJECTED;
	}

}
