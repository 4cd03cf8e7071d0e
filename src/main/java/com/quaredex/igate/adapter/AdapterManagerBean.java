/*
 * Keeps an in-memory registry of adapters loaded from the meta database, pairing each with its
 * registered outbound connectors and an optional queue whose kind depends on the adapter's queue
 * mode and on whether it is deployed to this instance. initialize loads every adapter and only
 * then sets the static SINGLETON used by the static onEvent and push entry points. startUp
 * schedules per-second polling for received files, sending files and queue checks, and starts
 * auto-start queues. Cron schedules come back through execute, which splits the "adapterId@event"
 * schedule name and dispatches to the operation bound to that event. load, unload and the queue
 * methods refresh the registry at runtime, and shutdown cancels the polling and stops active
 * queues within one shared time budget.
 */
package com.quaredex.igate.adapter;

import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.context.ConnectorManagerBean;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.policy.InterfacePolicyBean;
import com.quaredex.igate.queue.AbstractQueue;
import com.quaredex.igate.queue.ClusteredQueue;
import com.quaredex.igate.queue.DbTableQueue;
import com.quaredex.igate.queue.LocalFileQueue;
import com.quaredex.igate.queue.MemoryQueue;
import com.quaredex.igate.queue.Queue;
import com.quaredex.igate.queue.SharedFileQueue;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterOperation;
import com.quaredex.igate.repository.meta.AdapterOperationPK;
import com.quaredex.igate.repository.meta.AdapterQueueDeployPK;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.rule.operation.OperationManager;
import com.quaredex.igate.scheduler.ScheduleContext;
import com.quaredex.igate.scheduler.Scheduler;
import com.quaredex.igate.scheduler.Task;
import com.quaredex.igate.scheduler.TaskException;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * 어댑터 연계 관리를 제공한다.
 */
public class AdapterManagerBean extends Meta<String, Adapter> implements AdapterManager, Task {
	/**
	 * Per-adapter runtime state: the current Adapter metadata, the registered connectors, two
	 * flags that keep file jobs for one adapter from overlapping, and the queue, which stays null
	 * when loadAdapterObject returns before loadQueue or the queue mode has no case in loadQueue.
	 */
	private static class AdapterObject {
		private Adapter adapter;

		/**
		 * Starts as an empty array, so toValueObject and getRegistered never see null before the
		 * first register.
		 */
		private IOutBoundConnector[] connectors = new IOutBoundConnector[0];
		/**
		 * Set while a non-oob received-file job for this adapter is queued or running;
		 * runReceivedFiles checks it so such jobs run one at a time per adapter.
		 */
		private AtomicBoolean receivedFileActive = new AtomicBoolean();
		/**
		 * Same guard for the request.write job started by runSendingFiles.
		 */
		private AtomicBoolean sendingFileActive = new AtomicBoolean();

		private AbstractQueue queue;

		/**
		 * Fills the given object with the adapter as JSON, one entry per connector with its
		 * runtime counters, and the queue's own view; used by dump.
		 */
		private ValueObject toValueObject(ValueObject valueObject) {
			valueObject.put("adapter", JsonMarshaller.dumpObject(adapter));

			ValueArray valueArray = new ValueArray();
			for (IOutBoundConnector outBoundConnector : connectors) {
				ValueObject valueObjectSub = new ValueObject();
				valueObjectSub.put("id", outBoundConnector.getId());
				valueObjectSub.put("status", outBoundConnector.getStatus().toString());
				valueObjectSub.put("priority", outBoundConnector.getPriority());
				valueObjectSub.put("sessionInuse", outBoundConnector.getSessionInuse());
				valueObjectSub.put("lastUsedTimestamp", PatternUtils.dateFormatConverter.format(outBoundConnector.getLastUsedTimestamp()));
				valueObjectSub.put("lastUsedSequence", outBoundConnector.getLastUsedSequence());

				valueArray.add(valueObjectSub);
			}
			valueObject.put("connectors", valueArray);

			// The queue key is left out entirely when the adapter has no queue.
			if (null != queue)
				valueObject.put("queue", queue.toValueObject(new ValueObject()));

			return valueObject;
		}
	}

	/**
	 * Group name for every scheduler entry of this bean; entry names are built as adapterId + "@"
	 * + event, and execute parses them back.
	 */
	public static final String BEAN = "adapter";

	public static final String FILE_OOB = "file.oob";
	public static final String FILE_RETRY_COUNT = "file.retry.count";
	public static final String FILE_RETRY_INTERVAL = "file.retry.interval";
	/**
	 * Guard for runReceivedFiles: getAndSet(true) lets only one pass run at once and the finally
	 * block clears it, which matters because a pass can also be triggered from inside a finished
	 * job, not just by the timer.
	 */
	private final AtomicBoolean fileReceiveding = new AtomicBoolean(false);
	/**
	 * Same single-pass guard for runSendingFiles.
	 */
	private final AtomicBoolean filesending = new AtomicBoolean(false);

	protected final Log logger = LogFactory.getLog(getClass());
	@Autowired
	protected ApplicationContext applicationConext;
	@Autowired
	@Qualifier("metaTemplate")
	protected ExtendedHibernateTemplate metaHibernateTemplate;
	@Autowired
	protected IGateInstance iGateInstance;
	@Autowired
	protected ThreadPoolManager threadPoolManager;
	@Autowired
	@Qualifier("interface")
	public Meta<String, Interface> interfaceManager;
	@Autowired
	protected TransactionContextBean transactionContextBean;
	@Autowired
	protected InterfacePolicyBean interfacePolicyBean;
	@Autowired
	protected OperationManager operationManager;
	@Autowired
	protected Scheduler scheduler;
	@Autowired
	protected FileUtils fileUtils;
	@Autowired
	protected ConnectorManagerBean connectorManagerBean;
	/**
	 * Defaults to true when the igate.file.process system property is absent; false stops startUp
	 * from scheduling the two file pollers.
	 */
	@Value("#{systemProperties['igate.file.process']?:'true'}")
	private boolean fileProcess;

	/**
	 * Keyed by adapter id; a concurrent map because the pollers iterate it while load and unload
	 * change it.
	 */
	private Map<String, AdapterObject> adapterMap = new ConcurrentHashMap<>();
	/**
	 * The three futures are kept so startUp can cancel an earlier schedule before creating a new
	 * one and shutdown can cancel them.
	 */
	private ScheduledFuture<?> receivedFilesScheduledFuture;
	private ScheduledFuture<?> sendingFilesScheduledFuture;
	private ScheduledFuture<?> queueScheduledFuture;

	/**
	 * Adapter Manager를 반환한다.
	 *
	 * @return adapter manager
	 */
	public static AdapterManagerBean getInstance() {
		// Null until initialize has finished loading all adapters.
		return SINGLETON;
	}

	/**
	 * 외부 이벤트를 실행한다.
	 *
	 * @param adapterParameter adapter parameter
	 * @return true, 성공
	 * @throws IGateException igate exception
	 */
	public static boolean onEvent(AdapterParameter adapterParameter) throws IGateException {
		// Only the "request.read" event goes through doStart, a hook a subclass can override; here
		// it ends in doEvent like every other event.
		return "request.read".equals(adapterParameter.getAdapterEvent()) ? SINGLETON.doStart(adapterParameter) : SINGLETON.doEvent(adapterParameter);
	}

	/**
	 * 백그라운드 실행을 위해 인터페이스를 큐에 넣는다.
	 *
	 * @param adapterParameter adapter parameter
	 * @param priority         priority
	 * @throws IGateException igate exception
	 */
	public static void push(AdapterParameter adapterParameter, int priority) throws IGateException {
		// Throws IGateAdapterException when the adapter has no queue, since doPush does not fall
		// back to direct execution.
		SINGLETON.doPush(adapterParameter, priority);
	}

	protected static AdapterManagerBean SINGLETON;

	/**
	 * 시작한다.
	 */
	public void startUp() {
		// 파일 처리 스케줄
		if (null != receivedFilesScheduledFuture && !receivedFilesScheduledFuture.isDone())
			receivedFilesScheduledFuture.cancel(true);
		// Cancelling before rescheduling keeps a repeated startUp call from leaving two timers
		// running the same poller.
		if (null != sendingFilesScheduledFuture && !sendingFilesScheduledFuture.isDone())
			sendingFilesScheduledFuture.cancel(true);
		// File polling needs both the property flag and a non-debug instance; resetStatus runs
		// before the first pass.
		if (fileProcess && !IGateInstance.isLocalDebug()) {
			fileUtils.resetStatus();
			// Zero initial delay and a one-second period; a pass that is still running when the
			// next tick fires returns at once because of the guard flag.
			receivedFilesScheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> runReceivedFiles(), 0, 1, TimeUnit.SECONDS);
			sendingFilesScheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> runSendingFiles(), 0, 1, TimeUnit.SECONDS);
		}

		// 큐 처리 스케줄
		if (null != queueScheduledFuture && !queueScheduledFuture.isDone())
			queueScheduledFuture.cancel(true);
		// The queue check timer and the queue auto-start are both skipped in local debug mode.
		if (!IGateInstance.isLocalDebug()) {
			queueScheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> runCheck(), 0, 1, TimeUnit.SECONDS);

			// 1. 큐 시작
			try {
				// Iterating a toArray snapshot keeps this loop independent of concurrent map
				// changes.
				for (Object obj : adapterMap.values().toArray()) {
					AdapterObject adapter = (AdapterObject) obj;
					// Only queues marked auto-start and currently Down are started, each on the
					// shared executor so a slow start does not hold up the others; a failure is
					// logged per queue.
					if (null != adapter.queue && adapter.queue.isAutoStart() && Queue.Status.Down == adapter.queue.getStatus(false)) {
						ThreadPoolManager.executorService.execute(() -> {
							try {
								adapter.queue.start();
							} catch (Throwable t) {
								if (logger.isErrorEnabled())
									logger.error(t.getMessage(), t);

								ExceptionManager.handleException(t);
							}
						});
					}
				}
			} catch (Throwable th) {
				ExceptionManager.handleException(th);
			}
		}

		// The log line is emitted whether or not any queue started.
		if (logger.isInfoEnabled())
			MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized", new Object[]{ClassUtils.getShortName(Adapter.class)});
	}

	/**
	 * 초기화한다.
	 *
	 * @throws IGateException igate exception
	 */
	@PostConstruct
	public void initialize() throws IGateException {
		// 1. igate 인스턴스 폐기 검증
		if (!IGateInstance.isLocalDebug())
			iGateInstance.verifyExpired();

		// 2. 어댑터 로드
		for (Adapter adapter : metaHibernateTemplate.loadAll(Adapter.class)) {
			// A failure on one adapter is logged and handled so the remaining adapters still load.
			try {
				loadAdapterObject(adapter);
			} catch (Throwable th) {
				if (logger.isErrorEnabled())
					logger.error(th.getMessage(), th);

				ExceptionManager.handleException(th);
			}
		}

		// Assigned last, so the static entry points only see an instance whose adapters are
		// already loaded.
		SINGLETON = this;
	}

	@Override
	public Adapter get(String key) throws IGateException {
		// Throws EGCM0033 for an unknown key rather than returning null.
		return getAdapterObject(key).adapter;
	}

	@Override
	public Collection<String> getKeys() {
		// Returns a copy, so callers may modify it without touching the registry.
		return new ArrayList<String>(adapterMap.keySet());
	}

	@Override
	public boolean contains(String key) throws IGateException {
		return adapterMap.containsKey(key);
	}

	@Override
	public void load(String key) throws IGateException {
		// Each runtime-management method sets the thread's context class loader to this bean's
		// loader before doing any work.
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		iGateInstance.verifyExpired();

		// Rereads the adapter from the database, so the reload uses current metadata instead of
		// the cached copy.
		Adapter adapter = metaHibernateTemplate.get(Adapter.class, key);
		if (null == adapter) {
			IGateException ex = new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", new Object[]{ClassUtils.getShortName(Adapter.class), key});
			if (logger.isErrorEnabled())
				logger.error(ex.getMessage(), ex);

			throw ex;
		}

		if (logger.isInfoEnabled())
			MessageLog.info(logger, "IGCM0031", "[IGCM0031] Loading the {0}", new Object[]{key});

		// Updates an existing registry entry in place, rescheduling its events and reusing or
		// replacing its queue.
		loadAdapterObject(adapter);

		// Reloads the connectors that the named query returns for this instance and adapter; one
		// failing connector is only warned about and does not stop the others.
		for (Connector connector : (List<Connector>) metaHibernateTemplate.findByNamedQueryAndNamedParam("connector.select.deployed.adapter", new String[]{"instanceId", "adapterId"}, new Object[]{iGateInstance.getInstanceId(), key})) {
			try {
				connectorManagerBean.load(connector.getConnectorId());
			} catch (Throwable t) {
				if (logger.isWarnEnabled())
					logger.warn(t.getMessage(), t);
			}
		}
	}

	@Override
	public String dump(String key) throws IGateException {
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		// Returns an empty string for an unknown key, unlike get, which throws.
		AdapterObject adapterObject = adapterMap.get(key);
		if (null != adapterObject) {
			String dump = adapterObject.toValueObject(new ValueObject()).dump();
			// Logged at fatal level so the dump is written even when lower levels are off; the
			// hit-ratio placeholder receives an empty string.
			if (logger.isFatalEnabled())
				MessageLog.fatal(logger, "IGCM0034", "[IGCM0034] Dump the {0}(Hit Ratio={2})\n{1}", new Object[]{key, dump, ""});

			return dump;
		} else
			return "";
	}

	@Override
	public void unload(String key) throws IGateException {
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		// Unschedules every event of the adapter using the same name scheme as loadAdapterObject.
		AdapterObject adapterObject = adapterMap.get(key);
		if (null != adapterObject) {
			for (AdapterOperation adapterOperation : adapterObject.adapter.getAdapterOperation().values())
				scheduler.unschedule(BEAN, key + "@" + adapterOperation.getPk().getAdapterEvent());

			// unloadQueue throws when the queue is neither Down nor Undeployed; the exception
			// escapes before the remove below, so the adapter then stays registered.
			if (null != adapterObject.queue)
				unloadQueue(key);
		}
		adapterMap.remove(key);
	}

	/**
	 * Reloads the adapter first, so the queue is started with the latest configuration; throws
	 * EGRT0110 when that configuration yields no queue.
	 */
	public void startQueue(String id) throws IGateException {
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		iGateInstance.verifyExpired();

		// 0. 큐 로드
		load(id);

		if (logger.isInfoEnabled())
			MessageLog.info(logger, "IGRT0112", "[IGRT0112] The queue {0} is starting", new Object[]{id});

		try {
			AdapterObject adapterObject = getAdapterObject(id);
			if (null == adapterObject.queue)
				throw new IGateAdapterException(adapterObject.adapter, "EGRT0110", "[EGRT0110] The queue {0} is not deployed", new Object[]{id});

			adapterObject.queue.start();
		} catch (Throwable th) {
			if (logger.isErrorEnabled())
				logger.error(th.getMessage(), th);

			// Rethrown after logging so the caller still sees the failure.
			throw th;
		}
	}

	/**
	 * Returns null when the adapter has no queue or its queue is Undeployed; otherwise the
	 * snapshot is stamped with the current time, the queue id and this instance id.
	 */
	public QueueSnapshot getSnapshot(String id) throws IGateException {
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		AdapterObject adapterObject = getAdapterObject(id);

		if (null != adapterObject.queue && Queue.Status.Undeployed != adapterObject.queue.getStatus(false)) {
			QueueSnapshot queueSnapshot = adapterObject.queue.getSnapshot();
			queueSnapshot.setSnapshotDateTime(PatternUtils.dateFormatFull.format(System.currentTimeMillis()));
			queueSnapshot.setQueueId(id);
			queueSnapshot.setInstanceId(iGateInstance.getInstanceId());

			return queueSnapshot;
		} else
			return null;
	}

	/**
	 * An unknown id or an adapter without a queue is silently ignored.
	 */
	public void stopQueue(String id) throws IGateException {
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		AdapterObject adapterObject = adapterMap.get(id);
		if (null != adapterObject && null != adapterObject.queue) {
			if (logger.isInfoEnabled())
				MessageLog.info(logger, "IGRT0113", "[IGRT0113] The queue {0} is stoping", new Object[]{id});

			try {
				adapterObject.queue.stop();
			} catch (Throwable th) {
				if (logger.isErrorEnabled())
					logger.error(th.getMessage(), th);

				throw th;
			}
		}
	}

	/**
	 * Only clears the queue reference; it stops nothing, so a running queue is rejected with
	 * EGCM0039.
	 */
	public void unloadQueue(String id) throws IGateException {
		Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());

		AdapterObject adapterObject = adapterMap.get(id);
		if (null != adapterObject && null != adapterObject.queue) {
			switch (adapterObject.queue.getStatus(false)) {
				case Undeployed:
					// An Undeployed queue is dropped only when the adapter's queue mode has
					// changed; with the same mode it is kept so loadQueue can reuse it.
					if (adapterObject.adapter.getQueueMode() != adapterObject.queue.getQueueMode())
						adapterObject.queue = null;
					break;

				case Down:
					adapterObject.queue = null;
					break;

				default:
					IGateException ex = new IGateException("EGCM0039", "[EGCM0039] Not downed queue {0}", new Object[]{id});
					if (logger.isErrorEnabled())
						logger.error(ex.getMessage(), ex);

					throw ex;
			}
		}
	}

	/**
	 * 큐를 반환한다.
	 *
	 * @param key AdapterId
	 * @return Queue
	 * @throws IGateException igate exception
	 */
	public AbstractQueue getQueue(String key) throws IGateException {
		// May return null when the adapter has no queue.
		return getAdapterObject(key).queue;
	}

	@Override
	public Collection<QueueSnapshot> getSnapshots() throws IGateException {
		// Unlike getSnapshot, these snapshots are not stamped with a time or queue id; a failing
		// queue is logged and skipped instead of failing the whole list.
		LinkedList<QueueSnapshot> snapshots = new LinkedList<>();

		for (Object obj : adapterMap.values().toArray()) {
			AdapterObject adapter = (AdapterObject) obj;

			if (null != adapter.queue && Queue.Status.Undeployed != adapter.queue.getStatus(false)) {
				try {
					QueueSnapshot queueSnapshot = adapter.queue.getSnapshot();
					queueSnapshot.setInstanceId(iGateInstance.getInstanceId());

					snapshots.add(queueSnapshot);
				} catch (Throwable th) {
					if (logger.isWarnEnabled())
						logger.warn(th.getMessage(), th);

					ExceptionManager.handleException(th);
				}
			}
		}

		return snapshots;
	}

	@Override
	public boolean execute(ScheduleContext scheduleConText) throws TaskException {
		int pos = scheduleConText.scheduleName.lastIndexOf('@');
		String adapterId = scheduleConText.scheduleName.substring(0, pos);
		String event = scheduleConText.scheduleName.substring(pos + 1);
		try {
			LogManager.startTransactionLogging();

			// 트랜잭션 컨텍스트 초기화
			transactionContextBean.setContext("-Tran-Interface-Response", 'B');
			AdapterObject adapterObject = getAdapterObject(adapterId);
			AdapterOperation adapterOperation = adapterObject.adapter.getAdapterOperation().get(new AdapterOperationPK(adapterId, event));
			// A schedule that outlived its operation, or whose operation is disabled with 'Y',
			// does nothing and reports false.
			if (null == adapterOperation || 'Y' == adapterOperation.getDisabledYn())
				return false;

			AdapterParameter adapterParameter = new AdapterParameter();
			adapterParameter.setAdapterId(adapterId);
			adapterParameter.setAdapterEvent(event);
			adapterParameter.setResponseSync(false);
			// The fire time is converted to a Date using the JVM's default time zone.
			adapterParameter.setScheduledTimestamp(Date.from(scheduleConText.scheduledFireTime.atZone(ZoneId.systemDefault()).toInstant()));
			// Goes through the static onEvent, so a scheduled "request.read" also takes the
			// doStart path.
			AdapterManagerBean.onEvent(adapterParameter);

			return true;
		} catch (Throwable th) {
			if (logger.isErrorEnabled())
				logger.error(th.getMessage(), th);

			// Every failure is rethrown as TaskException, carrying the result of
			// ExceptionManager.handleException.
			throw new TaskException(th, ExceptionManager.handleException(th));
		}
	}

	@PreDestroy
	public void shutdown() {
		// 0. 파일 처리 스케줄 정지
		if (null != receivedFilesScheduledFuture)
			receivedFilesScheduledFuture.cancel(true);
		if (null != sendingFilesScheduledFuture)
			sendingFilesScheduledFuture.cancel(true);
		// 1. 큐 처리 스케줄 정지
		if (null != queueScheduledFuture)
			queueScheduledFuture.cancel(true);

		// 2. 큐 중지
		AdapterObject[] adapters = adapterMap.values().toArray(new AdapterObject[adapterMap.size()]);
		for (AdapterObject adapterObject : adapters) {
			try {
				// Only active queues are stopped; a failure on one queue is handled and the loop
				// goes on.
				if (null != adapterObject.queue && adapterObject.queue.isActive()) {
					if (logger.isInfoEnabled())
						MessageLog.info(logger, "IGRT0113", "[IGRT0113] The queue {0} is stoping", new Object[]{adapterObject.adapter.getAdapterId()});

					adapterObject.queue.stop();
				}
			} catch (Throwable th) {
				ExceptionManager.handleException(th);
			}
		}

		// 3. 큐 종료 대기
		long start = System.currentTimeMillis();
		// The wait budget defaults to 3000 ms and is shared by all queues: if the first wait takes
		// 1200 ms, the remaining queues get 1800 ms in total.
		long timeout = Long.getLong("igate.queue.wait.stop", 3000);
		for (AdapterObject adapterObject : adapters) {
			if (null != adapterObject.queue) {
				if (!adapterObject.queue.isFinished(timeout) && logger.isWarnEnabled())
					MessageLog.warn(logger, "EGRT0118", "[EGRT0118] The queue {0} is not finished stop", new Object[]{adapterObject.queue.getId()});
			}

			long end = System.currentTimeMillis();
			timeout -= end - start;
			start = end;
		}
	}

	/**
	 * 외부 이벤트를 실행한다.
	 *
	 * @param adapterParameter adapter parameter
	 * @return true, 성공
	 * @throws IGateException igate exception
	 */
	protected boolean doStart(AdapterParameter adapterParameter) throws IGateException {
		// Hook for "request.read" events; the default behaves the same as doEvent.
		return doEvent(adapterParameter);
	}

	/**
	 * 외부 이벤트를 실행한다.
	 *
	 * @param adapterParameter adapter parameter
	 * @return true, 성공
	 * @throws IGateException igate exception
	 */
	protected boolean doEvent(AdapterParameter adapterParameter) throws IGateException {
		String adapter = adapterParameter.getAdapterId();
		String event = adapterParameter.getAdapterEvent();

		// Throws for an unknown adapter, returns false when no operation is bound to the event,
		// and otherwise attaches the Adapter metadata before running the operation.
		AdapterObject adapterObject = getAdapterObject(adapter);
		AdapterOperation adapterOperation = adapterObject.adapter.getAdapterOperation().get(new AdapterOperationPK(adapter, event));
		if (null != adapterOperation) {
			adapterParameter.setAdapter(adapterObject.adapter);
			operationManager.getOperation(adapterOperation.getOperationId()).execute(adapterParameter);

			return true;
		} else
			return false;
	}

	/**
	 * 백그라운드 실행을 위해 인터페이스를 큐에 넣는다.
	 *
	 * @param adapterParameter adapter parameter
	 * @param priority         priority
	 * @throws IGateException igate exception
	 */
	protected void doPush(AdapterParameter adapterParameter, int priority) throws IGateException {
		// Queues the parameter on the adapter's queue with the given priority; without a queue it
		// throws EGRT0110.
		AdapterObject adapterObject = getAdapterObject(adapterParameter.getAdapterId());

		if (null != adapterObject.queue)
			adapterObject.queue.push(adapterParameter, priority);
		else
			throw new IGateAdapterException(adapterObject.adapter, "EGRT0110", "[EGRT0110] The queue {0} is not deployed", new Object[]{adapterParameter.getAdapterId()});
	}

	/**
	 * 아답터를 반환한다.
	 *
	 * @param key AdapterId
	 * @return Adapter
	 * @throws IGateException igate exception
	 */
	private AdapterObject getAdapterObject(String key) throws IGateException {
		// Shared lookup that turns a missing adapter into EGCM0033; the file pollers check for
		// that code to skip adapters that were unloaded.
		AdapterObject adapterObject = adapterMap.get(key);
		if (null == adapterObject)
			throw new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", new Object[]{ClassUtils.getShortName(Adapter.class), key});

		return adapterObject;
	}

	/**
	 * 어댑터 Load
	 *
	 * @param adapter adapter
	 * @throws IGateException igate exception
	 */
	private void loadAdapterObject(Adapter adapter) throws IGateException {
		// 1. AdapterObject 생성
		AdapterObject adapterObject = adapterMap.get(adapter.getAdapterId());

		// 이벤트 처리 스케줄 로드
		Map<AdapterOperationPK, AdapterOperation> adapterOperations = new TreeMap<>();
		// A new adapter is put into the map before its schedules and queue are set up; an existing
		// one first collects the operations of its previous version that are still scheduled.
		if (null == adapterObject) {
			adapterObject = new AdapterObject();
			adapterObject.adapter = adapter;
			adapterMap.put(adapter.getAdapterId(), adapterObject);
		} else {
			for (AdapterOperation adapterOperation : adapterObject.adapter.getAdapterOperation().values()) {
				if (scheduler.isScheduled(BEAN, adapter.getAdapterId() + "@" + adapterOperation.getPk().getAdapterEvent())) {
					adapterOperations.put(adapterOperation.getPk(), adapterOperation);
				}
			}
		}

		// 2. 스케줄 재설정
		for (AdapterOperation adapterOperation : adapter.getAdapterOperation().values()) {
			// Operations without a cron expression are not rescheduled and stay in the collected
			// set, so step 3 unschedules them: if A and B were scheduled and now only A has cron,
			// A is rescheduled and B is removed.
			if (null == adapterOperation.getCronExpression())
				continue;

			adapterOperations.remove(adapterOperation.getPk());
			// Rescheduling an event that was collected above removes it from the collected set, so
			// step 3 does not unschedule it.
			scheduler.schedule(BEAN, adapter.getAdapterId() + "@" + adapterOperation.getPk().getAdapterEvent(), false, adapterOperation.getCronExpression(), adapterOperation.getCalendarId(), false, false, this, ThreadPoolManager.executorService);
		}

		// 3. 스케줄 제거
		for (AdapterOperation adapterOperation : adapterOperations.values())
			scheduler.unschedule(BEAN, adapter.getAdapterId() + "@" + adapterOperation.getPk().getAdapterEvent());

		// 4. 큐 설정 변경
		adapterObject.adapter = adapter;

		// 5. 배포 여부에 따른 로드
		boolean deployed = false;
		// Modes J, F and M require a deployment row for this instance, otherwise the method
		// returns and leaves any existing queue untouched; D and S always build a queue and only
		// pass the deployed flag; any other mode gets no queue handling.
		switch (adapter.getQueueMode()) {
			case 'J':
			case 'F':
			case 'M':
				if (!adapter.getAdapterQueueDeploy().containsKey(new AdapterQueueDeployPK(adapter.getAdapterId(), iGateInstance.getInstanceId())))
					return;
				else
					deployed = true;
				break;

			case 'D':
			case 'S':
				deployed = adapter.getAdapterQueueDeploy().containsKey(new AdapterQueueDeployPK(adapter.getAdapterId(), iGateInstance.getInstanceId()));
				break;

			default:
				return;
		}

		// 6. 큐 로드
		loadQueue(adapterObject, deployed);
	}

	/**
	 * Each adapter has its own logger, named after its id, whose level comes from the adapter's
	 * trimmed queue log level.
	 */
	private void loadQueue(AdapterObject adapterObject, boolean deployed) throws IGateException {
		// 1. 로그 레벨 변경
		LogManager.setLevel("com.quaredex.igate.adapter." + adapterObject.adapter.getAdapterId(), adapterObject.adapter.getQueueLogLevel().trim());

		// 2. 재생성 검증
		boolean needCreate;
		// A queue is built when none exists, or when the queue mode changed and the old queue is
		// Undeployed, Fail or Down; a mode change on any other status throws EGCM0039, and an
		// unchanged mode reuses the queue.
		if (null == adapterObject.queue)
			needCreate = true;
		else if (adapterObject.adapter.getQueueMode() != adapterObject.queue.getQueueMode()) {
			switch (adapterObject.queue.getStatus(false)) {
				case Undeployed:
				case Fail:
				case Down:
					needCreate = true;
					break;

				default:
					throw new IGateAdapterException(adapterObject.adapter, "EGCM0039", "[EGCM0039] Not downed queue {0}", new Object[]{adapterObject.adapter.getAdapterId()});
			}
		} else
			needCreate = false;

		// 3. 새로운 큐 생성
		if (needCreate) {
			// In local debug every mode uses a LocalFileQueue.
			if (IGateInstance.isLocalDebug())
				adapterObject.queue = new LocalFileQueue(applicationConext, adapterObject.adapter);
			else {
				// Only the shared-file and DB-table queues take the deployed flag; a mode without
				// a case here leaves the queue field as it was.
				switch (adapterObject.adapter.getQueueMode()) {
					case 'S':
						adapterObject.queue = new SharedFileQueue(applicationConext, adapterObject.adapter);
						((SharedFileQueue) adapterObject.queue).setDeployed(deployed);
						break;

					case 'D':
						adapterObject.queue = new DbTableQueue(applicationConext, adapterObject.adapter);
						((DbTableQueue) adapterObject.queue).setDeployed(deployed);
						break;

					case 'F':
						adapterObject.queue = new LocalFileQueue(applicationConext, adapterObject.adapter);
						break;

					case 'M':
						adapterObject.queue = new MemoryQueue(applicationConext, adapterObject.adapter);
						break;

					default:
						break;
				}
			}
		} else {
			// A reused clustered queue is switched to deployed only while it is Undeployed; this
			// branch never sets the flag back to false.
			if (deployed && adapterObject.queue instanceof ClusteredQueue) {
				if (Queue.Status.Undeployed.equals(adapterObject.queue.getStatus(false)))
					((ClusteredQueue) adapterObject.queue).setDeployed(deployed);
			}
			// The reused queue takes the new adapter configuration instead of being rebuilt.
			adapterObject.queue.setConfig(adapterObject.adapter);
		}
	}

	/**
	 * Runs once per second; each active queue's check is handed to the executor so one slow queue
	 * does not delay the others.
	 */
	protected void runCheck() {
		try {
			for (Object obj : adapterMap.values().toArray()) {
				AdapterObject adapter = (AdapterObject) obj;

				if (null != adapter.queue && adapter.queue.isActive()) {
					ThreadPoolManager.executorService.execute(() -> {
						try {
							adapter.queue.check();
						} catch (Throwable t1) {
							if (logger.isErrorEnabled())
								logger.error(t1.getMessage(), t1);

							ExceptionManager.handleException(t1);
						}
					});
				}
			}
		} catch (Throwable t) {
			if (logger.isErrorEnabled())
				logger.error(t.getMessage(), t);

			ExceptionManager.handleException(t);
		}
	}

	/**
	 * One polling pass over received files; each eligible file is processed on the "interface"
	 * thread pool.
	 */
	protected void runReceivedFiles() {
		if (fileReceiveding.getAndSet(true))
			return;

		// Adapters that are busy or waiting on a retry in this pass; their later non-oob files are
		// skipped so files of one adapter are not handled out of turn.
		Set<String> skipSet = new HashSet<>();
		try {
			ThreadPoolExecutor threadPoolExecutor = threadPoolManager.getThreadPoolExecutor("interface");
			for (FileRepository fileRepository : fileUtils.getReceived()) {
				FileUtils.FileStatus fileStatus = fileUtils.checkStatus(fileRepository);
				// Expired files are marked 'X', their status is saved, and they are not processed.
				if (fileStatus.expired) {
					fileRepository.setFileStatus('X');
					fileUtils.updateStatus(fileRepository, false);

					continue;
				}

				AdapterObject adapterObject;
				try {
					adapterObject = getAdapterObject(fileRepository.getPk().getAdapterId());
				} catch (IGateException e) {
					// A file whose adapter is not registered is warned about and skipped; any
					// other lookup error ends the pass.
					if ("EGCM0033".equals(e.code)) {
						if (logger.isWarnEnabled())
							logger.warn(e.getMessage(), e);

						continue;
					} else
						throw e;
				}
				// A non-oob file is skipped when its adapter is already in skipSet, or when the
				// adapter is busy or the file is retrying, which also adds the adapter to skipSet.
				// An oob file ignores both but still waits while it is retrying.
				if (!fileStatus.oob && skipSet.contains(fileRepository.getPk().getAdapterId()))
					continue;
				else if (!fileStatus.oob && (adapterObject.receivedFileActive.get() || fileStatus.retrying)) {
					// Skip
					skipSet.add(fileRepository.getPk().getAdapterId());
					continue;
				} else {
					// 재시도 대기 시간
					if (fileStatus.retrying)
						continue;
				}

				// Set before submitting, and cleared in the job's finally block or when submission
				// fails.
				if (!fileStatus.oob)
					adapterObject.receivedFileActive.set(true);
				try {
					threadPoolExecutor.execute(() -> {
						try {
							// 트랜잭션 컨텍스트 초기화
							transactionContextBean.initVariables();

							LogManager.startTransactionLogging();

							transactionContextBean.setContext("-Tran-Interface-Response", 'B');

							// When activate returns null the file is not processed; the finally
							// block still clears the busy flag.
							FileRepository fileRepositoryLocal = fileUtils.activate(fileRepository.getPk(), false);
							if (null == fileRepositoryLocal)
								return;

							try {
								transactionContextBean.setValue("TID", fileRepositoryLocal.getTransactionId());

								AdapterParameter adapterParameter = new AdapterParameter();
								// The request carries the adapter metadata, the interface looked
								// up by the file's interface service id, and the file record
								// itself.
								adapterParameter.setAdapter(get(fileRepositoryLocal.getPk().getAdapterId()));
								adapterParameter.setAdapterId(fileRepositoryLocal.getPk().getAdapterId());
								adapterParameter.setInterface(interfaceManager.get(fileRepositoryLocal.getInterfaceServiceId()));
								adapterParameter.setRequestData(fileRepositoryLocal);
								adapterParameter.setResponseSync(false);
								interfacePolicyBean.execute(adapterParameter);

								// On success the file is marked 'H', and a new pass is requested
								// at once instead of waiting for the next tick; if a pass is
								// running, the guard makes it return immediately.
								fileRepositoryLocal.setFileStatus('H');
								fileUtils.updateStatus(fileRepositoryLocal, true);

								ThreadPoolManager.scheduledExecutorService.execute(() -> runReceivedFiles());
							} catch (Throwable t1) {
								// On failure the file is marked 'F' and saved with its delivery
								// count, then the error is rethrown so the outer catch logs it.
								fileRepositoryLocal.setFileStatus('F');
								fileUtils.updateStatusWithDeliveryCount(fileRepositoryLocal);
								throw t1;
							}
						} catch (Throwable t1) {
							if (logger.isErrorEnabled())
								logger.error(t1.getMessage(), t1);

							ExceptionManager.handleException(t1);
						} finally {
							if (!fileStatus.oob)
								adapterObject.receivedFileActive.set(false);
						}
					});
				} catch (Throwable t) {
					// When the pool refuses the job, the failure is only debug-logged; the flag is
					// cleared and the adapter is skipped for the rest of the pass.
					if (logger.isDebugEnabled())
						logger.debug(t.getMessage(), t);

					if (!fileStatus.oob) {
						adapterObject.receivedFileActive.set(false);
						skipSet.add(fileRepository.getPk().getAdapterId());
					}
				}
			}
		} catch (Throwable t) {
			if (logger.isErrorEnabled())
				logger.error(t.getMessage(), t);

			ExceptionManager.handleException(t);
		} finally {
			// Cleared in finally so an exception cannot leave polling blocked for good.
			fileReceiveding.set(false);
		}
	}

	/**
	 * One polling pass over adapters returned by getSending; each gets at most one request.write
	 * job at a time.
	 */
	protected void runSendingFiles() {
		if (filesending.getAndSet(true))
			return;

		try {
			for (String adapterId : fileUtils.getSending()) {
				// Adapters with a cron schedule for request.write are left to the scheduler, which
				// reaches the same event through execute.
				if (scheduler.isScheduled(BEAN, adapterId + "@" + "request.write"))
					continue;

				AdapterObject adapterObject;
				try {
					adapterObject = getAdapterObject(adapterId);
				} catch (IGateException e) {
					if ("EGCM0033".equals(e.code)) {
						if (logger.isWarnEnabled())
							logger.warn(e.getMessage(), e);

						continue;
					} else
						throw e;
				}
				// The check and the set are not atomic, but the filesending guard allows only one
				// pass at a time.
				if (adapterObject.sendingFileActive.get())
					continue;

				adapterObject.sendingFileActive.set(true);
				try {
					ThreadPoolManager.executorService.execute(() -> {
						try {
							// 트랜잭션 컨텍스트 초기화
							transactionContextBean.initVariables();
							LogManager.startTransactionLogging();
							transactionContextBean.setContext("-Tran-Interface-Response", 'B');

							// The operation is checked inside the job, so a missing or disabled
							// request.write does nothing and the flag is cleared in finally.
							AdapterOperation adapterOperation = adapterObject.adapter.getAdapterOperation().get(new AdapterOperationPK(adapterId, "request.write"));
							if (null == adapterOperation || 'Y' == adapterOperation.getDisabledYn())
								return;

							AdapterParameter adapterParameter = new AdapterParameter();
							adapterParameter.setAdapterId(adapterId);
							adapterParameter.setAdapterEvent("request.write");
							adapterParameter.setResponseSync(false);
							// Calls doEvent directly, bypassing the static onEvent routing.
							AdapterManagerBean.this.doEvent(adapterParameter);
						} catch (Throwable t1) {
							if (logger.isErrorEnabled())
								logger.error(t1.getMessage(), t1);

							ExceptionManager.handleException(t1);
						} finally {
							adapterObject.sendingFileActive.set(false);
						}
					});
				} catch (Throwable t) {
					if (logger.isDebugEnabled())
						logger.debug(t.getMessage(), t);

					// A refused submission clears the flag so the adapter is tried again on the
					// next pass.
					adapterObject.sendingFileActive.set(false);
				}
			}
		} catch (Throwable t) {
			if (logger.isErrorEnabled())
				logger.error(t.getMessage(), t);

			ExceptionManager.handleException(t);
		} finally {
			filesending.set(false);
		}
	}

	/**
	 * Builds a new array under a lock on the adapter object instead of changing the old one, so
	 * readers of connectors see either the old or the new array; a connector already present by
	 * equals is not added twice. Throws for an unknown adapter.
	 */
	public void register(String id, IOutBoundConnector connector) throws IGateException {
		AdapterObject adapterObject = getAdapterObject(id);
		synchronized (adapterObject) {
			LinkedList<IOutBoundConnector> connectorList = new LinkedList<>();

			for (IOutBoundConnector con : adapterObject.connectors)
				connectorList.add(con);

			if (!connectorList.contains(connector))
				connectorList.add(connector);

			adapterObject.connectors = connectorList.toArray(new IOutBoundConnector[connectorList.size()]);
		}
	}

	/**
	 * An unknown id is ignored instead of throwing; every entry equal to the connector is removed.
	 */
	public void unregister(String id, IOutBoundConnector connector) throws IGateException {
		AdapterObject adapterObject = adapterMap.get(id);
		if (null == adapterObject)
			return;

		synchronized (adapterObject) {
			LinkedList<IOutBoundConnector> connectorList = new LinkedList<>();

			for (IOutBoundConnector con : adapterObject.connectors) {
				if (!Objects.equals(connector, con))
					connectorList.add(con);
			}
			adapterObject.connectors = connectorList.toArray(new IOutBoundConnector[connectorList.size()]);
		}
	}

	/**
	 * Returns the current array itself, not a copy; later register or unregister calls replace the
	 * field and do not change an array already returned.
	 */
	public IOutBoundConnector[] getRegistered(String id) throws IGateException {
		return getAdapterObject(id).connectors;
	}
}
