/*
 * Runs the outgoing side of a connector: it builds a session pool by reflection, lends pooled
 * sessions to callers, and drives request and response I/O over them. setConfig reads timeouts, a
 * priority and optional working-time windows; doStart creates and loads sessionPool and may test
 * one session. getSession or newSession attach a session to an AdapterParameter. callService,
 * getReply, asyncReply and extractData then do I/O on that session and release it. The
 * sessionPool, the volatile blocked flag and the last-used fields are shared across these calls;
 * sessionPool is null before doStart and again after finish.
 */
package com.quaredex.igate.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.CalendarManager;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateSessionPoolException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.ClassUtils;

public class OutBoundConnector extends AbstractConnector implements IOutBoundConnector {

	/**
	 * The socket keys are read from connector properties; getSocketAddress and getSocketPort
	 * prefer the remote values over the parent's.
	 */
	public static final String SOCKET_LOCAL_ADDRESS = "socket.local.address";
	public static final String SOCKET_LOCAL_PORT = "socket.local.port";
	public static final String SOCKET_REMOTE_ADDRESS = "socket.remote.address";
	public static final String SOCKET_REMOTE_PORT = "socket.remote.port";

	public static final String READ_TIMEOUT = "read.timeout";
	public static final String WRITE_TIMEOUT = "write.timeout";
	public static final String WRITE_INTERVAL = "write.interval";
	public static final String RESPONSE_TIMEOUT = "response.timeout";

	/**
	 * doStart loads this class, which must have a constructor taking (OutBoundConnector,
	 * Constructor).
	 */
	public static final String POOL_CLASS_NAME = "session.pool.class";
	public static final String POOL_CLASS_NAME_DEFAULT = "com.quaredex.igate.session.GenericSessionPool";
	public static final String SESSION_MIN = "session.min";
	public static final String SESSION_REJECT = "session.reject";
	public static final String SESSION_WAIT_MAX = "session.wait.max";
	public static final String SESSION_WAIT_TIMEOUT = "session.wait.timeout";

	/**
	 * Every read of SESSION_TEST defaults to true. When it is false, setConfig clears the calendar
	 * and time windows, and failures no longer mark the connector as errored.
	 */
	public static final String SESSION_TEST = "session.test";
	public static final String SESSION_TEST_WORKING_CALENDAR = "session.test.working.calendar";
	public static final String SESSION_TEST_WORKING_TIME = "session.test.working.time";
	public static final String SESSION_TEST_DEDICATED = "session.test.dedicated";
	public static final String SESSION_TEST_AVAILABLE = "session.test.available";
	public static final String SESSION_TEST_INTERVAL = "session.test.interval";
	public static final String SESSION_TEST_INTERVAL_FORCE = "session.test.interval.force";
	public static final String SESSION_TEST_TIMEOUT = "session.test.timeout";
	public static final String SESSION_TEST_INITIAL = "session.test.initial";
	public static final String SESSION_TEST_INITIAL_TIMEOUT = "session.test.initial.timeout";
	public static final String SESSION_TEST_INITIAL_SYNCHRONOUS = "session.test.initial.synchronous";
	public static final String SESSION_TEST_START = "session.test.start";
	public static final String SESSION_TEST_SYNCHRONOUS = "session.test.synchronous";
	public static final String SESSION_TEST_REQUSET = "session.test.request";
	public static final String SESSION_TEST_RESPONSE = "session.test.response";
	
	public static final String SESSION_CONNECT_TIMEOUT = "session.connect.timeout";
	public static final String SESSION_CONNECT_RETRY = "session.connect.retry";
	public static final String SESSION_CONNECT_INTERVAL = "session.connect.interval";
	
	/**
	 * The property name is this prefix plus the connector id; it is read from IGateInstance and
	 * defaults to 0.
	 */
	public static final String PRIORITY = "ConnectorPriority."; // + connector id
	
	protected SessionPool sessionPool;

	private CalendarManager calendarManager;
	private String workingCalendar;
	private Collection<String[]> workingTimes;
	private long connectTimeout;
	private long readTimeout;
	private long writeTimeout;
	protected long responseTimeout;
	
	private int priority;

	/**
	 * Only block sets this, and only while active; doStart, unblock and doStop (when there is no
	 * pool) clear it.
	 */
	private volatile boolean blocked = false;

	private long lastUsedTimestamp;
	private volatile int lastUsedSeq;
	/**
	 * Static, so every OutBoundConnector draws from one counter and lastUsedSeq values can be
	 * ordered across connectors.
	 */
	private static final AtomicInteger lastUsedSequence = new AtomicInteger();

	public OutBoundConnector(com.quaredex.igate.repository.meta.Connector metaConnector, Adapter metaProtocol)
			throws Exception {
		super(metaConnector, metaProtocol);
	}

	@Override
	public String getSocketAddress() {
		return getProperty(SOCKET_REMOTE_ADDRESS, super.getSocketAddress());
	}

	@Override
	public int getSocketPort() {
		return getProperty(SOCKET_REMOTE_PORT, super.getSocketPort());
	}

	@Override
	public Connector.Status getStatus() {
		// While blocked, this reports Blocking whatever the parent status is.
		return blocked ? Connector.Status.Blocking : super.getStatus();
	}
	
	@Override
	public int getSessionInuse() {
		
		// The session figures come from the pool once doStart has created it; before start or
		// after finish they fall back to the parent.
		if (null != sessionPool)
			return sessionPool.getSessionInuse();
		
		return super.getSessionInuse();
	}
	
	@Override
	public int getSessionCount() {
		
		if (null != sessionPool)
			return sessionPool.getSessionCount();
		
		return super.getSessionCount();
	}
	
	@Override
	public int getSessionMaxCount() {
		
		if (null != sessionPool)
			return sessionPool.getSessionMaxCount();
		
		return super.getSessionMaxCount();
	}
	
	@Override
	public int getSessionWait() {
		
		if (null != sessionPool)
			return sessionPool.getSessionWait();
		
		return super.getSessionWait();
	}
	
	@Override
	public int getSessionMaxWait() {
		
		if (null != sessionPool)
			return sessionPool.getSessionWaitMax();
		
		return super.getSessionMaxWait();
	}
	
	@Override
	public void setConfig(com.quaredex.igate.repository.meta.Connector metaConnector,
			Adapter metaProtocol) throws IGateException {
		super.setConfig(metaConnector, metaProtocol);

		if (getProperty(SESSION_TEST, true)) {
			if (null == calendarManager) {
				// The calendar bean is fetched once and kept across later reconfigurations.
				calendarManager = (CalendarManager) Context.getApplicationContext().getBean("calendar");
			}
			workingCalendar = getProperty(SESSION_TEST_WORKING_CALENDAR, (String) null);
			List<String[]> workingTimesTemp = new ArrayList<String[]>(1);
			String workingTime = getProperty(SESSION_TEST_WORKING_TIME, (String) null);
			if (null != workingTime) {
				// Each window has the form H:M:S-H:M:S, with one or two digits per field, and is
				// zero-padded to six digits. For example "9:5:0-18:30:0" becomes
				// {"090500","183000"}. Entries that do not match are skipped, and field values are
				// not range-checked.
				Pattern pattern = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})-(\\d{1,2}):(\\d{1,2}):(\\d{1,2})");
				for (String time : workingTime.split(",")) {
					Matcher matcher = pattern.matcher(time);
					if (matcher.matches()) {
						StringBuffer sb1 = new StringBuffer();
						for (int idx = 1; (3) >= idx; idx++) {
							String str = matcher.group(idx);
							if (1 == str.length())
								sb1.append('0');
							sb1.append(str);
						}
						StringBuffer sb2 = new StringBuffer();
						for (int idx = 4; (6) >= idx; idx++) {
							String str = matcher.group(idx);
							if (1 == str.length())
								sb2.append('0');
							sb2.append(str);
						}
						workingTimesTemp.add(new String[] { sb1.toString(), sb2.toString() });
					}
				}
			}
			// With no valid window the whole day is allowed, so the test is gated by the calendar
			// alone.
			if (workingTimesTemp.isEmpty())
				workingTimesTemp.add(new String[] { "000000", "235959" });
			workingTimes = workingTimesTemp;
		} else {
			workingCalendar = null;
			workingTimes = null;
		}

		// The response timeout defaults to Integer.MAX_VALUE, the read and write timeouts to 0 and
		// the connect timeout to 1000. A read or write timeout of 0 or less turns off timeout
		// classification in the I/O methods.
		responseTimeout = getProperty(RESPONSE_TIMEOUT, Integer.MAX_VALUE);
		readTimeout = getProperty(READ_TIMEOUT, 0);
		writeTimeout = getProperty(WRITE_TIMEOUT, 0);
		connectTimeout = getProperty(SESSION_CONNECT_TIMEOUT, (long)1 * 1000);
		
		priority = IGateInstance.getInstance().getProperty(PRIORITY + getId(), 0);
		
		// Reloads the pool so the new settings take effect on a running connector; this relies on
		// sessionPool being set whenever the connector is active.
		if (isActive())
			sessionPool.load();
	}

	@Override
	public boolean isInbound() {
		return false;
	}

	@Override
	public boolean isOutbound() {
		return true;
	}

	@Override
	public long getReadTimeout() {
		return readTimeout;
	}

	@Override
	public long getWriteTimeout() {
		return writeTimeout;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public long getLastUsedTimestamp() {
		return lastUsedTimestamp;
	}

	@Override
	public int getLastUsedSequence() {
		return lastUsedSeq;
	}

	/**
	 * 세션 생성 가능 여부
	 * 
	 * @return 기본값 true
	 */
	public boolean isSessionCreatable() {
		// This is public and not final, so an override can turn off setErrorStatus(Throwable), the
		// error marking in getSession and newSession, and the start-up test in doStart.
		return true;
	}

	/**
	 * @return test 체크 시 작동 가능 시간 여부
	 */
	public boolean isTestWorking() {
		// The calendar is checked first, and a date it excludes returns false. If the calendar
		// lookup fails, it is only logged and the time check still runs.
		Clock clock = Clock.systemDefaultZone();
		try {
			if (null != workingCalendar) {
				if (!calendarManager.getCalendarBean(workingCalendar).isTimeIncluded(LocalDate.now(clock))) { // 캘린더 적용
					return false;
				}
			}
		} catch (IGateException e) {
			if (logger.isWarnEnabled())
				logger.warn(e.getMessage(), e);
		}
		// When SESSION_TEST is off, workingTimes is null and this returns false. Otherwise the
		// formatted current time, minus its first eight characters, is compared as text against
		// each window, inclusive at both ends.
		if (null != workingTimes) {
			String current = PatternUtils.dateFormatStandard.format(clock.millis()).substring(8);
			for (String[] workingTime : workingTimes) {
				if (0 <= current.compareTo(workingTime[0]) && 0 >= current.compareTo(workingTime[1])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return test 성공/실패가 동기적으로 일어남 여부
	 */
	public boolean isSynchronousTest(AbstractPooledSession.CheckMode checkMode) {
		// The Initial mode uses its own property and falls back to SESSION_TEST_SYNCHRONOUS; both
		// default to true.
		return (AbstractPooledSession.CheckMode.Initial != checkMode ? getProperty(SESSION_TEST_SYNCHRONOUS, true)
				: getProperty(SESSION_TEST_INITIAL_SYNCHRONOUS, getProperty(SESSION_TEST_SYNCHRONOUS, true)));
	}

	@Override
	public boolean isBlocked() {
		return blocked;
	}
	
	public long getConnectTimeout() {
		return connectTimeout;
	}

	public long getResponseTimeout() {
		return responseTimeout;
	}

	/**
	 * 글로벌 장애 설정
	 * 
	 * @param cause 상태가 변경된 원인 오류
	 */
	public void setErrorStatus(Throwable cause) {
		// The cause is not used. The error status is set only when sessions are creatable and
		// SESSION_TEST is on.
		if (isSessionCreatable()) {
			if (getProperty(SESSION_TEST, true)) {
				setErrorStatus();
			}
		}
	}

	@Override
	public void block() throws IGateConnectorException {
		// isOutbound is always true here, so this has effect only while the connector is active.
		if (isOutbound() && isActive())
			blocked = true;
	}

	@Override
	public void unblock() throws IGateConnectorException {
		blocked = false;
	}

	@Override
	public void interrupt() throws IGateConnectorException {
		boolean locked;
		try {
			// Waits up to the system property igate.connector.wait.operation in milliseconds,
			// default 3000. A failure while waiting gives EGRT0071 and a timeout gives EGRT0070;
			// in neither case is the lock held, so neither unlocks.
			locked = lock.tryLock(Long.getLong("igate.connector.wait.operation", 3000), TimeUnit.MILLISECONDS);
		} catch (Throwable th) {
			IGateConnectorException ex = new IGateConnectorException(this, adapter, "EGRT0071",
					"[EGRT0071] Fail to get a operating lock of the connector {0}", new Object[] { getId() });
			if (logger.isWarnEnabled())
				logger.warn(ex.getMessage(), ex);
			throw ex;
		}
		if (!locked) {
			IGateConnectorException ex = new IGateConnectorException(this, adapter, "EGRT0070",
					"[EGRT0070] The connector {0} is operating", new Object[] { getId() });
			if (logger.isWarnEnabled())
				logger.warn(ex.getMessage(), ex);
			throw ex;
		}
		try {
			// Interrupts only while the connector is Stopping and does nothing otherwise; the
			// finally releases the lock on every path.
			if (Connector.Status.Stopping == getStatus(false))
				doInterrupt();
		} catch (Throwable th) {
			if (th instanceof IGateConnectorException)
				throw (IGateConnectorException) th;
			throw new IGateConnectorException(this, adapter, th, "EGRT0076",
					"[EGRT0076] Fail to interrupt the connector {0} : {1}", new Object[] { getId(), th.toString() });
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void getSession(AdapterParameter param) throws IGateConnectorException {
		try {
			// Binds the connector, session, session id and remote address into param for the I/O
			// methods that follow.
			AbstractPooledSession session = sessionPool.getSession(param);
			param.setConnector(this);
			param.setSession(session);
			param.setSessionId(session.getId());
			param.setRemoteAddr(session.getRemoteAddr());
		} catch (Throwable th) {
			// Marks a connector-wide error only when the failure is not a pool exception and the
			// pool holds no sessions at all, meaning nothing could connect. With one session
			// alive, for example, a failure leaves the status unchanged.
			if ((!(th instanceof IGateSessionPoolException)) // 세션 풀 예외는 글로벌 장애로 처리하지 않음
					&& isSessionCreatable() && getProperty(SESSION_TEST, true) && 0 >= sessionPool.getSessionCount()) {
				setErrorStatus();
			}
			if (logger.isErrorEnabled())
				MessageLog.error(logger, th, "EGRT0079", "[EGRT0079] Fail to get a session of the connector {0}",
						new Object[] { getId() });
			if (th instanceof IGateConnectorException)
				throw (IGateConnectorException) th;
			// Errors other than IGateConnectorException are wrapped with the adapter id from
			// param.
			throw new IGateConnectorException(this, param.getAdapterId(), th, "EGRT0079",
					"[EGRT0079] Fail to get a session of the connector {0}", new Object[] { getId() });
		}
	}
	
	@Override
	public void newSession(AdapterParameter param)
			throws IGateConnectorException {
		try {
			// Same binding and failure handling as getSession, but asks the pool for newSession
			// instead.
			AbstractPooledSession session = sessionPool.newSession(param);
			param.setConnector(this);
			param.setSession(session);
			param.setSessionId(session.getId());
			param.setRemoteAddr(session.getRemoteAddr());
		} catch (Throwable th) {
			if ((!(th instanceof IGateSessionPoolException)) // 세션 풀 예외는 글로벌 장애로 처리하지 않음
					&& isSessionCreatable() && getProperty(SESSION_TEST, true) && 0 >= sessionPool.getSessionCount()) {
				setErrorStatus();
			}
			if (logger.isErrorEnabled())
				MessageLog.error(logger, th, "EGRT0079", "[EGRT0079] Fail to get a session of the connector {0}",
						new Object[] { getId() });
			if (th instanceof IGateConnectorException)
				throw (IGateConnectorException) th;
			throw new IGateConnectorException(this, param.getAdapterId(), th, "EGRT0079",
					"[EGRT0079] Fail to get a session of the connector {0}", new Object[] { getId() });
		}
	}

	@Override
	public void callService(AdapterParameter param) throws IGateConnectorException {
		AbstractPooledSession session = (AbstractPooledSession) param.getSession();
		long tmout = param.getServiceTimeout();
		// A negative service timeout means unset. It is replaced by responseTimeout and written
		// back into param, so getReply later reads the same value.
		if (0 > tmout) {
			tmout = this.responseTimeout;
			param.setServiceTimeout(tmout);
		}
		boolean isWrited = false;
		// This runs before any I/O, so a call that fails still updates the last-used fields.
		updateLastUsed();
		MonitoringManager.serviceStart(param);
		try {
			session.writeRequest(param, tmout);
			// For a synchronous-response call the session stays bound and unreleased; getReply
			// reads the response and releases it.
			if (param.isResponseSync()) {
				return;
			}
			// With a write acknowledgement the response is read, and the pool is marked checked at
			// the response end time. Without one, only the request end time is used.
			if (session.hasWriteAck()) {
				// This is set before readResponse, so a failure while reading counts as after the
				// write.
				isWrited = true;
				session.readResponse(param, tmout);
				sessionPool.setChecked(param.getResponseEndTimestamp().getTime(), false);
			} else
				sessionPool.setChecked(param.getRequestEndTimestamp().getTime(), false);
			session.release();
			if(transactionContextBean.isNoServiceResponse()){
				MonitoringManager.serviceEnd(param, false, false);
			}
		} catch (Throwable th) {
			// On failure the session is marked closing and released; closing it is left to the
			// caller.
			if (null != session) { // session close 는 외부에서 처리
				session.setClosing();
				session.release();
			} else
				throw (RuntimeException) th;
			boolean isTimeout;
			// After the write, a timeout means now is at or past response start plus tmout plus
			// readTimeout. For example, tmout 5000 and readTimeout 1000 with the response starting
			// at t times out from t+6000. Before the write, writeTimeout from request start is
			// used, and a value of 0 or less gives false.
			if (isWrited) {
				long timeout = tmout + getReadTimeout();
				isTimeout = (0 >= timeout) ? false
						: (System.currentTimeMillis() >= param.getResponseStartTimestamp().getTime() + timeout);
			} else {
				long timeout = getWriteTimeout();
				isTimeout = ((0 >= timeout) ? false
						: (System.currentTimeMillis() >= param.getRequestStartTimestamp().getTime() + timeout));
			}
			throw session.makeIGateConnectorException(th, isWrited, isTimeout);
		}
	}
	
	@Override
	public void getReply(AdapterParameter param) {
		// Never throws; any failure is stored in param with setException, and the session is
		// always released.
		AbstractPooledSession session = (AbstractPooledSession) param.getSession();
		try {
			session.readResponse(param, param.getServiceTimeout());
			sessionPool.setChecked(param.getResponseEndTimestamp().getTime(), false);
		} catch (Throwable th) {
			if (null != session) { // session close 는 외부에서 처리
				session.setClosing();
				param.setException(session.makeIGateConnectorException(th, true,
						System.currentTimeMillis() >= param.getResponseStartTimestamp().getTime()
								+ param.getServiceTimeout() + getReadTimeout()));
			} else
				param.setException(th);
		} finally {
			if (null != session) // session close 는 외부에서 처리
				session.release();
		}
	}

	@Override
	public void asyncReply(AdapterParameter param) throws IGateConnectorException {
		AbstractPooledSession session = (AbstractPooledSession) param.getSession();
		// Sends the response data as a request over the session, saving the request data and
		// request timestamps so the finally can restore them.
		Object request = param.getRequestData();
		Date start = param.getRequestStartTimestamp();
		Date end = param.getRequestEndTimestamp();
		param.setRequestData(param.getResponseData());
		long tmout = param.getServiceTimeout();
		if (0 > tmout)
			tmout = this.responseTimeout;
		updateLastUsed();
		try {
			session.writeRequest(param, tmout);
			if (session.hasWriteAck()) {
				// readResponse may overwrite the response data, so the previous value is put back
				// whatever the outcome.
				Object response = param.getResponseData();
				try {
					session.readResponse(param, tmout);
				} finally {
					param.setResponseData(response);
				}
			}
			// This runs before the finally restores the request timestamps, so the response
			// timestamps take the times of the reply's write.
			param.setResponseStartTimestamp(param.getRequestStartTimestamp());
			param.setResponseEndTimestamp(param.getRequestEndTimestamp());
			sessionPool.setChecked(param.getResponseEndTimestamp().getTime(), false);
		} catch (Throwable th) {
			if (null != session) { // session close 는 외부에서 처리
				session.setClosing();
				// Failures are classified as before the write, using writeTimeout measured from
				// the reply's request start.
				long timeout = getWriteTimeout();
				throw session.makeIGateConnectorException(th, false,
						(0 >= timeout) ? false
								: (System.currentTimeMillis() >= param.getRequestStartTimestamp().getTime() + timeout));
			} else
				throw (RuntimeException) th;
		} finally {
			param.setRequestData(request);
			param.setRequestStartTimestamp(start);
			param.setRequestEndTimestamp(end);
			if (null != session) // session close 는 외부에서 처리
				session.release();
		}
	}

	@Override
	public void extractData(AdapterParameter param) throws IGateConnectorException {
		AbstractPooledSession session = (AbstractPooledSession) param.getSession();
		updateLastUsed();
		try {
			// Reads a request arriving on the session; a failure is classified against readTimeout
			// measured from request start.
			session.readRequest(param);
			sessionPool.setChecked(param.getRequestEndTimestamp().getTime(), false);
		} catch (Throwable th) {
			if (null != session) { // session close 는 외부에서 처리
				session.setClosing();
				long timeout = getReadTimeout();
				throw session.makeIGateConnectorException(th, true,
						(0 >= timeout) ? false
								: (System.currentTimeMillis() >= param.getRequestStartTimestamp().getTime() + timeout));
			} else
				throw (RuntimeException) th;
		} finally {
			if (null != session) // session close 는 외부에서 처리
				session.release();
		}
	}

	@Override
	public void finish() {
		// Once the pool is cleared, the session getters fall back to the parent values.
		sessionPool = null;
		super.finish();
	}

	@Override
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);
		// The string "null" marks a connector that has not started or has finished.
		valueObject.put("sessionPool", null != sessionPool ? sessionPool.toValueObject(new ValueObject()) : "null");
		// Working times are present only while SESSION_TEST is on, so these keys are omitted
		// otherwise.
		if (null != workingTimes) {
			valueObject.put("workingCalendar", workingCalendar);
			ValueArray valueArray = new ValueArray();
			for (String[] workingTime : workingTimes)
				valueArray.add(workingTime[0] + "-" + workingTime[1]);
			valueObject.put("workingTimes", valueArray);
		}
		valueObject.put("synchronousTest", isSynchronousTest(AbstractPooledSession.CheckMode.System));
		valueObject.put("responseTimeout", responseTimeout);
		valueObject.put("connectTimeout", getConnectTimeout());
		valueObject.put("readTimeout", getReadTimeout());
		valueObject.put("writeTimeout", getWriteTimeout());
		valueObject.put("priority", getPriority());
		// Formatted even when nothing has been used yet and the timestamp is still 0.
		valueObject.put("lastUsedTimestamp", PatternUtils.dateFormatConverter.format(lastUsedTimestamp));
		valueObject.put("lastUsedSequence", lastUsedSeq);
		return valueObject;
	}

	@Override
	protected boolean doStart() throws Exception {

		try {
			// The pool class comes from POOL_CLASS_NAME and the session class from session.class.
			// The pool receives this connector and the session constructor (OutBoundConnector,
			// SessionPool, AdapterParameter). Any failure, including an unset session.class,
			// becomes EGRT0062.
			sessionPool = (SessionPool) ClassUtils.forName(getProperty(POOL_CLASS_NAME, POOL_CLASS_NAME_DEFAULT), null)
					.getConstructor(OutBoundConnector.class, Constructor.class)
					.newInstance(this, ClassUtils.forName(getProperty("session.class", (String)null), null)
							.getConstructor(OutBoundConnector.class, SessionPool.class, AdapterParameter.class));
			sessionPool.load();
		} catch (Throwable e) {
			Throwable th = e;
			// Unwrapped so the error reports what the constructor itself threw.
			if (th instanceof InvocationTargetException)
				th = th.getCause();
			throw new IGateConnectorException(this, getAdapter(), th, "EGRT0062",
					"[EGRT0062] Fail to load the connector {0} : {1}", new Object[] { getId(), th.toString() });
		}

		blocked = false;
		
		// The start-up test runs only inside the working time. It borrows one session with a null
		// parameter and returns false instead of throwing when that fails.
		if (isSessionCreatable() && isTestWorking()) {
			AbstractPooledSession session = null;
			try {
				if (getProperty(SESSION_TEST_START, true)) {
					session = sessionPool.getSession((AdapterParameter) null);
					// With neither initial nor available test calls configured, the pool will not
					// test on its own, so the session is checked here in System mode.
					if (!sessionPool.isInitialTestCall() && !sessionPool.isAvailableTestCall()) // 테스트 호출 설정이 없을 경우
						session.check(AbstractPooledSession.CheckMode.System, sessionPool.getTestCallTimeout(),
								sessionPool.getTestCallInterval());
				}
			} catch (Throwable th) {
				if (logger.isWarnEnabled())
					logger.warn(th.getMessage(), th);
				return false;
			} finally {
				// Released on every path so the test session goes back to the pool.
				if (null != session)
					session.release();
			}
		}
		return true;
	}

	@Override
	protected void doCheck() throws Exception {
		if (isActive()) {
			// A positive result sets the normal status, a negative one the error status, and 0
			// leaves the status unchanged.
			int ret = sessionPool.check();
			if (0 < ret) {
				setNormalStatus();
			} else if (0 > ret) {
				setErrorStatus();
			}
		}
	}

	protected void doInterrupt() throws Throwable {
		if (null != sessionPool) {
			sessionPool.interrupt();
		}
	}

	@Override
	protected void doStop(boolean force) throws Exception {
		// With no pool but a Stopping status, the connector is finished and unblocked directly.
		if (null != sessionPool) {
			sessionPool.stop(force);
		} else if (Connector.Status.Stopping == getStatus(false)) { // 세션 풀 없이 중지 중인 경우
			finish();
			blocked = false;
		}
	}

	/**
	 * Called by callService, asyncReply and extractData before their I/O.
	 */
	protected void updateLastUsed() {
		lastUsedTimestamp = System.currentTimeMillis();
		// Takes the next value of the shared counter, wrapping back to 0 after Integer.MAX_VALUE
		// so the sequence stays non-negative.
		lastUsedSeq = lastUsedSequence.updateAndGet(v -> Integer.MAX_VALUE == v ? 0 : v + 1);
	}
}
