/*
 * Provides the shared lifecycle, configuration and store-and-forward (SAF) handling for adapter
 * queues, leaving push and isActivated to subclasses. setConfig copies adapter properties into
 * fields, and start and stop move a status field through Starting and Stoping under a
 * ReentrantLock around the doStart and doStop hooks, which build and shut down the consumer thread
 * pool. A consumer wraps each item with createQueueValue, restores its transaction context with
 * retrieveQueueTransaction, and settles monitoring, notices and replies in finishQueueTransaction.
 * Messages are stored as SafMessage rows, spooled to files in queueHome when the database write
 * fails, and doCheck loads those files back and re-pushes rows whose status is 'R'.
 */
package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.NoticeResponseMessage;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.RequestContext;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateServiceException;
import com.quaredex.igate.exception.NotActivatedException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.notice.INotice;
import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.util.PatternUtils;
import org.springframework.util.SerializationUtils;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.jgroups.util.UUID;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractQueue implements Queue {

	/**
	 * Joined with the adapter id to name this queue's logger, and also the logger whose level
	 * toValueObject reports.
	 */
	public static final String LOG_PREFIX = "com.quaredex.igate.adapter.";

	/**
	 * Adapter property keys; each default is applied where the key is read, for example consumer
	 * max defaults to 1 and message max to Integer.MAX_VALUE.
	 */
	public static final String AUTO_START = "queue.autoStart";
	public static final String CONSUMER_IDLE_TIME = "queue.consumer.idleTime";
	public static final String CONSUMER_MAX = "queue.consumer.max";
	public static final String CONSUMER_THRESHOLD = "queue.consumer.threshold";
	public static final String MESSAGE_MAX = "queue.message.max";
	public static final String MESSAGE_THRESHOLD = "queue.message.threshold";
	public static final String ORDERED = "queue.ordered";
	public static final String RETRY_COUNT = "queue.retry.count";
	public static final String RETRY_INTERVAL = "queue.retry.interval";
	public static final String PUSH_CONCURRENT = "queue.push.concurrent";

	/**
	 * Per-message state built by retrieveQueueTransaction and passed back to
	 * finishQueueTransaction; the telegram fields stay null unless a request write expecting an
	 * asynchronous or ack response found a telegram handler.
	 */
	protected static class QueueTransactionContext {
		public AdapterParameter adapterParameter;
		public TelegramHandler telegramHandler;
		public String pairKey;
		public RequestContext requestContext;
	}

	/**
	 * Beans looked up by name; the batch Hibernate template is used here only to read the JDBC
	 * batch size in doStart, while SAF reads and writes go through the plain template and
	 * transaction template.
	 */
	protected final ExtendedHibernateTemplate hibernateTemplate;
	protected final ExtendedHibernateTemplate batchHibernateTemplate;
	protected final TransactionTemplate transactionTemplate;
	protected final TransactionTemplate batchTransactionTemplate;
	protected final IGateInstance iGateInstance;
	protected final TransactionContextBean transactionContextBean;
	protected final INotice<String> notice;
	protected final QueueExceptionHandler queueExceptionHandler;

	protected final Log logger;
	/**
	 * Serialises start and stop: start fails at once if the lock is held, while stop waits up to
	 * igate.queue.wait.operation milliseconds, default 3000.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	/**
	 * Lets only one doCheck run at a time; a second concurrent check returns immediately instead
	 * of waiting.
	 */
	private final AtomicBoolean checking = new AtomicBoolean(false);

	protected Adapter adapter;
	/**
	 * Filled by setConfig and may be re-read while running; of these, only the pool maximum and
	 * idle time are pushed into an existing thread pool.
	 */
	protected int messageMax;
	protected int consumerMax;
	protected int retryCount;
	protected long consumerIdleTime;
	protected long retryInterval;
	protected boolean ordered;
	protected boolean concurrent;
	/**
	 * Page size for the SAF recovery query in doCheck, set by doStart.
	 */
	protected int batchSize;
	protected ThreadPoolExecutor threadPoolExecutor;

	/**
	 * Spool directory for SAF files whose database write failed; doCheck scans it for .chk
	 * markers.
	 */
	private File queueHome;
	private Status status;

	protected AbstractQueue(ApplicationContext applicationConext, Adapter adapter) throws IGateAdapterException {
		this.hibernateTemplate = (ExtendedHibernateTemplate) applicationConext.getBean("logTemplate");
		this.batchHibernateTemplate = (ExtendedHibernateTemplate) applicationConext.getBean("logBatchTemplate");
		this.transactionTemplate = (TransactionTemplate) applicationConext.getBean("logTransactionTemplate");
		this.batchTransactionTemplate = (TransactionTemplate) applicationConext.getBean("logBatchTransactionTemplate");
		this.iGateInstance = (IGateInstance) applicationConext.getBean("iGateInstance");
		this.transactionContextBean = TransactionContextBean.getInstance();
		this.notice = (INotice<String>) applicationConext.getBean("notice");
		this.queueExceptionHandler = (QueueExceptionHandler) applicationConext.getBean("queueExceptionHandler");

		this.logger = LogFactory.getLog(LOG_PREFIX + adapter.getAdapterId());
		this.status = Status.Undeployed;
		// If igate.queue.home is set it alone is the parent directory and the instance id is not
		// part of the path; the adapter id is always the last element.
		this.queueHome = new File(System.getProperty("igate.queue.home", System.getProperty("igate.home") + File.separator + "queues" + File.separator + IGateInstance.getInstance().getInstanceId()), adapter.getAdapterId());

		// Runs last so adapter, limits and flags are set before any status query; no thread pool
		// exists yet, so the pool update in setConfig is skipped.
		setConfig(adapter);
	}

	@Override
	public String getId() {
		return this.adapter.getAdapterId();
	}

	public File getQueueHome() {
		return this.queueHome;
	}

	@Override
	public Status getStatus() {
		// Warn is only reported over Normal; Starting, Down and the other states pass through
		// unchanged even when a threshold is crossed.
		return Status.Normal == this.status && (isMessageWarning() || isConsumerWarning()) ? Status.Warn : this.status;
	}

	/**
	 * Returns the stored status without the Warn overlay, ignoring the argument; start and stop
	 * use this form to test the exact state.
	 */
	public Status getStatus(boolean internal) {
		return this.status;
	}

	protected void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public char getQueueMode() {
		return this.adapter.getQueueMode();
	}

	@Override
	public boolean isActive() {
		// Any state not listed here, including Starting and Normal, counts as active.
		switch (this.status) {
		case Down:
		case Stoping:
		case Fail:
		case Undeployed:
			return false;
		default:
			return true;
		}
	}

	@Override
	public int getMessageMax() {
		return this.messageMax;
	}

	@Override
	public boolean isMessageWarning() {
		// The threshold is a percent of messageMax, and 0 or less turns the warning off. The
		// product is computed in long, so the default messageMax of Integer.MAX_VALUE does not
		// overflow.
		int threshold = this.adapter.getProperty(AbstractQueue.MESSAGE_THRESHOLD, 0);
		// For example messageMax 1000 and threshold 80 give 1000 * 80 / 100 = 800, so the warning
		// is on from 800 queued messages.
		if (0 < threshold)
			return (long) getMessageMax() * threshold / 100 <= getMessageCount();

		return false;
	}

	@Override
	public int getConsumerCount() {
		return null != this.threadPoolExecutor ? this.threadPoolExecutor.getActiveCount() : 0;
	}

	@Override
	public int getConsumerMax() {
		return this.consumerMax;
	}

	@Override
	public boolean isConsumerWarning() {
		int threshold = this.adapter.getProperty(AbstractQueue.CONSUMER_THRESHOLD, 0);
		// Integer division truncates: consumerMax 3 with threshold 50 gives 150 / 100 = 1, so a
		// single active consumer already raises the warning; a threshold of 0 or less disables it.
		if (0 < threshold)
			return getConsumerMax() * threshold / 100 <= getConsumerCount();

		return false;
	}

	@Override
	public long getConsumerIdleTime() {
		return this.consumerIdleTime;
	}

	@Override
	public int getRetryCount() {
		return this.retryCount;
	}

	@Override
	public long getRetryInterval() {
		return this.retryInterval;
	}

	@Override
	public boolean isAutoStart() {
		// Queues start automatically unless the property is explicitly false.
		return this.adapter.getProperty(AbstractQueue.AUTO_START, true);
	}

	@Override
	public boolean isOrdered() {
		return this.ordered;
	}

	@Override
	public String toString() {
		// Builds the full value map, so it queries message count and pool activity each time it is
		// called.
		return toValueObject(new ValueObject()).toString();
	}

	public void setConfig(Adapter adapter) throws IGateAdapterException {
		this.adapter = adapter;

		this.messageMax = adapter.getProperty(AbstractQueue.MESSAGE_MAX, Integer.MAX_VALUE);
		this.consumerMax = adapter.getProperty(AbstractQueue.CONSUMER_MAX, 1);
		this.consumerIdleTime = adapter.getProperty(AbstractQueue.CONSUMER_IDLE_TIME, 1000L);
		this.retryCount = adapter.getProperty(AbstractQueue.RETRY_COUNT, 0);
		this.retryInterval = adapter.getProperty(AbstractQueue.RETRY_INTERVAL, 0L);
		// Ordering needs a single consumer: any consumerMax other than 1 forces ordered to false
		// whatever the property says, and with consumerMax 1 ordered defaults to true.
		this.ordered = 1 == this.consumerMax ? adapter.getProperty(AbstractQueue.ORDERED, true) : false;
		// Concurrent push is only honoured for unordered queues; consumerMax 1 with default
		// properties gives ordered true and so concurrent false.
		this.concurrent = this.ordered ? false : adapter.getProperty(AbstractQueue.PUSH_CONCURRENT, false);

		// Core size stays 1, so a consumerMax below 1 makes setMaximumPoolSize throw
		// IllegalArgumentException on a running pool.
		if (null != this.threadPoolExecutor) {
			this.threadPoolExecutor.setMaximumPoolSize(this.consumerMax);
			this.threadPoolExecutor.setKeepAliveTime(this.consumerIdleTime, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Fills the given map and returns the same instance; the status entry includes the Warn
	 * overlay.
	 */
	public ValueObject toValueObject(ValueObject vo) {
		vo.put("adapterId", getId());
		vo.put("status", getStatus());
		vo.put("class", getClass());
		vo.put("messageWarning", isMessageWarning());
		vo.put("consumerWarning", isConsumerWarning());
		vo.put("messageCount", getMessageCount());
		vo.put("messageMax", getMessageMax());
		vo.put("consumerCount", getConsumerCount());
		vo.put("consumerMax", getConsumerMax());
		vo.put("consumerIdleTime", getConsumerIdleTime());
		vo.put("retryCount", getRetryCount());
		vo.put("retryInterval", getRetryInterval());
		vo.put("ordered", isOrdered());
		vo.put("concurrent", this.concurrent);
		vo.put("logLevel", LogManager.getLevelAsString(LOG_PREFIX + getId()));

		return vo;
	}

	/**
	 * Flattens the current counters into a monitoring snapshot, with the warning flags as 'Y' or
	 * 'N'.
	 */
	public QueueSnapshot getSnapshot() {
		QueueSnapshot queueSnapshot = new QueueSnapshot();
		queueSnapshot.setQueueId(getId());
		queueSnapshot.setStatus(getStatus().toString());
		queueSnapshot.setQueueMode(this.adapter.getQueueMode());
		queueSnapshot.setMessageWarningYn(isMessageWarning() ? 'Y' : 'N');
		queueSnapshot.setConsumerWarningYn(isConsumerWarning() ? 'Y' : 'N');
		queueSnapshot.setMessageCount(getMessageCount());
		queueSnapshot.setMessageMax(getMessageMax());
		queueSnapshot.setConsumerCount(getConsumerCount());
		queueSnapshot.setConsumerMax(getConsumerMax());

		return queueSnapshot;
	}

	@Override
	public void start() throws IGateAdapterException {
		// No waiting here: a start or stop already holding the lock makes this fail immediately
		// with EGRT0114.
		if (!this.lock.tryLock()) {
			IGateAdapterException e = new IGateAdapterException(this.adapter, "EGRT0114", "[EGRT0114] The queue {0} is operating", getId());

			if (this.logger.isWarnEnabled())
				this.logger.warn(e.getMessage(), e);

			throw e;
		}

		try {
			// Warn can only appear over Normal, so this accepts exactly Down; a queue still at
			// Undeployed or at Fail is refused.
			if (Status.Down != getStatus())
				throw new IGateAdapterException(this.adapter, "EGCM0039", "[EGCM0039] Not downed queue {0}", getId());

			try {
				// Checked before the status changes, so a NotActivatedException leaves the queue
				// at Down, skips the cleanup below and is wrapped as EGRT0115.
				if (!isActivated())
					throw new NotActivatedException("Queue-" + getClass().getSimpleName());

				setStatus(Status.Starting);
				doStart();
			} catch (Throwable e) {
				// Only a failure after Starting was set triggers doStop; the queue then ends at
				// Fail even if doStop itself throws, and that second error is only logged at debug
				// level.
				if (Status.Starting == getStatus(false)) {
					try {
						setStatus(Status.Stoping);
						doStop();
					} catch (Throwable e1) {
						if (this.logger.isDebugEnabled())
							this.logger.debug(e1.getMessage(), e1);
					} finally {
						setStatus(Status.Fail);
					}
				}

				// Adapter exceptions pass through unchanged; anything else is wrapped with the
				// queue id and the cause text.
				if (e instanceof IGateAdapterException)
					throw (IGateAdapterException) e;

				throw new IGateAdapterException(this.adapter, e, "EGRT0115", "[EGRT0115] Fail to start the queue {0} : {1}", getId(), e.toString());
			}

			// Reached only when doStart returned normally.
			setStatus(Status.Normal);
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public abstract void push(AdapterParameter adapterParameter, int priority) throws IGateAdapterException;

	@Override
	public void check() throws IGateAdapterException {
		// The atomic getAndSet both tests and claims the flag in one step.
		if (this.checking.getAndSet(true))
			return;

		try {
			doCheck();
		} catch (Throwable e) {
			if (e instanceof IGateAdapterException)
				throw (IGateAdapterException) e;

			throw new IGateAdapterException(this.adapter, e, "EGRT0116", "[EGRT0116] Fail to check the queue {0} : {1}", getId(), e.toString());
		} finally {
			// Cleared in finally so a failing check does not block every later one.
			this.checking.set(false);
		}
	}

	@Override
	public void stop() throws IGateAdapterException {
		boolean locked;
		try {
			locked = this.lock.tryLock(Long.getLong("igate.queue.wait.operation", 3000L), TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			IGateAdapterException ex = new IGateAdapterException(this.adapter, e, "EGRT0114", "[EGRT0114] The queue {0} is operating", getId());

			if (this.logger.isWarnEnabled())
				this.logger.warn(ex.getMessage(), ex);

			throw ex;
		}

		if (!locked) {
			IGateAdapterException e = new IGateAdapterException(this.adapter, "EGRT0114", "[EGRT0114] The queue {0} is operating", getId());

			if (this.logger.isWarnEnabled())
				this.logger.warn(e.getMessage(), e);

			throw e;
		}

		try {
			// Stopping a Down queue does nothing; every other state, including Fail and
			// Undeployed, goes through doStop to Down.
			if (Status.Down == getStatus(false))
				return;

			setStatus(Status.Stoping);
			doStop();
			// If doStop throws, the status stays at Stoping and the error is rethrown or wrapped
			// as EGRT0117.
			setStatus(Status.Down);
		} catch (Throwable e) {
			if (e instanceof IGateAdapterException)
				throw (IGateAdapterException) e;

			throw new IGateAdapterException(this.adapter, e, "EGRT0117", "[EGRT0117] Fail to stop the queue {0} : {1}", getId(), e.toString());
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public boolean isFinished(long timeoutMillis) {
		try {
			// A queue that never built a pool counts as finished; otherwise it waits up to
			// timeoutMillis for the pool to terminate, which only follows the shutdown in doStop.
			// Any error, including interruption, is logged and reported as not finished.
			return null == this.threadPoolExecutor ? true : this.threadPoolExecutor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled())
				this.logger.warn(t.getMessage(), t);
		}

		return false;
	}

	/**
	 * Checked by start before doStart; false makes start fail with a NotActivatedException wrapped
	 * as EGRT0115.
	 */
	protected abstract boolean isActivated();

	/**
	 * Captures the calling thread's transaction context so a consumer thread can import it later;
	 * the -Tran-Interface-Response entry is set to 'A' in the map that exports returns.
	 */
	protected QueueValue createQueueValue(Object value, int priority) {
		Map<String, Object> transactionContext = this.transactionContextBean.exports();
		transactionContext.put("-Tran-Interface-Response", 'A');

		return new QueueValue(transactionContext, value, priority);
	}

	/**
	 * Runs on the consumer thread and must be paired with finishQueueTransaction using the
	 * returned object; it imports the captured context and marks the thread as queue processing.
	 */
	protected QueueTransactionContext retrieveQueueTransaction(QueueValue queueValue) {
		this.transactionContextBean.imports(queueValue.transactionContext);
		this.transactionContextBean.setContext("-RunTime-Queue-Queueing", Boolean.TRUE);

		QueueTransactionContext online = new QueueTransactionContext();
		online.adapterParameter = (AdapterParameter) queueValue.value;

		// Only request writes get monitoring and telegram setup; other events return with just
		// adapterParameter filled.
		if ("request.write".equals(online.adapterParameter.getAdapterEvent())) {
			if (null != this.transactionContextBean.getContext("-Monitor-Service-Uuid"))
				MonitoringManager.serviceReady(online.adapterParameter);

			// A request context is registered only when a service response is expected and it is
			// asynchronous or acknowledged; sync requests without ack fetch their reply in
			// finishQueueTransaction instead.
			if (!this.transactionContextBean.isNoServiceResponse() && (!online.adapterParameter.isResponseSync() || online.adapterParameter.isResponseAck())) {
				try {
					Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager.get(online.adapterParameter.getAdapterId());
					if (null != adapter.getTelegramHandler()) {
						online.telegramHandler = (TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(adapter.getTelegramHandler());
						online.pairKey = online.telegramHandler.getPairKey(online.adapterParameter, true);
						online.requestContext = online.telegramHandler.putRequestContext(online.adapterParameter, online.pairKey);
					}
				} catch (Throwable t) {
					if (this.logger.isWarnEnabled())
						this.logger.warn(t.getMessage(), t);

					ExceptionManager.handleException(t);
				}
			}
		}

		return online;
	}

	/**
	 * t is the delivery error or null on success. Returns the throwable the caller should see,
	 * which for a failed request write becomes an EGCM0045 service exception; any error raised
	 * while settling is logged and swallowed, so the unwrapped t is returned.
	 */
	protected Throwable finishQueueTransaction(QueueValue queueValue, QueueTransactionContext online, Throwable t) {
		try {
			if (null != t) {
				// When no retry is needed, Expired becomes true once deliveryCount + 1 exceeds
				// retryCount: with retryCount 2, deliveryCount 1 gives 2 > 2, false, and
				// deliveryCount 2 gives 3 > 2, true. On retry Expired is left unset.
				if (this.queueExceptionHandler.needRetry(this, t))
					this.transactionContextBean.setContext("-RunTime-Queue-Retry", Boolean.TRUE);
				else
					this.transactionContextBean.setContext("-RunTime-Queue-Expired", queueValue.deliveryCount + 1 > this.retryCount);

				switch (online.adapterParameter.getAdapterEvent()) {
				case "request.write":
					// Restores the request context saved by retrieveQueueTransaction, then
					// releases the session and ends service monitoring as failed.
					if (null != online.telegramHandler)
						online.telegramHandler.restoreRequestContext(online.adapterParameter, online.pairKey, online.requestContext);

					if (null != online.adapterParameter.getSession())
						online.adapterParameter.getSession().release();

					MonitoringManager.serviceEnd(online.adapterParameter, true, t instanceof IGateException && ((IGateException) t).timeout);

					// A notice goes out only when expired; it carries responseStartTimestamp 0
					// here and responseEndTimestamp 1 for a timeout, 0 otherwise, while the sync
					// reply path below uses start 1.
					if (this.transactionContextBean.isNoticeServiceResponse() && this.transactionContextBean.isContext("-RunTime-Queue-Expired")) {
						NoticeResponseMessage noticeResponseMessage = new NoticeResponseMessage(online.adapterParameter);
						noticeResponseMessage.responseStartTimestamp = 0;
						noticeResponseMessage.responseEndTimestamp = t instanceof IGateException && ((IGateException) t).timeout ? 1 : 0;

						this.notice.notice((String) this.transactionContextBean.getContext("-Tran-Service-Notice-Key"), noticeResponseMessage);
					}

					t = new IGateServiceException(t, "EGCM0045", "[EGCM0045] Error on the service {0} : {1}", TransactionContext.getValue("SID", (String) null), t.getMessage());
					break;
				case "response.write":
					// Skipped for ack service responses; otherwise an expired failure ends the
					// interface as failed and any other is reported as a reply.
					if (!this.transactionContextBean.isAckServiceResponse()) {
						boolean timeout = t instanceof IGateException ? ((IGateException) t).timeout : false;

						if (this.transactionContextBean.isContext("-RunTime-Queue-Expired"))
							MonitoringManager.interfaceEnd(online.adapterParameter, true, timeout);
						else
							MonitoringManager.interfaceReply(online.adapterParameter, timeout);
					}
					break;
				}
			} else {
				switch (online.adapterParameter.getAdapterEvent()) {
				case "request.write":
					// The reply is fetched here on the consumer thread and its error, if any, read
					// back from adapterParameter; the event is then switched to response.read and
					// dispatched through AdapterManagerBean.onEvent before service monitoring
					// ends.
					if (online.adapterParameter.isResponseSync() && null != online.adapterParameter.getConnector()) { //-- In case of 2-Way Sync
						try {
							((OutBoundConnector) online.adapterParameter.getConnector()).getReply(online.adapterParameter);
							Throwable exception = online.adapterParameter.getException();

							online.adapterParameter.setAdapterEvent("response.read");

							if (null == exception) {
								String telegramHandlerId = ((Adapter) MessageBeans.SINGLETON.adapterManager.get(online.adapterParameter.getAdapterId())).getTelegramHandler();

								if (null != telegramHandlerId) {
									TelegramHandler th = (TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandlerId);
									th.updateResponseContext(online.adapterParameter);
									// The service ack follows the telegram handler's isAck;
									// without a handler or on a reply error it is false.
									if (!th.isAck(online.adapterParameter))
										online.adapterParameter.setServiceAck(false);
									else
										online.adapterParameter.setServiceAck(true);
								} else
									online.adapterParameter.setServiceAck(false);

								if (this.transactionContextBean.isNoticeServiceResponse())
									online.adapterParameter.setReply(true);
							} else
								online.adapterParameter.setServiceAck(false);

							AdapterManagerBean.onEvent(online.adapterParameter);
							MonitoringManager.serviceEnd(online.adapterParameter, null != exception, exception instanceof IGateException && ((IGateException) exception).timeout);

							// An error from the reply is sent as a notice when requested, then
							// rethrown so the catch below wraps it as EGCM0045 and the outer
							// handler logs it and passes it to ExceptionManager.
							if (null != exception) {
								if (this.transactionContextBean.isNoticeServiceResponse()) {
									NoticeResponseMessage noticeResponseMessage = new NoticeResponseMessage(online.adapterParameter);
									noticeResponseMessage.responseStartTimestamp = 1;
									noticeResponseMessage.responseEndTimestamp = exception instanceof IGateException && ((IGateException) exception).timeout ? 1 : 0;

									this.notice.notice((String) this.transactionContextBean.getContext("-Tran-Service-Notice-Key"), noticeResponseMessage);
								}

								throw exception;
							}
						} catch (Throwable e) {
							throw new IGateServiceException(e, "EGCM0045", "[EGCM0045] Error on the service {0} : {1}", TransactionContext.getValue("SID", (String) null), e.getMessage());
						}
					} else if (null != online.pairKey) {
						// For asynchronous or ack requests a successful send is recorded by
						// updating the request timestamp under the pair key registered earlier.
						Date requestStartTimestamp = online.adapterParameter.getRequestStartTimestamp();
						if (null != requestStartTimestamp)
							online.telegramHandler.updateRequestTimestamp(online.pairKey, requestStartTimestamp); //-- Means Request Success
					} else if (this.transactionContextBean.isNoServiceResponse()) {
						// With no service response expected, an empty response.read event is
						// dispatched: no reply, exception or data, and a response end time equal
						// to the request start.
						online.adapterParameter.setAdapterEvent("response.read");
						online.adapterParameter.setReply(false);
						online.adapterParameter.setException(null);
						online.adapterParameter.setServiceAck(false);
						online.adapterParameter.setResponseEndTimestamp(online.adapterParameter.getRequestStartTimestamp());
						online.adapterParameter.setResponseData(null);
						AdapterManagerBean.onEvent(online.adapterParameter);
					}
					break;
				case "response.write":
					// A successful response write ends interface monitoring unless the service
					// response is an ack.
					if (!this.transactionContextBean.isAckServiceResponse())
						MonitoringManager.interfaceEnd(online.adapterParameter, false, false);
					break;
				}
			}
		} catch (Throwable te) {
			if (this.logger.isWarnEnabled())
				this.logger.warn(te.getMessage(), te);

			ExceptionManager.handleException(te);
		}

		return t;
	}

	/**
	 * Stores a message as a SAF row in its own transaction. A duplicate key is only logged at
	 * debug level; any other failure spools the row to createDateTime-instanceId-safId.saf in
	 * queueHome, and an IOException while writing that file propagates.
	 */
	protected void saveSafMessage(QueueValue queueValue) throws IOException {
		final SafMessage safMessage = doCreateSafMessage(queueValue);

		try {
			this.transactionTemplate.execute(new TransactionCallback<Object>() {

				@Override
				public Object doInTransaction(TransactionStatus status) {
					AbstractQueue.this.hibernateTemplate.save(safMessage);

					return null;
				}
			});
		} catch (DataIntegrityViolationException de) {
			if (this.logger.isDebugEnabled())
				this.logger.debug(de.getMessage(), de);
		} catch (Throwable t) {
			if (this.logger.isWarnEnabled())
				this.logger.warn(t.getMessage(), t);

			String fileName = safMessage.getPk().getCreateDateTime() + "-" + safMessage.getPk().getInstanceId() + "-" + safMessage.getPk().getSafId();

			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(this.queueHome, fileName + ".saf")))) {
				oos.writeObject(safMessage);
			}

			// The empty marker is created only after the .saf stream is closed, so a .chk exists
			// only for a fully written file; doCheck ignores .saf files without one.
			new File(this.queueHome, fileName + ".chk").createNewFile();
		}
	}

	/**
	 * Builds a new row: the key combines the current time, adapter id, instance id and a random
	 * UUID, the ids come from the TID, MID, IID and SID context entries, and payload and context
	 * are serialized with SerializationUtils, so both must be Serializable. The status starts at
	 * 'E'.
	 */
	protected SafMessage doCreateSafMessage(QueueValue queueValue) throws IOException {
		SafMessage safMessage = new SafMessage();
		safMessage.setPk(new SafMessagePK(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()), getId(), this.iGateInstance.getInstanceId(), UUID.randomUUID().toString()));
		safMessage.setTransactionId((String) queueValue.transactionContext.get("TID"));
		safMessage.setMessageId((String) queueValue.transactionContext.get("MID"));
		safMessage.setInterfaceId((String) queueValue.transactionContext.get("IID"));
		safMessage.setServiceId((String) queueValue.transactionContext.get("SID"));
		safMessage.setMessage(SerializationUtils.serialize(queueValue.value));
		safMessage.setContext(SerializationUtils.serialize(queueValue.transactionContext));
		safMessage.setPriority(queueValue.priority);
		safMessage.setSafStatus('E');

		return safMessage;
	}

	/**
	 * Sets the row's status to 'E' in its own transaction; doCheck calls it when re-pushing a
	 * claimed row fails.
	 */
	protected void expireSaf(final SafMessagePK safMessagePK) {
		this.transactionTemplate.execute(new TransactionCallback<Object>() {

			@Override
			public Object doInTransaction(TransactionStatus status) {
				AbstractQueue.this.doExpireSaf(safMessagePK);

				return null;
			}
		});
	}

	protected void doExpireSaf(SafMessagePK safMessagePK) {
		this.hibernateTemplate.updateByNamedQueryAndNamedParam("safMessage.update.status", new String[] { "safStatus", "pk" }, new Object[] { 'E', safMessagePK });
	}

	/**
	 * Sets the row's status to 'D' in its own transaction; the do-prefixed variants run the same
	 * update without opening one, for callers already inside a transaction.
	 */
	protected void finishSaf(final SafMessagePK safMessagePK) {
		this.transactionTemplate.execute(new TransactionCallback<Object>() {

			@Override
			public Object doInTransaction(TransactionStatus status) {
				AbstractQueue.this.doFinishSaf(safMessagePK);

				return null;
			}
		});
	}

	protected void doFinishSaf(SafMessagePK safMessagePK) {
		this.hibernateTemplate.updateByNamedQueryAndNamedParam("safMessage.update.status", new String[] { "safStatus", "pk" }, new Object[] { 'D', safMessagePK });
	}

	protected void doStart() throws Exception {
		// A JDBC batch size of 0 or less from the batch session factory falls back to
		// igate.datasource.log.batchSize, default 4000.
		this.batchSize = this.batchHibernateTemplate.getSessionFactory().getSessionFactoryOptions().getJdbcBatchSize();
		if (0 >= this.batchSize)
			this.batchSize = Integer.getInteger("igate.datasource.log.batchSize", 4000);

		// Creates any missing parent directories as well, so saveSafMessage can write spool files.
		this.queueHome.mkdirs();

		// A consumerMax below 1 is rejected before the pool is built; start turns this into Fail
		// with EGRT0115.
		if (1 > this.consumerMax)
			throw new IllegalArgumentException(Integer.toString(this.consumerMax));

		// Core size 1 with a SynchronousQueue means tasks are never buffered: each submit goes to
		// an idle thread or a new one up to consumerMax, and beyond that the default AbortPolicy
		// rejects it. Threads above the core die after consumerIdleTime ms idle.
		this.threadPoolExecutor = new ThreadPoolExecutor(1, this.consumerMax, getConsumerIdleTime(), TimeUnit.MILLISECONDS, new SynchronousQueue<>(), new ThreadFactory() {
			// Numbers thread names in creation order, such as adapterId-ThreadPool#0.
			volatile int idx = 0;

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, AbstractQueue.this.adapter.getAdapterId() + "-ThreadPool#" + this.idx++);
				// Threads are forced to non-daemon and normal priority whatever the creating
				// thread had, so running consumers keep the JVM alive until the pool is shut down.
				if (t.isDaemon())
					t.setDaemon(false);
				if (t.getPriority() != Thread.NORM_PRIORITY)
					t.setPriority(Thread.NORM_PRIORITY);

				return t;
			}
		});
	}

	protected void doCheck() throws Exception {
		// Repeats until no 'R' row is left: each pass first reloads spooled files, then claims a
		// page of up to batchSize rows and pushes them. It returns on an empty page or on a push
		// failing with EGRT0119; query-phase database errors are logged and the loop starts again.
		while (true) {
			// Recover SAF messages that were spooled to files while the database was unavailable
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.queueHome.toPath(), entry -> Files.isRegularFile(entry) && entry.getFileName().toString().endsWith(".chk"))) {
				for (final Path entry : stream) {
					String name = entry.toString();

					// The .saf sibling is found by replacing the four-character .chk suffix, for
					// example x.chk gives x.saf.
					File messageFile = new File(name.substring(0, name.length() - 4) + ".saf");
					if (messageFile.exists()) {
						SafMessage safMessage;

						try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(messageFile))) {
							safMessage = (SafMessage) ois.readObject();
						} catch (Throwable t) {
							if (this.logger.isWarnEnabled())
								this.logger.warn(t.getMessage(), t);

							ExceptionManager.handleException(t);
							continue;
						}

						try {
							this.transactionTemplate.execute(new TransactionCallback<Object>() {

								@Override
								public Object doInTransaction(TransactionStatus status) {
									AbstractQueue.this.hibernateTemplate.save(safMessage);

									return null;
								}
							});
						} catch (DataIntegrityViolationException de) {
							if (this.logger.isDebugEnabled())
								this.logger.debug(de.getMessage(), de);
						} catch (Throwable t) {
							if (this.logger.isWarnEnabled())
								this.logger.warn(t.getMessage(), t);

							continue;
						}

						// The .saf is deleted before its marker, so if the marker survives its
						// data is gone and the missing-file branch later removes the marker alone.
						Files.delete(messageFile.toPath());
					}

					Files.delete(entry);
				}
			}

			try {
				DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SafMessage.class);
				// Only primary keys are fetched; the transformer wraps each key in a bare
				// SafMessage so the full row is loaded later under a lock.
				detachedCriteria.setProjection(Projections.id());
				detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {

					private static final long serialVersionUID = -6403916238675047209L;

					@Override
					public Object transformTuple(Object[] tuple, String[] aliases) {
						SafMessage safMessage = new SafMessage();
						safMessage.setPk((SafMessagePK) tuple[0]);

						return safMessage;
					}
				});

				detachedCriteria.add(Restrictions.eq("pk.adapterId", getId()));
				detachedCriteria.add(Restrictions.eq("safStatus", 'R'));

				// Non-clustered queues only recover rows written by this instance; a
				// ClusteredQueue takes rows from any instance.
				if (false == this instanceof ClusteredQueue)
					detachedCriteria.add(Restrictions.eq("pk.instanceId", this.iGateInstance.getInstanceId()));

				detachedCriteria.addOrder(Order.asc("pk.adapterId"));
				detachedCriteria.addOrder(Order.asc("safStatus"));
				detachedCriteria.addOrder(Order.asc("pk.createDateTime"));

				// Fetches at most batchSize keys, oldest createDateTime first within this adapter
				// and status.
				List<SafMessage> safMessages = (List<SafMessage>) this.hibernateTemplate.findByCriteria(detachedCriteria, -1, this.batchSize);

				if (safMessages.isEmpty())
					return;

				for (final SafMessage safMessage : safMessages) {
					// Each row is claimed in its own transaction under a pessimistic write lock
					// and moved from 'R' to 'A' only if still 'R', so concurrent checkers cannot
					// both push it; null means another one took it.
					SafMessage safMessage2 = this.transactionTemplate.execute(new TransactionCallback<SafMessage>() {

						@Override
						public SafMessage doInTransaction(TransactionStatus status) {
							SafMessage safMessage2 = (SafMessage) AbstractQueue.this.hibernateTemplate.load(SafMessage.class, safMessage.getPk(), LockMode.PESSIMISTIC_WRITE);

							if ('R' == safMessage2.getSafStatus()) {
								SafMessagePK safMessagePK = safMessage2.getPk();
								AbstractQueue.this.hibernateTemplate.updateByNamedQueryAndNamedParam("safMessage.update.status", new String[] { "safStatus", "pk" }, new Object[] { 'A', safMessagePK });

								return safMessage2;
							}

							return null;
						}
					});

					if (null == safMessage2)
						continue;

					try {
						// The stored context is imported into this thread and the SAF key added to
						// it before push, so the key travels with the re-pushed message.
						this.transactionContextBean.imports((Map<String, Object>) SerializationUtils.deserialize(safMessage2.getContext()));
						AdapterParameter adapterParameter = (AdapterParameter) SerializationUtils.deserialize(safMessage2.getMessage());
						this.transactionContextBean.setContext("-RunTime-Queue-SafMessageId", safMessage2.getPk());

						push(adapterParameter, safMessage2.getPriority());
					} catch (Throwable t) {
						if (this.logger.isErrorEnabled())
							this.logger.error(t.getMessage(), t);

						// Code EGRT0119 ends the whole check and leaves this row at 'A'.
						if (false != t instanceof IGateAdapterException && "EGRT0119".equals(((IGateAdapterException) t).code))
							return;

						ExceptionManager.handleException(t);

						// Any other push failure is passed to ExceptionManager and the row set to
						// 'E', which takes it out of the 'R' set so this loop does not pick it up
						// again.
						expireSaf(safMessage2.getPk());
					}
				}
			} catch (DataAccessException | TransactionException ex) {
				if (this.logger.isWarnEnabled())
					this.logger.warn(ex.getMessage(), ex);
			}
		}
	}

	protected void doStop() throws Exception {
		// shutdown lets running tasks finish but accepts no new ones, after which isFinished can
		// wait for termination; the pool reference is kept.
		if (null != this.threadPoolExecutor)
			this.threadPoolExecutor.shutdown();
	}
}
