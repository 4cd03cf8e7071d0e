package com.quaredex.igate.connector;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.message.MessageLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ClassUtils;

/**
 * Base of every connector: configuration from the connector meta, the status lifecycle and its
 * listeners. Start runs Down → Starting → Normal (or Error when doStart returns false); stop sets
 * Stopping and runs doStop; only finish() brings the connector back to Down. An outbound
 * connector is registered with its adapter from start until finish, so outbound routing finds it.
 */
public abstract class AbstractConnector implements Connector, PropertiedMeta {

	/**
	 * Comma-separated ConnectorStatusListener classes, each with a (AbstractConnector) constructor.
	 */
	public static final String LISTENER_STATUS = "listener.status";
	/**
	 * Default 1024 bytes when the property is absent; read again on each setConfig.
	 */
	public static final String LOGGING_DUMP_LENGTH = "logging.dump.length";

	protected final Log logger;
	/**
	 * Serializes start, stop and interrupt; callers wait at most igate.connector.wait.operation ms
	 * (default 3000) for it.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	protected final TransactionContextBean transactionContextBean;
	protected Adapter adapter;
	protected com.quaredex.igate.repository.meta.Connector connectorMeta;

	/**
	 * Guards the status test-and-set and is what isFinished waits on.
	 */
	private final Object statusMonitor = new Object();
	/**
	 * Keeps a slow doCheck from overlapping with the next scheduled check.
	 */
	private final AtomicBoolean checking = new AtomicBoolean(false);
	/**
	 * Volatile so getStatus, isActive and finish read the latest value without taking
	 * statusMonitor.
	 */
	private volatile Status status = Status.Down;
	/**
	 * Replaced on every start, so a configuration change to the listener list applies from the
	 * next start.
	 */
	private List<ConnectorStatusListener> statusListeners = new ArrayList<>();
	private int loggingDumpLength;

	/**
	 * Creates the connector and applies its configuration through setConfig.
	 */
	public AbstractConnector(com.quaredex.igate.repository.meta.Connector connectorMeta, Adapter adapter) throws Exception {
		this.logger = LogFactory.getLog("com.quaredex.igate.connector." + connectorMeta.getConnectorId());
		this.transactionContextBean = TransactionContextBean.getInstance();
		// Runs before subclass field initializers: an overriding setConfig sees subclass fields at
		// their defaults, and fields with initializers are reset once it returns.
		setConfig(connectorMeta, adapter);
	}

	/**
	 * Applies the connector meta and its adapter; subclasses read their properties here.
	 */
	public void setConfig(com.quaredex.igate.repository.meta.Connector connectorMeta, Adapter adapter) throws IGateException {
		this.connectorMeta = connectorMeta;
		this.adapter = adapter;
		this.loggingDumpLength = getProperty(LOGGING_DUMP_LENGTH, 1024);
	}

	@Override
	public String getId() {
		return connectorMeta.getConnectorId();
	}

	/**
	 * Returns the adapter this connector serves.
	 */
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public String getProperty(String key, String defVal) {
		return connectorMeta.getProperty(key, defVal);
	}

	@Override
	public int getProperty(String key, int defVal) {
		return connectorMeta.getProperty(key, defVal);
	}

	@Override
	public long getProperty(String key, long defVal) {
		return connectorMeta.getProperty(key, defVal);
	}

	@Override
	public boolean getProperty(String key, boolean defVal) {
		return connectorMeta.getProperty(key, defVal);
	}

	/**
	 * Number of bytes a debug-level dump of a message shows.
	 */
	public int getLoggingDumpLength() {
		return loggingDumpLength;
	}

	public abstract boolean isInbound();

	public abstract boolean isOutbound();

	public abstract long getReadTimeout();

	public abstract long getWriteTimeout();

	/**
	 * Whether the connector starts with the instance (connector start flag 'Y').
	 */
	public boolean isStart() {
		// Any other flag value, including a lower-case 'y', means the connector does not start
		// with the instance.
		return 'Y' == connectorMeta.getConnectorStartYn();
	}

	/**
	 * Whether the connector runs, in the Normal or the Error status.
	 */
	public boolean isActive() {
		// Error still counts as active, so checks keep running and setNormalStatus can bring it
		// back.
		return Status.Normal == status || Status.Error == status;
	}

	/**
	 * Returns the status; a Normal connector over a warning threshold reports Warn.
	 */
	@Override
	public Status getStatus() {
		Status current = status;
		// Status is read once so the Warn decision and the returned value come from the same
		// state.
		return Status.Normal == current && (isSessionInuseWarning() || isSessionCountWarning() || isSessionWaitWarning()
				|| isThreadInuseWarning() || isThreadCountWarning() || isIdleWarning()) ? Status.Warn : current;
	}

	/**
	 * Returns the stored status without Warn or Blocking; the argument is ignored.
	 */
	public Status getStatus(boolean isTest) {
		return status;
	}

	/**
	 * Marks a Normal connector as failed.
	 */
	protected void setErrorStatus() {
		changeStatus(Status.Normal, Status.Error);
	}

	/**
	 * Marks a failed connector as Normal again.
	 */
	protected void setNormalStatus() {
		changeStatus(Status.Error, Status.Normal);
	}

	private void changeStatus(Status from, Status to) {
		try {
			setStatus(from, to);
		} catch (Throwable t) {
			// Status changes here never throw; a failing listener is only logged.
			if (logger.isWarnEnabled())
				logger.warn(t.getMessage(), t);
		}
	}

	/**
	 * Stores the status when it is still from (any when null), wakes isFinished waiters and tells
	 * the listeners.
	 */
	private void setStatus(Status from, Status to) throws Exception {
		synchronized (statusMonitor) {
			// Compare-and-set: a status that has moved on since the caller looked is left
			// untouched.
			if (null != from && from != status)
				return;
			status = to;
			statusMonitor.notifyAll();
		}
		// Logging and listeners run outside the monitor so a slow listener does not hold up
		// isFinished waiters; a listener exception reaches the caller after the status is already
		// stored.
		if (logger.isInfoEnabled())
			MessageLog.info(logger, "IGRT0077", "[IGRT0077] Status of the connector {0} is {1}", getId(), to);
		for (ConnectorStatusListener listener : statusListeners)
			listener.onStatus(to);
	}

	/**
	 * Starts a Down connector; a failed start is stopped and finished again.
	 */
	public void start() throws IGateException {
		lock();
		try {
			// Only a Down connector starts; a Stopping one must reach Down through finish() first.
			if (Status.Down != status)
				throw new IGateConnectorException(this, adapter, "EGCM0038", "[EGCM0038] Not downed connector {0} ", getId());

			boolean started;
			try {
				// Listeners are built before the first change so they see Starting; a bad class
				// name fails the start.
				statusListeners = createStatusListeners();
				setStatus(Status.Down, Status.Starting);
				// Registered before doStart so outbound routing already finds the connector; the
				// failure path unregisters it through finish().
				if (isOutbound())
					register(true);
				started = doStart();
			} catch (Throwable t) {
				// Reflective construction wraps the real failure; it is unwrapped so the message
				// names the cause.
				if (t instanceof InvocationTargetException)
					t = t.getCause();
				try {
					// A null from sets Stopping whatever the status is now.
					setStatus(null, Status.Stopping);
					doStop(true);
				} catch (Throwable t1) {
					if (logger.isDebugEnabled())
						logger.debug(t1.getMessage(), t1);
				} finally {
					// finish() runs even when doStop fails, so the connector always ends Down and
					// can be started again.
					finish();
				}
				if (t instanceof IGateException)
					throw (IGateException) t;
				throw new IGateConnectorException(this, adapter, t, "EGRT0072", "[EGRT0072] Fail to start the connector {0} : {1}", getId(), t.toString());
			}
			// Applied only while the status is still Starting; a status set meanwhile is kept.
			changeStatus(Status.Starting, started ? Status.Normal : Status.Error);
			if (logger.isInfoEnabled())
				MessageLog.info(logger, "IGRT0067", "[IGRT0067] The connector {0} is started : {1}", getId(), status);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs doCheck on an active connector; a check already running makes this call return.
	 */
	public void check() throws IGateException {
		// The first caller sets the flag; concurrent callers return without checking.
		if (checking.getAndSet(true))
			return;
		try {
			if (isActive())
				doCheck();
		} catch (Throwable t) {
			if (t instanceof IGateException)
				throw (IGateException) t;
			throw new IGateConnectorException(this, adapter, t, "EGRT0073", "[EGRT0073] Fail to check the connector {0} : {1}", getId(), t.toString());
		} finally {
			checking.set(false);
		}
	}

	/**
	 * Sets Stopping and runs doStop; Down follows through finish().
	 */
	public void stop(boolean force) throws IGateException {
		lock();
		try {
			// Stopping a Down connector is a no-op, so repeated stops are harmless.
			if (Status.Down == status)
				return;
			// Stopping is set before doStop because doStop implementations test for it.
			setStatus(null, Status.Stopping);
			doStop(force);
		} catch (Throwable t) {
			if (t instanceof IGateException)
				throw (IGateException) t;
			throw new IGateConnectorException(this, adapter, t, "EGRT0074", "[EGRT0074] Fail to stop the connector {0} : {1}", getId(), t.toString());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Brings the connector to Down and unregisters it from its adapter.
	 */
	public void finish() {
		// Not guarded by the lock, so doStop and failure paths can call it while the lock is held.
		if (Status.Down == status)
			return;
		if (isOutbound())
			try {
				register(false);
			} catch (Throwable t) {
				if (logger.isWarnEnabled())
					logger.warn(t.getMessage(), t);
			}
		// A null from forces Down from any status and wakes isFinished waiters.
		changeStatus(null, Status.Down);
		if (logger.isInfoEnabled())
			MessageLog.info(logger, "IGRT0069", "[IGRT0069] The connector {0} is stopped", getId());
	}

	/**
	 * Waits at most timeout ms for Down; returns whether the connector is Down.
	 */
	public boolean isFinished(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (statusMonitor) {
			// A timeout of 0 or less returns false at once unless the connector is already Down.
			for (long left = timeout; Status.Down != status; left = end - System.currentTimeMillis()) {
				if (0 >= left)
					return false;
				try {
					statusMonitor.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// The interrupt flag is restored, and the answer reflects the status at that
					// moment.
					return Status.Down == status;
				}
			}
		}
		return true;
	}

	private void lock() throws IGateConnectorException {
		boolean locked;
		try {
			// Bounded by the system property, 3000 ms by default, so a stuck start or stop does
			// not hang other callers.
			locked = lock.tryLock(Long.getLong("igate.connector.wait.operation", 3000), TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			throw new IGateConnectorException(this, adapter, t, "EGRT0071", "[EGRT0071] Fail to get a operating lock of the connector {0}", getId());
		}
		if (!locked)
			throw new IGateConnectorException(this, adapter, "EGRT0070", "[EGRT0070] The connector {0} is operating", getId());
	}

	private void register(boolean register) throws IGateException {
		try {
			if (register)
				AdapterManagerBean.getInstance().register(adapter.getAdapterId(), (IOutBoundConnector) this);
			else
				AdapterManagerBean.getInstance().unregister(adapter.getAdapterId(), (IOutBoundConnector) this);
		} catch (Throwable t) {
			throw new IGateConnectorException(this, adapter, t, "EGRT0065", "[EGRT0065] Fail to register the connector {0} to the adapter {1}", getId(), adapter.getAdapterId());
		}
	}

	private List<ConnectorStatusListener> createStatusListeners() throws Exception {
		List<ConnectorStatusListener> listeners = new ArrayList<>();
		String names = getProperty(LISTENER_STATUS, (String) null);
		// A blank or missing property gives no listeners; names are trimmed, so "a.B, c.D" yields
		// two classes.
		if (!StringUtils.isBlank(names))
			for (String name : names.split(","))
				listeners.add((ConnectorStatusListener) ClassUtils.forName(name.trim(), null).getConstructor(AbstractConnector.class).newInstance(this));
		return listeners;
	}

	/**
	 * Starts the connector's own resources; false leaves it in Error.
	 */
	protected abstract boolean doStart() throws Exception;

	/**
	 * Periodic check of an active connector.
	 */
	protected abstract void doCheck() throws Exception;

	/**
	 * Releases the connector's resources; the connector calls finish() once they are gone.
	 */
	protected abstract void doStop(boolean force) throws Exception;

	@Override
	public String getSocketAddress() {
		return "";
	}

	@Override
	public int getSocketPort() {
		return -1;
	}

	@Override
	public String getIGateInstanceId() {
		return IGateInstance.getInstance().getInstanceId();
	}

	@Override
	public int getSessionInuse() {
		return 0;
	}

	@Override
	public int getSessionCount() {
		return 0;
	}

	@Override
	public int getSessionWait() {
		return 0;
	}

	@Override
	public int getSessionMaxCount() {
		return 0;
	}

	@Override
	public int getSessionMaxWait() {
		return 0;
	}

	@Override
	public int getThreadInuse() {
		return 0;
	}

	@Override
	public int getThreadCount() {
		return 0;
	}

	@Override
	public int getThreadMax() {
		return 0;
	}

	/**
	 * True when value reaches the percent of max given by the threshold property (0 = off).
	 */
	private boolean isWarning(String key, int value, int max) {
		int threshold = getProperty(key, 0);
		// For example max 200 and threshold 80 warn from 160; the long product cannot overflow,
		// and a max of 0 never warns.
		return 0 < threshold && 0 < max && (long) max * threshold / 100 <= value;
	}

	@Override
	public boolean isSessionInuseWarning() {
		return isWarning("session.inuse.threshold", getSessionInuse(), getSessionMaxCount());
	}

	@Override
	public boolean isSessionCountWarning() {
		return isWarning("session.count.threshold", getSessionCount(), getSessionMaxCount());
	}

	@Override
	public boolean isSessionWaitWarning() {
		return isWarning("session.wait.threshold", getSessionWait(), getSessionMaxWait());
	}

	@Override
	public boolean isThreadInuseWarning() {
		return isWarning("thread.inuse.threshold", getThreadInuse(), getThreadMax());
	}

	@Override
	public boolean isThreadCountWarning() {
		return isWarning("thread.count.threshold", getThreadCount(), getThreadMax());
	}

	@Override
	public boolean isIdleWarning() {
		return false;
	}

	/**
	 * Returns the connector's state for JMX dumps.
	 */
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject.put("id", getId());
		valueObject.put("class", getClass().getName());
		valueObject.put("adapterId", adapter.getAdapterId());
		valueObject.put("status", getStatus().toString());
		valueObject.put("inbound", isInbound());
		valueObject.put("outbound", isOutbound());
		valueObject.put("socketAddress", getSocketAddress());
		valueObject.put("socketPort", getSocketPort());
		valueObject.put("sessionInuse", getSessionInuse());
		valueObject.put("sessionCount", getSessionCount());
		valueObject.put("sessionMaxCount", getSessionMaxCount());
		valueObject.put("threadInuse", getThreadInuse());
		valueObject.put("threadMax", getThreadMax());
		valueObject.put("logLevel", LogManager.getLevelAsString("com.quaredex.igate.connector." + getId()));
		return valueObject;
	}

	/**
	 * Returns a monitoring snapshot; the caller sets time and instance.
	 */
	public ConnectorSnapshot getSnapshot() {
		ConnectorSnapshot snapshot = new ConnectorSnapshot();
		snapshot.setConnectorId(getId());
		snapshot.setConnectorName(connectorMeta.getConnectorName());
		snapshot.setAdapterId(adapter.getAdapterId());
		snapshot.setStatus(getStatus().toString());
		snapshot.setRequestDirection(isInbound() ? (isOutbound() ? 'B' : 'I') : 'O');
		snapshot.setSessionInuseWarningYn(isSessionInuseWarning() ? 'Y' : 'N');
		snapshot.setSessionCountWarningYn(isSessionCountWarning() ? 'Y' : 'N');
		snapshot.setSessionWaitWarningYn(isSessionWaitWarning() ? 'Y' : 'N');
		snapshot.setThreadInuseWarningYn(isThreadInuseWarning() ? 'Y' : 'N');
		snapshot.setThreadCountWarningYn(isThreadCountWarning() ? 'Y' : 'N');
		snapshot.setIdleWarningYn(isIdleWarning() ? 'Y' : 'N');
		snapshot.setSessionInuse(getSessionInuse());
		snapshot.setSessionCount(getSessionCount());
		snapshot.setSessionWait(getSessionWait());
		snapshot.setSessionMaxCount(getSessionMaxCount());
		snapshot.setSessionMaxWait(getSessionMaxWait());
		snapshot.setThreadInuse(getThreadInuse());
		snapshot.setThreadCount(getThreadCount());
		snapshot.setThreadMax(getThreadMax());
		snapshot.setSocketAddress(getSocketAddress());
		snapshot.setSocketPort(getSocketPort());
		return snapshot;
	}
}
