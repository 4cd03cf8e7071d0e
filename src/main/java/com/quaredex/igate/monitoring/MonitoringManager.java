/*
 * Collects timing events for interface and service calls, plus periodic resource snapshots, and
 * streams them as serialized objects over one TCP socket to a monitoring instance. The static
 * entry points delegate to the instance stored at the end of initialize, so they work only after
 * it has run. Each event method builds a TransactionSnapshot or NoticeMessage and queues
 * sendSnapshot on a single-thread executor. Start, reply and end events are tied together by UUIDs
 * and flags kept in the transaction context, so interfaceStart must come before interfaceReply or
 * interfaceEnd, and serviceReady before serviceStart before serviceEnd. A scheduled task gathers
 * instance, connector, queue and thread pool figures on a shared pool and may write them to the
 * "Monitoring" log.
 */
package com.quaredex.igate.monitoring;

import com.quaredex.igate.adapter.AdapterManager;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.ConnectorManager;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.repository.mnt.InstanceSnapshot;
import com.quaredex.igate.repository.mnt.NoticeMessage;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;
import com.quaredex.igate.repository.mnt.TransactionSnapshot;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;

import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * 인터페이스와 서비스 처리에 대한 성능과 에러 발생등에 대한 정보를 수집한다.<br/>
 * 수집된 정보를 로깅하거나 모니터링서비스인스턴스에 전송한다.
 *
 */
public class MonitoringManager {

	/**
	 * SINGLETON MODE
	 */
	private static MonitoringManager SINGLETON;

	/**
	 * Logging Mode
	 */
	public static enum LoggingMode {
		/**
		 * With None the periodic round sends snapshots but writes no log line.
		 */
		None,
		/**
		 * With File each periodic round also writes one multi-line info entry to the "Monitoring"
		 * logger.
		 */
		File,
	}

	/**
	 * 인터페이스 요청 시작
	 *
	 * @param adapterParameter
	 */
	public static void interfaceStart(AdapterParameter adapterParameter) {
		// SINGLETON is assigned only as the last step of initialize, so calling this earlier fails
		// on a null reference.
		SINGLETON.doInterfaceStart(adapterParameter);
	}

	/**
	 * 인터페이스 응답 완료, 에러전문전송
	 *
	 * @param adapterParameter
	 * @param isTimeout
	 */
	public static void interfaceReply(AdapterParameter adapterParameter, boolean isTimeout) {
		// The reply is sent only if interfaceStart already stored a snapshot id in the current
		// transaction context.
		SINGLETON.doInterfaceReply(adapterParameter, isTimeout);
	}

	/**
	 * 인터페이스 처리 종료
	 *
	 * @param adapterParameter
	 * @param isError
	 * @param isTimeout
	 */
	public static void interfaceEnd(AdapterParameter adapterParameter, boolean isError, boolean isTimeout) {
		// Sends the final interface snapshot and merges in any service error or timeout recorded
		// by serviceEnd.
		SINGLETON.doInterfaceEnd(adapterParameter, isError, isTimeout);
	}

	/**
	 * 서비스 호출 준비
	 *
	 * @param adapterParameter
	 */
	public static void serviceReady(AdapterParameter adapterParameter) {
		// Must run before serviceStart, which sends nothing unless the id created here is present.
		SINGLETON.doServiceReady(adapterParameter);
	}

	/**
	 * 서비스 요청 시작
	 *
	 * @param adapterParameter
	 */
	public static void serviceStart(AdapterParameter adapterParameter) {
		SINGLETON.doServiceStart(adapterParameter);
	}

	/**
	 * 서비스 처리 종료
	 *
	 * @param adapterParameter
	 * @param isError
	 * @param isTimeout
	 */
	public static void serviceEnd(AdapterParameter adapterParameter, boolean isError, boolean isTimeout) {
		// Sends nothing unless serviceReady and serviceStart both ran in the same transaction
		// context.
		SINGLETON.doServiceEnd(adapterParameter, isError, isTimeout);
	}

	/**
	 * 알림메시지 전송
	 *
	 * @param status
	 * @param message
	 */
	public static void noticeMessage(NoticeMessage.Status status, String message) {
		SINGLETON.doNoticeMessage(status, message);
	}

	/**
	 * Commons Logging
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Monitoring Logging
	 */
	protected final Log monitoringLog = LogFactory.getLog("Monitoring");

	/**
	 * Hibernate Template
	 */
	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate metaTemplate;

	/**
	 * Hibernate Template
	 */
	@Autowired
	@Qualifier("logTemplate")
	protected HibernateTemplate logTemplate;

	/**
	 * iGate Instance
	 */
	@Autowired
	protected IGateInstance iGateInstance;

	/**
	 * Transaction Context
	 */
	@Autowired
	protected TransactionContextBean transactionContextBean;

	/**
	 * Thread Pool Manager
	 */
	@Autowired
	protected ThreadPoolManager threadPoolManager;

	/**
	 * Connector Manager
	 */
	@Autowired
	protected ConnectorManager connectorManager;

	/**
	 * Adapter Manager
	 */
	@Autowired
	protected AdapterManager adapterManager;

	/**
	 * Monitoring Listener
	 *
	 */
	@Autowired(required = false)
	protected MonitoringListener monitoringListener;

	/**
	 * {@link OperatingSystemMXBean}
	 */
	protected final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
	/**
	 * {@link MemoryMXBean}
	 */
	protected final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
	/**
	 * Logging Mode
	 */
	protected LoggingMode loggingMode;
	/**
	 * Monitoring Manager Socket Connect Timeout
	 */
	@Value("#{systemProperties['igate.monitoring.socketTimeout']?:'5000'}")
	private int socketTimeout;
	/**
	 * Main File System
	 */
	private File mainFileSystem;
	/**
	 * Queue File System
	 */
	private File queueFileSystem;
	/**
	 * Thread Pool Executor
	 */
	private ThreadPoolExecutor threadPoolExecutor;
	/**
	 * {@link ScheduledFuture}
	 */
	private ScheduledFuture scheduledFuture;
	/**
	 * Monitoring Manager Connected Socket
	 */
	private Socket socket;
	/**
	 * Socket Output Stream
	 */
	private OutputStream os;
	/**
	 * Connect Status
	 */
	private boolean connected = true;

	/**
	 * iGate Instance, Connector, Thread Pool 등의 성능 정보를 수집할 주기를 설정한다.
	 */
	@PostConstruct
	public void initialize() {
		// Main File System
		mainFileSystem = new File(System.getProperty("igate.monitoring.disk.primary", System.getProperty("igate.file.dir", System.getProperty("igate.home") + File.separator + "files" + File.separator + this.iGateInstance.getInstanceId())));
		// Queue File System
		queueFileSystem = new File(System.getProperty("igate.monitoring.disk.secondary", System.getProperty("igate.trace.queue.dir", System.getProperty("igate.home") + File.separator + "traceQueue" + File.separator + this.iGateInstance.getInstanceId())));
		// Logging Mode
		loggingMode = LoggingMode.valueOf(System.getProperty("igate.monitoring.logging", "None"));
		// Thread Pool Executor
		this.threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(Integer.getInteger("igate.monitoring.queueSize", 5000)), new ThreadFactory() {

			// Counts created threads for their names. Core and maximum size are both 1, so a
			// second number appears only when a worker thread is replaced.
			volatile int threadId = 0;

			@Override
			public Thread newThread(Runnable r) {
				// A new Thread inherits daemon status and priority from the thread that creates
				// it, so both are reset explicitly here.
				Thread t = new Thread(r, "monitoringManager-#" + threadId++);
				if (t.isDaemon()) {
					// Non-daemon, so a running send is not cut off just because only daemon
					// threads remain.
					t.setDaemon(false);
				}
				if (t.getPriority() != Thread.NORM_PRIORITY) {
					t.setPriority(Thread.NORM_PRIORITY);
				}
				return t;
			}
		}, new ThreadPoolExecutor.DiscardOldestPolicy());
		// The period is in milliseconds and defaults to 5000. A value of zero or less turns off
		// periodic snapshots; event snapshots are still sent.
		long interval = Long.getLong("igate.monitoring.interval", 5000L).longValue();
		if (0 < interval) {
			// The initial delay of 0 takes the first snapshot right away. makeSnapshots only hands
			// the work to another pool, so the shared scheduler thread returns at once.
			scheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> makeSnapshots(), 0, interval, TimeUnit.MILLISECONDS);
		}
		// Set last so the static entry points never reach an object whose executor and paths are
		// not yet built.
		SINGLETON = this;
	}

	/**
	 * iGate Terminate
	 */
	@PreDestroy
	public void shutdown() {
		if (null != scheduledFuture) {
			// Passing true interrupts the trigger if it is running at that moment.
			scheduledFuture.cancel(true);
		}
		// Tasks already queued still run. Because the pool uses DiscardOldestPolicy, events
		// submitted after shutdown are silently dropped rather than raising an exception.
		this.threadPoolExecutor.shutdown();
	}

	/**
	 * 인터페이스 요청 시작
	 *
	 * @param adapterParameter
	 */
	protected void doInterfaceStart(AdapterParameter adapterParameter) {
		// A fresh id for each interface request. It is shared by the 'I' start snapshot and the
		// later 'i' reply and end snapshots, so the receiver can pair them.
		String snapshotId = UUID.randomUUID().toString();
		Interface interfaceMeta = adapterParameter.getInterface();
		TransactionSnapshot transactionSnapshot = new TransactionSnapshot();
		transactionSnapshot.setSnapshotCode('I');
		transactionSnapshot.setSnapshotId(snapshotId);
		// Takes its time from the adapter's request-end timestamp, not from the current clock.
		transactionSnapshot.setSnapshotTimestamp(adapterParameter.getRequestEndTimestamp().getTime());
		transactionSnapshot.setInstanceId(this.iGateInstance.getInstanceId());
		transactionSnapshot.setAdapterId(StringUtils.defaultString(adapterParameter.getAdapterId()));
		// Read from the static context with "" as the default, so the transaction id is never
		// null.
		transactionSnapshot.setTransactionId((String) TransactionContextBean.getValue("TID", ""));
		transactionSnapshot.setInterfaceServiceId(interfaceMeta.getInterfaceId());
		transactionSnapshot.setInterfaceServiceName(StringUtils.defaultString(interfaceMeta.getInterfaceName()));

		// doInterfaceReply and doInterfaceEnd read this key and send nothing without it.
		this.transactionContextBean.setContext("-Monitor-Interface-Uuid", snapshotId);
		// All event snapshots go through one worker thread, so they are sent in submission order.
		// When the bounded queue (igate.monitoring.queueSize, default 5000) is full, the oldest
		// pending send is dropped instead of blocking the caller.
		this.threadPoolExecutor.execute(() -> sendSnapshot(transactionSnapshot));
	}

	/**
	 * 인터페이스 응답 완료, 에러전문전송
	 *
	 * @param adapterParameter
	 * @param isTimeout
	 */
	protected void doInterfaceReply(AdapterParameter adapterParameter, boolean isTimeout) {
		// Reuses the id from doInterfaceStart so the reply matches its start record.
		String snapshotId = (String) this.transactionContextBean.getContext("-Monitor-Interface-Uuid");
		if (null != snapshotId) {
			Interface interfaceMeta = adapterParameter.getInterface();
			Date responseStart = adapterParameter.getResponseStartTimestamp();
			// Falls back to the current time when the adapter has not set a response start.
			if (null == responseStart) {
				responseStart = new Date();
			}
			TransactionSnapshot transactionSnapshot = new TransactionSnapshot();
			transactionSnapshot.setSnapshotCode('i');
			transactionSnapshot.setSnapshotId(snapshotId);
			transactionSnapshot.setSnapshotTimestamp(responseStart.getTime());
			transactionSnapshot.setAdapterId(StringUtils.defaultString(adapterParameter.getAdapterId()));
			transactionSnapshot.setInstanceId(this.iGateInstance.getInstanceId());
			transactionSnapshot.setTransactionId((String) TransactionContextBean.getValue("TID", ""));
			transactionSnapshot.setInterfaceServiceId(interfaceMeta.getInterfaceId());
			transactionSnapshot.setInterfaceServiceName(StringUtils.defaultString(interfaceMeta.getInterfaceName()));
			// A reply always flags exactly one condition. With isTimeout true the result is error
			// N and timeout Y; with false it is error Y and timeout N.
			transactionSnapshot.setErrorYn(isTimeout ? 'N' : 'Y');
			transactionSnapshot.setTimeoutYn(isTimeout ? 'Y' : 'N');

			this.threadPoolExecutor.execute(() -> sendSnapshot(transactionSnapshot));
		}
	}

	/**
	 * 인터페이스 처리 종료
	 *
	 * @param adapterParameter
	 * @param isError
	 * @param isTimeout
	 */
	protected void doInterfaceEnd(AdapterParameter adapterParameter, boolean isError, boolean isTimeout) {
		// Requires the id stored by doInterfaceStart. Without it, no end snapshot is sent.
		String snapshotId = (String) this.transactionContextBean.getContext("-Monitor-Interface-Uuid");
		if (null != snapshotId) {
			Boolean b;
			// When the caller reports no error, the flags left by doServiceEnd are merged in. A
			// service error turns this into an error. Otherwise a service timeout is ORed in.
			// Example: isError false, isTimeout false, service timeout flag TRUE gives error N and
			// timeout Y.
			if (!isError) {
				if (null != (b = (Boolean) this.transactionContextBean.getContext("-Monitor-Service-Error")) && b) {
					isError = true;
				} else {
					b = (Boolean) this.transactionContextBean.getContext("-Monitor-Service-Timeout");
					isTimeout = isTimeout || (null != b && b);
				}
			}
			Interface interfaceMeta = adapterParameter.getInterface();
			Date responseStart = adapterParameter.getResponseStartTimestamp();
			// The current time replaces a missing response start only in error or timeout cases.
			// On success the adapter's timestamp is used as it is.
			if ((null == responseStart) && (isError || isTimeout)) {
				responseStart = new Date();
			}
			TransactionSnapshot transactionSnapshot = new TransactionSnapshot();
			transactionSnapshot.setSnapshotCode('i');
			transactionSnapshot.setSnapshotId(snapshotId);
			transactionSnapshot.setSnapshotTimestamp(responseStart.getTime());
			transactionSnapshot.setInstanceId(this.iGateInstance.getInstanceId());
			transactionSnapshot.setAdapterId(StringUtils.defaultString(adapterParameter.getAdapterId()));
			transactionSnapshot.setTransactionId((String) TransactionContextBean.getValue("TID", ""));
			transactionSnapshot.setInterfaceServiceId(interfaceMeta.getInterfaceId());
			transactionSnapshot.setInterfaceServiceName(StringUtils.defaultString(interfaceMeta.getInterfaceName()));
			// A timeout takes precedence: with isError and isTimeout both true the result is error
			// N and timeout Y.
			transactionSnapshot.setErrorYn(isError && !isTimeout ? 'Y' : 'N');
			transactionSnapshot.setTimeoutYn(isTimeout ? 'Y' : 'N');
			// doneYn Y marks this as the closing snapshot for the id.
			transactionSnapshot.setDoneYn('Y');

			this.threadPoolExecutor.execute(() -> sendSnapshot(transactionSnapshot));
		}
	}

	/**
	 * 서비스 호출 준비
	 *
	 * @param adapterParameter
	 */
	protected void doServiceReady(AdapterParameter adapterParameter) {
		// Overwrites any earlier service id in the context, so each service call gets its own
		// 'S'/'s' pair even within one interface transaction.
		this.transactionContextBean.setContext("-Monitor-Service-Uuid", UUID.randomUUID().toString());
	}

	/**
	 * 서비스 요청 시작
	 *
	 * @param adapterParameter
	 */
	protected void doServiceStart(AdapterParameter adapterParameter) {
		// Requires the id created by doServiceReady. Without it, no start snapshot is sent.
		String snapshotId = (String) this.transactionContextBean.getContext("-Monitor-Service-Uuid");
		if (null != snapshotId) {
			Service service = adapterParameter.getService();
			TransactionSnapshot transactionSnapshot = new TransactionSnapshot();
			transactionSnapshot.setSnapshotCode('S');
			transactionSnapshot.setSnapshotId(snapshotId);
			// Uses the current clock, unlike interface start, which uses an adapter timestamp.
			transactionSnapshot.setSnapshotTimestamp(System.currentTimeMillis());
			transactionSnapshot.setInstanceId(this.iGateInstance.getInstanceId());
			transactionSnapshot.setAdapterId(StringUtils.defaultString(adapterParameter.getAdapterId()));
			transactionSnapshot.setTransactionId((String) TransactionContextBean.getValue("TID", ""));
			transactionSnapshot.setInterfaceServiceId(service.getServiceId());
			transactionSnapshot.setInterfaceServiceName(StringUtils.defaultString(service.getServiceName()));

			// doServiceEnd checks this flag, so an end with no matching start sends nothing.
			this.transactionContextBean.setContext("-Monitor-Service-Started", Boolean.TRUE);
			this.threadPoolExecutor.execute(() -> sendSnapshot(transactionSnapshot));
		}
	}

	/**
	 * 서비스 처리 종료
	 *
	 * @param adapterParameter
	 * @param isError
	 * @param isTimeout
	 */
	protected void doServiceEnd(AdapterParameter adapterParameter, boolean isError, boolean isTimeout) {
		String snapshotId = (String) this.transactionContextBean.getContext("-Monitor-Service-Uuid");
		// Both the id and the started flag are needed. A service that failed before serviceStart
		// therefore leaves no end record and sets no error or timeout flag.
		if (null != snapshotId && this.transactionContextBean.isContext("-Monitor-Service-Started")) {
			// Timeout is checked first, so a call reporting both conditions records only the
			// timeout flag for doInterfaceEnd to merge.
			if (isTimeout) {
				this.transactionContextBean.setContext("-Monitor-Service-Timeout", Boolean.TRUE);
			} else if (isError) {
				this.transactionContextBean.setContext("-Monitor-Service-Error", Boolean.TRUE);
			}
			Service service = adapterParameter.getService();
			Date responseEndTimestamp = adapterParameter.getResponseEndTimestamp();
			// Falls back to the current time when the adapter has not set a response end.
			if (null == responseEndTimestamp) {
				responseEndTimestamp = new Date();
			}
			TransactionSnapshot transactionSnapshot = new TransactionSnapshot();
			transactionSnapshot.setSnapshotCode('s');
			transactionSnapshot.setSnapshotId(snapshotId);
			transactionSnapshot.setSnapshotTimestamp(responseEndTimestamp.getTime());
			transactionSnapshot.setInstanceId(this.iGateInstance.getInstanceId());
			transactionSnapshot.setAdapterId(StringUtils.defaultString(adapterParameter.getAdapterId()));
			transactionSnapshot.setTransactionId((String) TransactionContextBean.getValue("TID", ""));
			transactionSnapshot.setInterfaceServiceId(service.getServiceId());
			transactionSnapshot.setInterfaceServiceName(StringUtils.defaultString(service.getServiceName()));
			// Same precedence as interface end: a timeout clears the error flag. Example: isError
			// true and isTimeout true gives error N and timeout Y.
			transactionSnapshot.setErrorYn(isError && !isTimeout ? 'Y' : 'N');
			transactionSnapshot.setTimeoutYn(isTimeout ? 'Y' : 'N');
			transactionSnapshot.setDoneYn('Y');

			this.threadPoolExecutor.execute(() -> sendSnapshot(transactionSnapshot));
		}
	}

	/**
	 * 알림메시지 전송
	 *
	 * @param status
	 * @param message
	 */
	protected void doNoticeMessage(NoticeMessage.Status status, String message) {
		NoticeMessage noticeMessage = new NoticeMessage();
		// Formatted with the shared PatternUtils converter, the same one used for the periodic
		// snapshot time strings.
		noticeMessage.setNoticeDateTime(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
		noticeMessage.setInstanceId(this.iGateInstance.getInstanceId());
		noticeMessage.setStatus(status.toString());
		noticeMessage.setMessage(message);

		// Goes through the same bounded single-thread queue as transaction snapshots, so a full
		// queue can drop it as well.
		this.threadPoolExecutor.execute(() -> sendSnapshot(noticeMessage));
	}

	/**
	 * 성능 정보를 수집한다.
	 */
	protected void makeSnapshots() {
		if (logger.isDebugEnabled()) {
			// Shows how much room the send queue has left before DiscardOldestPolicy starts
			// dropping events.
			logger.debug("ThreadPoolExecutor.Queue.Remaining = " + threadPoolExecutor.getQueue().remainingCapacity());
		}
		// Runs on the shared executorService. The snapshots built here are sent directly from that
		// thread, so they compete with the event worker for the synchronized sendSnapshot.
		ThreadPoolManager.executorService.execute(() -> {
			try {
				// One time string is shared by every snapshot in the round, so the receiver can
				// group them.
				String dateTime = PatternUtils.dateFormatConverter.format(System.currentTimeMillis());

				InstanceSnapshot instanceSnapshot = new InstanceSnapshot();
				instanceSnapshot.setSnapshotDateTime(dateTime);
				instanceSnapshot.setInstanceId(this.iGateInstance.getInstanceId());
				// Process CPU load is available only through the com.sun extension. It returns a
				// value between 0.0 and 1.0, or a negative value when unavailable. Zero or
				// negative leaves cpuUsage unset.
				if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
					double cpuLoad = ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuLoad();
					if (0.0D < cpuLoad) {
						// Converts to a percentage rounded to nearest: 0.237 becomes 23.7, plus
						// 0.5 gives 24.2, and the int cast yields 24.
						cpuLoad *= 100.0D;
						cpuLoad += 0.5D;
						instanceSnapshot.setCpuUsage((int) cpuLoad);
					}
				}
				MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
				instanceSnapshot.setHeapUsed(memoryUsage.getUsed());
				// MemoryUsage.getMax returns -1 when the heap has no defined maximum, and that
				// value is sent unchanged.
				instanceSnapshot.setHeapMax(memoryUsage.getMax());

				long totalSpace = mainFileSystem.getTotalSpace();
				// Used space is total minus free, each read separately. The clamp below stops a
				// free value larger than the total read just before it from giving a negative
				// figure.
				instanceSnapshot.setFileMainUsed(totalSpace - mainFileSystem.getFreeSpace());
				if (0 > instanceSnapshot.getFileMainUsed()) {
					instanceSnapshot.setFileMainUsed((long) 0);
				}
				instanceSnapshot.setFileMainMax(totalSpace);
				// The same calculation is repeated for the queue directory, which may sit on a
				// different partition.
				totalSpace = queueFileSystem.getTotalSpace();
				instanceSnapshot.setFileQueueUsed(totalSpace - queueFileSystem.getFreeSpace());
				if (0 > instanceSnapshot.getFileQueueUsed()) {
					instanceSnapshot.setFileQueueUsed((long) 0);
				}
				instanceSnapshot.setFileQueueMax(totalSpace);

				// The instance snapshot is sent before the collections, so the receiver gets it
				// first in each round.
				sendSnapshot(instanceSnapshot);

				Collection<ConnectorSnapshot> connectorSnapshots = this.connectorManager.getSnapshots();
				for (ConnectorSnapshot connectorSnapshot: connectorSnapshots) {
					// Overwrites the time on the objects returned by each manager, so all of them
					// carry this round's time string.
					connectorSnapshot.setSnapshotDateTime(dateTime);
					sendSnapshot(connectorSnapshot);
				}

				Collection<QueueSnapshot> queueSnapshots = this.adapterManager.getSnapshots();
				for (QueueSnapshot queueSnapshot: queueSnapshots) {
					queueSnapshot.setSnapshotDateTime(dateTime);
					sendSnapshot(queueSnapshot);
				}

				Collection<ThreadPoolSnapshot> threadPoolSnapshots = this.threadPoolManager.getThreadPoolSnapshots();
				for (ThreadPoolSnapshot threadPoolSnapshot: threadPoolSnapshots) {
					threadPoolSnapshot.setSnapshotDateTime(dateTime);
					sendSnapshot(threadPoolSnapshot);
				}

				// Only File has a case. None falls through and logs nothing.
				switch (loggingMode) {
					case File: {
						// Builds one entry: the first line holds the instance figures, then there
						// is one indented line for each connector, queue and thread pool snapshot.
						StringBuffer sb = new StringBuffer();
						// Default-locale format with grouping separators for the large byte and
						// message counts.
						NumberFormat numberFormat = NumberFormat.getInstance();

						sb.append(instanceSnapshot.getSnapshotDateTime());
						sb.append(" cpuUsage=").append(instanceSnapshot.getCpuUsage());
						sb.append(" heapUsed=").append(numberFormat.format(instanceSnapshot.getHeapUsed()));
						sb.append(" heapMax=").append(numberFormat.format(instanceSnapshot.getHeapMax()));
						sb.append(" fileMainUsed=").append(numberFormat.format(instanceSnapshot.getFileMainUsed()));
						sb.append(" fileMainMax=").append(numberFormat.format(instanceSnapshot.getFileMainMax()));
						sb.append(" fileQueueUsed=").append(numberFormat.format(instanceSnapshot.getFileQueueUsed()));
						sb.append(" fileQueueMax=").append(numberFormat.format(instanceSnapshot.getFileQueueMax()));
						for (ConnectorSnapshot snapshot: connectorSnapshots) {
							sb.append("\n Connector connectorId=").append(snapshot.getConnectorId());
							sb.append(" adapterId=").append(snapshot.getAdapterId());
							sb.append(" status=").append(snapshot.getStatus());
							sb.append(" sessionInuseWarning=").append(snapshot.getSessionInuseWarningYn());
							sb.append(" sessionCountWarning=").append(snapshot.getSessionCountWarningYn());
							sb.append(" sessionWaitWarning=").append(snapshot.getSessionWaitWarningYn());
							sb.append(" threadInuseWarning=").append(snapshot.getThreadInuseWarningYn());
							sb.append(" threadCountWarning=").append(snapshot.getThreadCountWarningYn());
							sb.append(" idleWarning=").append(snapshot.getIdleWarningYn());
							sb.append(" sessionInuse=").append(snapshot.getSessionInuse());
							sb.append(" sessionCount=").append(snapshot.getSessionCount());
							sb.append(" sessionWait=").append(snapshot.getSessionWait());
							sb.append(" sessionMaxCount=").append(snapshot.getSessionMaxCount());
							sb.append(" sessionMaxWait=").append(snapshot.getSessionMaxWait());
							sb.append(" threadInuse=").append(snapshot.getThreadInuse());
							sb.append(" threadCount=").append(snapshot.getThreadCount());
							sb.append(" threadMax=").append(snapshot.getThreadMax());
						}
						for (QueueSnapshot snapshot: queueSnapshots) {
							sb.append("\n Queue queueId=").append(snapshot.getQueueId());
							sb.append(" status=").append(snapshot.getStatus());
							sb.append(" messageWarning=").append(snapshot.getMessageWarningYn());
							sb.append(" consumerWarning=").append(snapshot.getConsumerWarningYn());
							sb.append(" messageCount=").append(numberFormat.format(snapshot.getMessageCount()));
							sb.append(" consumerCount=").append(snapshot.getConsumerCount());
							sb.append(" consumerMax=").append(snapshot.getConsumerMax());
						}
						for (ThreadPoolSnapshot snapshot: threadPoolSnapshots) {
							sb.append("\n ThreadPool threadPoolId=").append(snapshot.getThreadPoolId());
							sb.append(" status=").append(snapshot.getStatus());
							sb.append(" threadMin=").append(snapshot.getThreadMin());
							sb.append(" threadActive=").append(snapshot.getThreadActive());
							sb.append(" threadCurrent=").append(snapshot.getThreadCurrent());
							sb.append(" threadMax=").append(snapshot.getThreadMax());
							sb.append(" threadIdleTime=").append(snapshot.getThreadIdleTime());
						}

						// A single info call keeps the whole round together as one log entry.
						monitoringLog.info(sb.toString());
					}
					break;
				}

				// The optional listener gets the same objects after they have been sent and
				// logged.
				if (null != this.monitoringListener) {
					this.monitoringListener.onMonitoring(instanceSnapshot, connectorSnapshots, queueSnapshots, threadPoolSnapshots);
				}
			}
			catch (Throwable th) {
				// Any failure is logged as a warning and ends only this round. The scheduled
				// trigger keeps firing because the exception stays inside this task.
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(th.getMessage(), th);
				}
			}
		});
	}

	/**
	 * 수집된 데이터를 모니터링서비스에 전송한다.
	 *
	 * @param snapshot
	 */
	protected synchronized void sendSnapshot(Externalizable snapshot) {
		// In local debug mode nothing is sent, and no connection is attempted.
		if (IGateInstance.isLocalDebug()) {
			return;
		}
		try {
			// Connects lazily. It looks up instances of type 'M' in the meta repository, ordered
			// by instanceId, and keeps at most one, so the lowest id is used.
			if (null == socket) {
				DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Instance.class);
				detachedCriteria.add(Restrictions.eq("instanceType", 'M'));
				detachedCriteria.addOrder(Order.asc("instanceId"));

				List<Instance> instances = (List<Instance>) this.metaTemplate.findByCriteria(detachedCriteria, -1, 1);
				// With no monitoring instance configured the snapshot is dropped. The lookup is
				// repeated on every send while the socket is null.
				if (instances.isEmpty()) {
					return;
				}
				Instance monitoringInstance = instances.get(0);
				socket = new Socket();
				// Binds the local end to this instance's configured address on an ephemeral port
				// (0), so traffic leaves from that interface.
				socket.bind(new InetSocketAddress(InetAddress.getByName(IGateInstance.getInstance().getInstanceAddress()), 0));
				// The "externalAddress" property is preferred over the instance address. The port
				// comes from "monitor.port", defaulting to -1, and InetSocketAddress rejects that
				// with an exception that the catch below handles. The connect waits up to
				// socketTimeout milliseconds (default 5000).
				socket.connect(new InetSocketAddress(InetAddress.getByName(monitoringInstance.getProperty("externalAddress", monitoringInstance.getInstanceAddress())), monitoringInstance.getProperty("monitor.port", -1)), this.socketTimeout);
				// Small frames go out at once instead of waiting for Nagle coalescing.
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				this.os = new BufferedOutputStream(socket.getOutputStream());
				// Re-enables error logging so the next failure after a good connection is
				// reported.
				this.connected = true;
			}
			// Each frame is a fixed marker byte followed by a new ObjectOutputStream. Every object
			// therefore carries its own serialization header and does not depend on earlier
			// frames.
			this.os.write(0xA7);
			new ObjectOutputStream(this.os).writeObject(snapshot);
			// The BufferedOutputStream would otherwise hold small frames until its buffer fills.
			this.os.flush();
		}
		catch (Throwable t) {
			// Only the first failure after a working connection is logged as an error. While the
			// monitor stays unreachable, later failures are silent.
			if (connected && logger.isErrorEnabled()) {
				logger.error(t.getMessage(), t);
			}
			// Closing and nulling the socket makes the next call look up the monitor again and
			// reconnect. The failed snapshot is not retried.
			if (null != socket) {
				try {
					socket.close();
				}
				catch (Throwable t2) {
					if (logger.isWarnEnabled()) {
						logger.warn(t2.getMessage(), t2);
					}
				}
				finally {
					socket = null;
				}
			}
			// Suppresses error logging until a reconnect succeeds.
			this.connected = false;
		}
	}
}
