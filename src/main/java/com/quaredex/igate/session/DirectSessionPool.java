/*
 * Hands out a newly created session on every request and closes it when it is released, so no idle
 * sessions are kept. getSession checks the connector status and creates a session through
 * doGetSession while the in-use count is below the maximum. Otherwise it parks the caller on a
 * fair lock's condition until a release signals it or the wait deadline passes. Atomic counters
 * track requests, creations, in-use sessions and waiters, and allSessions is guarded by its own
 * monitor. Failed creations advance a retry backoff that check() honours, and both releases and
 * failed requests re-test whether a Stopping connector can finish; sessionMax stays 0 until load()
 * runs, so no session can be created before it.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateSessionPoolException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 요청마다 Session을 생성하고 반환 시 닫는 Session Pool.
 */
public class DirectSessionPool implements SessionPool {
    protected OutBoundConnector connector;
    protected final Log logger;
    /**
     * When true, each new session is checked in Initial mode before it is registered, bounded by
     * initialTestCallTimeout.
     */
    protected boolean initialTestCall;
    protected long initialTestCallTimeout;
    /**
     * Upper bound on registered plus in-construction sessions; it is 0 until load() runs, which
     * blocks all creation.
     */
    private int sessionMax;
    /**
     * Most callers allowed to wait at once; the caller that pushes waitCount above this is
     * rejected at once.
     */
    private int sessionWaitMax;
    /**
     * Added to a request's start time to form its deadline; requests with a null parameter get no
     * wait at all.
     */
    private long sessionWaitTimeout; // millisec.
    /**
     * Invoked with (connector, this, param) for every new session.
     */
    private Constructor<AbstractPooledSession> sessionClassConstructor; // 빠른 객체 생성을 위함.

    /**
     * Number of getSession calls in progress, waiting ones included; unless forced, a Stopping
     * connector finishes only when this is zero.
     */
    private AtomicInteger requestCount = new AtomicInteger();
    /**
     * Sessions currently being constructed, counted against sessionMax so that concurrent creators
     * cannot overshoot it.
     */
    private AtomicInteger creatingCount = new AtomicInteger();
    /**
     * Sessions handed out and not yet released; incremented when a new session is registered in
     * allSessions.
     */
    private AtomicInteger inUsedCount = new AtomicInteger();
    private AtomicInteger waitCount = new AtomicInteger();
    /**
     * Fair lock, so blocked callers acquire it in arrival order; the condition is signalled once
     * per release while requests are in progress, waking one waiter.
     */
    private ReentrantLock waitLock = new ReentrantLock(true);
    private Condition waitConditon = waitLock.newCondition();
    protected long writeInterval;
    /**
     * Every live session, guarded by synchronizing on the collection itself; each session leaves
     * it on release.
     */
    protected Collection<AbstractPooledSession> allSessions = new HashSet<>();

    /**
     * Interval between background test calls; 0 disables them (see isTestCallExpired).
     */
    protected long testCallInterval; // milliec.
    /**
     * When set, only the checker's own timestamp moves lastCheck (see setChecked).
     */
    protected boolean testCallIntervalForce;
    protected long testCallTimeout;
    /**
     * Starts at construction time, so the first test call waits a full interval.
     */
    protected long lastCheck = System.currentTimeMillis();

    /**
     * Backoff steps after failed creations, walked from first to last and then held at the last.
     */
    protected long[] connectInterval; // millisec.
    /**
     * Failures tolerated at one backoff step before moving to the next.
     */
    protected int connectRetryCount;

    /**
     * Start time of the latest creation attempt; together with currentConnectInterval it defines
     * the window of isCreationPending.
     */
    protected long lastConnectingTimestamp = 0;
    /**
     * Current backoff length; 0 means the last creation succeeded or none has failed yet.
     */
    protected long currentConnectInterval = 0;

    /**
     * Index into connectInterval, -1 until the first failure; written only inside
     * synchronized(this) in doGetSession.
     */
    protected volatile int connectIntervalPos = -1;
    protected volatile int connectTryCount = 0;

    /**
     * Constructs a instance.
     * 
     * @param connector 연결 객체
     * @param constructor Session Class의 빠른 생성을 위해 사용하는 Constructor
     * @throws Exception constructor init error
     */
    public DirectSessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> constructor)
            throws Exception {
        // The logger is named per connector id, so each connector's pool messages can be filtered
        // separately.
        logger = LogFactory.getLog("com.quaredex.igate.connector." + connector.getId());
        this.connector = connector;
        this.sessionClassConstructor = constructor;
    }

    @Override
    public int getSessionMin() {
        // Nothing is pre-created, so the minimum is always 0.
        return 0;
    }

    @Override
    public final int getSessionInuse() {
        return inUsedCount.get();
    }

    @Override
    public final int getSessionCount() {
        synchronized (allSessions) {
            return allSessions.size();
        }
    }

    @Override
    public final int getSessionMaxCount() {
        return this.sessionMax;
    }

    @Override
    public final int getSessionWait() {
        return waitCount.get();
    }

    @Override
    public final int getSessionWaitMax() {
        return this.sessionWaitMax;
    }

    @Override
    public long getSessionWaitTimeout() {
        return sessionWaitTimeout;
    }

    @Override
    public long getWriteInterval() {
        return writeInterval;
    }

    @Override
    public boolean isInitialTestCall() {
        return initialTestCall;
    }

    @Override
    public boolean isAvailableTestCall() {
        return initialTestCall;
    }

    @Override
    public long getTestCallInterval() {
        return testCallInterval;
    }

    @Override
    public boolean isTestIntervalForce() {
        return testCallIntervalForce;
    }

    @Override
    public long getTestCallTimeout() {
        return testCallTimeout;
    }

    @Override
    public boolean isSessionReuse() {
        // Sessions are never reused, because doReleaseSession closes each one on return.
        return false;
    }

    /**
     * Session 확보가 MAX까지 되었는지 여부.
     * 
     * @return 가득 차서 더이상 Session의 생성은 불가능함 여부
     */
    public boolean isFulled() {
        synchronized (allSessions) {
            // Counts only registered sessions, unlike doGetSession's capacity check, which also
            // counts sessions still under construction.
            return allSessions.size() >= sessionMax;
        }
    }

    @Override
    public AbstractPooledSession getSession(AdapterParameter param) throws IGateConnectorException {
        long firstTimeStamp = System.currentTimeMillis();
        boolean failed = false;
        requestCount.incrementAndGet();
        try {
            // without a request parameter there is no waiting
            long timeoutTimeStamp = firstTimeStamp + (null != param ? sessionWaitTimeout : 0L);
            AbstractPooledSession session;
            // Each pass waits only from the previous pass's time to the deadline: if signalled at
            // t=300 with a deadline of 1000, the next await is 700 ms.
            for (long waitTimeStamp = firstTimeStamp, currentTimeStamp;; waitTimeStamp = currentTimeStamp) {
                // A missing connector is treated as Down; Stopping and Down reject the request
                // before any creation or wait, so a waiter woken while the connector is stopping
                // leaves here.
                switch (null != connector ? connector.getStatus(false) : Connector.Status.Down) {
                    case Stopping:
                    case Down:
                        throw new IGateSessionPoolException(connector, null != param ? param.getAdapterId() : null,
                                "EGRT0081", "[EGRT0081] Waiting queue exceed at the connector {0}", connector.getId());

                    default:
                }
                // current available session
                if (sessionMax > getSessionInuse()) {
                    session = doGetSession(param);
                    if (null != session) return session;
                }
                // check inner waits
                if (sessionWaitMax < waitCount.incrementAndGet()) {
                    waitCount.decrementAndGet();
                    throw new IGateSessionPoolException(connector, null != param ? param.getAdapterId() : null,
                            "EGRT0081", "[EGRT0081] Waiting queue exceed at the connector {0}", connector.getId());
                }
                // occupy in the wait lock
                try {
                    // lockInterruptibly lets an interrupted caller fail with EGRT0082 instead of
                    // blocking on the lock.
                    waitLock.lockInterruptibly();
                    try {
                        // await returns on a signal, on timeout or spuriously, and the loop
                        // re-checks status and capacity in each case; a non-positive remaining
                        // time returns at once.
                        waitConditon.await(timeoutTimeStamp - waitTimeStamp, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Passes on a signal this thread may have taken, so that another waiter is
                        // not left parked.
                        waitConditon.signal(); // signal next
                        throw e;
                    } finally {
                        waitLock.unlock();
                    }
                } catch (Throwable e) {
                    throw new IGateSessionPoolException(connector, null != param ? param.getAdapterId() : connector
                            .getAdapter().getAdapterId(), e, "EGRT0082",
                            "[EGRT0082] Waiting interrupted at the connector {0} : {1}", connector.getId(),
                            e.getMessage());
                } finally {
                    // Runs on every exit from the wait, so waitCount stays balanced even when the
                    // wait fails.
                    waitCount.decrementAndGet();
                }
                // check Timeout
                if ((currentTimeStamp = System.currentTimeMillis()) >= timeoutTimeStamp) {
                    IGateSessionPoolException e = new IGateSessionPoolException(connector, null != param ? param
                            .getAdapterId() : null, "EGRT0080",
                            "[EGRT0080] No idle session at the connector {0}", connector.getId());
                    e.timeout = true;
                    throw e;
                }
            }
        } catch (Throwable e) {
            // Any failure may have been the last activity on a Stopping connector, so finishing is
            // re-checked once this request is no longer counted.
            failed = true;
            // Rethrows keep their original type; only checked exceptions other than
            // IGateConnectorException are wrapped, such as a session constructor's checked
            // exception that doGetSession unwrapped.
            if (e instanceof IGateConnectorException) throw (IGateConnectorException) e;
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            if (e instanceof Error) throw (Error) e;
            throw new RuntimeException(e);
        } finally {
            requestCount.decrementAndGet();
            if (failed) verifyingStoping(false);
        }
    }

    @Override
    public AbstractPooledSession newSession(AdapterParameter param) throws IGateConnectorException {
        // always new session (reuse false)
        return getSession(param);
    }

    @Override
    public void releaseSession(AbstractPooledSession session) {
        // The in-use count drops before the session is closed and before a waiter is signalled, so
        // the woken caller sees free capacity and verifyingStoping sees the final count.
        inUsedCount.decrementAndGet();
        doReleaseSession(session);
        if (isRequesting()) singnal(); // waiting queue 
        verifyingStoping(false);
    }

    @Override
    public int check() {
        // Returns 0 when no test ran, 1 when a test session was obtained and checked, and -1 on
        // any failure.
        if (!connector.isSessionCreatable() || !connector.isTestWorking()) return 0;
        switch (connector.getStatus(false)) {
            // While a failed connector is inside its backoff window, no test session is attempted;
            // other statuses fall through to the empty default.
            case Error:
                if (isCreationPending()) return 0;

            default:
        }
        if (!isTestCallExpired()) return 0;
        AbstractPooledSession session = null;
        try {
            // A null parameter means no waiting, so if the pool is at capacity the check fails at
            // once instead of blocking.
            session = getSession((AdapterParameter) null);
            // With initialTestCall on, the new session was already checked in doGetSession, so no
            // second System check is made.
            if (!initialTestCall) session.check(AbstractPooledSession.CheckMode.System, testCallTimeout, testCallInterval);
            return 1;
        } catch (Throwable e) {
            if (logger.isWarnEnabled()) {
                if (e instanceof IGateException) logger.warn(e.getMessage(), e);
                else MessageLog.warn(logger, e, "EGRT0099",
                        "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}", connector.getId(),
                        null != session ? session.getId() : null, e.toString());
            }
            return -1;
        } finally {
            if (null != session) session.release();
        }
    }

    @Override
    public void setChecked(long milliseconds, boolean checker) {
        // With a forced interval only the checker resets the clock, so ordinary traffic cannot
        // postpone a test; otherwise any caller's timestamp counts.
        if (checker || !testCallIntervalForce) lastCheck = milliseconds;
    }

    @Override
    public void load() {
        /* pool information */
        sessionMax = findSessionMaxCount();
        // Defaults are unlimited waiters, a 1000 ms wait and no write interval.
        sessionWaitMax = connector.getProperty("session.wait.max", Integer.MAX_VALUE);
        sessionWaitTimeout = connector.getProperty("session.wait.timeout", 1000L);
        writeInterval = connector.getProperty("write.interval", 0L);
        /* test properties */
        if (connector.getProperty("session.test", true)) {
            testCallInterval = connector.getProperty("session.test.interval", 0);
            testCallIntervalForce = connector.getProperty("session.test.interval.force", false);
            testCallTimeout = connector.getProperty("session.test.timeout", 0);
            // A non-positive test timeout falls back to the connector's response timeout, and the
            // initial test timeout below falls back to this value in turn.
            if (0 >= testCallTimeout) testCallTimeout = connector.getResponseTimeout();
            // Initial testing defaults to on only for AbstractSessionPool subclasses, so a plain
            // DirectSessionPool skips it unless configured.
            initialTestCall = connector.getProperty("session.test.initial", this instanceof AbstractSessionPool);
            if (initialTestCall) {
                initialTestCallTimeout = connector.getProperty("session.test.initial.timeout", 0);
                if (0 >= initialTestCallTimeout) initialTestCallTimeout = testCallTimeout;
            }
        } else {
            // Disabling tests zeroes the interval, which makes isTestCallExpired always false.
            initialTestCall = false;
            testCallInterval = 0;
        }
        /* connect Interval properties */
        String[] scope = connector.getProperty("session.connect.interval", "1000").split(",");
        long[] scopeLong = new long[scope.length];
        for (int i = 0; scope.length > i; i++)
            scopeLong[i] = Long.parseLong(scope[i]);
        connectInterval = scopeLong;
        connectRetryCount = connector.getProperty("session.connect.retry", 1);
    }

    /**
     * Wakes one waiter so it re-checks the connector status, then finishes the connector if
     * nothing is outstanding, or at once when forced.
     */
    @Override
    public void stop(boolean force) {
        // signaling
        if (isRequesting()) singnal();
        // try on stop
        verifyingStoping(force);
        // forced
        if (force) synchronized (allSessions) {
            // A forced stop closes every registered session under the collection lock and ignores
            // close errors, so one failure does not skip the rest.
            for (Object session : allSessions) {
                try {
                    ((AbstractPooledSession) session).close();
                } catch (Throwable e) {}
            }
        }
    }

    @Override
    public void interrupt() {
        // all calling session interrupted
        Object[] sessions;
        // Copies the set under the lock and interrupts the sessions outside it, so a slow
        // interrupt does not block other threads that need allSessions.
        synchronized (allSessions) {
            sessions = allSessions.toArray();
        }
        for (Object session : sessions) {
            try {
                ((AbstractPooledSession) session).interrupt();
            } catch (Throwable e) {}
        }
    }

    @Override
    public ValueObject toValueObject(ValueObject valueObject) {
        // Monitoring snapshot; the counters are read one at a time, not atomically together.
        valueObject.put("availableTestCall", isAvailableTestCall());
        valueObject.put("connectRetryCount", connectRetryCount);
        valueObject.put("creatingCount", creatingCount.get());
        valueObject.put("initialTestCall", isInitialTestCall());
        valueObject.put("initialTestCallTimeout", initialTestCallTimeout);
        valueObject.put("lastCheck", PatternUtils.dateFormatConverter.format(lastCheck));
        valueObject.put("requestCount", requestCount.get());
        valueObject.put("sessionInuse", getSessionInuse());
        valueObject.put("sessionCount", getSessionCount());
        valueObject.put("sessionMaxCount", getSessionMaxCount());
        valueObject.put("sessionWait", getSessionWait());
        valueObject.put("sessionWaitMax", getSessionWaitMax());
        valueObject.put("sessionWaitTimeout", sessionWaitTimeout);
        valueObject.put("testCallInterval", getTestCallInterval());
        valueObject.put("testIntervalForce", isTestIntervalForce());
        valueObject.put("testCallTimeout", getTestCallTimeout());
        ValueArray valueArray = new ValueArray();
        synchronized (allSessions) {
            for (AbstractPooledSession session : allSessions)
                valueArray.add(session.toValueObject(new ValueObject()));
        }
        valueObject.put("allSessions", valueArray);
        valueArray = new ValueArray();
        // connectInterval is set by load(), which must run before this.
        for (long interval : connectInterval)
            valueArray.add(interval);
        valueObject.put("connectInterval", valueArray);
        return valueObject;
    }

    /**
     * 생성 가능한 최대 Session 수를 계산.
     * 
     * @return 최대수
     */
    protected int findSessionMaxCount() {
        return connector.getProperty("session.max", Integer.MAX_VALUE);
    }

    /**
     * 유효성이 만료되었음을 지정.
     * 
     * @return 미리 지정된 유효성 체크시간이 경과되었는지 여부
     */
    protected boolean isTestCallExpired() {
        // Example: an interval of 60000 and a lastCheck of 10000 expire once the clock passes
        // 70000; an interval of 0 never expires.
        return 0 < testCallInterval && lastCheck + testCallInterval < System.currentTimeMillis();
    }

    /**
     * 연결 재시도 중인지 여부.
     * 
     * @return 여부
     */
    protected boolean isCreationPending() {
        // True while fewer than currentConnectInterval ms have passed since the last creation
        // attempt began; after a success the interval is 0, so this is false.
        return System.currentTimeMillis() - lastConnectingTimestamp < currentConnectInterval;
    }

    /**
     * 신규 Session 생성.
     * 
     * @param param 요청 관련 데이터
     * @return Session 객체
     * @throws Throwable Session Create error
     */
    protected AbstractPooledSession doGetSession(AdapterParameter param) throws Throwable {
        AbstractPooledSession session = null;
        boolean registerAll = false;
        try {
            // check size for timing
            if (sessionMax < getSessionCount() + creatingCount.incrementAndGet()) {
                creatingCount.decrementAndGet();
                return null;
            }
            try {
                // create
                lastConnectingTimestamp = System.currentTimeMillis();
                session = sessionClassConstructor.newInstance(connector, this, param);
                session.initialize(param);
                // initial test
                if (initialTestCall) session.check(AbstractPooledSession.CheckMode.Initial, initialTestCallTimeout, -1L);
                // register
                if (!addSessionToAll(session)) throw new IllegalStateException("addSessionToAll");
                registerAll = true;
                // event 
                onSessionCreated(session);
                // reset interval
                currentConnectInterval = 0;
                connectTryCount = 0;
                return session;
            } finally {
                // The creation slot is freed on success and failure alike; a successful session is
                // already counted in allSessions by then.
                creatingCount.decrementAndGet();
            }
        } catch (Throwable e) {
            // close
            if (null != session) if (registerAll) {
                session.setClosing();
                session.release();
            } else try {
                session.close();
            } catch (Throwable ce) {
                if (logger.isWarnEnabled()) logger.warn(ce.getMessage(), ce);
            }
            // check interval
            synchronized (this) {
                // find next delayed time by (connectIntervalPos, tryCount), a cycle is definded as (tryCount, length of connectInterval):
                // check the creating interval
                if (0 >= currentConnectInterval) connectIntervalPos = 0; // initial
                // Example with intervals {1000, 5000, 30000} and retry 2: failures 1 and 2 use
                // 1000, failures 3 and 4 use 5000, and failure 5 onward uses 30000 until a success
                // resets it.
                if (++connectTryCount > connectRetryCount) { // new cycle
                    connectTryCount = 1;
                    if (connectInterval.length - 1 > connectIntervalPos) ++connectIntervalPos;
                    else connectIntervalPos = connectInterval.length - 1;
                }
                try {
                    // If the position is out of range, the fallbacks pick the last entry, then the
                    // first.
                    currentConnectInterval = connectInterval[connectIntervalPos];
                } catch (Throwable ie) {
                    try {
                        currentConnectInterval = connectInterval[connectInterval.length - 1];
                    } catch (Throwable io) {
                        currentConnectInterval = connectInterval[0]; // last chance           
                    }
                }
            }
            // report
            if (e instanceof InvocationTargetException) e = e.getCause();
            // Reflection failures are unwrapped before the rethrow, so the constructor's own
            // exception reaches getSession.
            throw e;
        }
    }

    /**
     * 반환된 Session 종료 처리.
     * 
     * @param session Session 객체
     */
    protected void doReleaseSession(AbstractPooledSession session) {
        // Removal comes before closing, so a closing session no longer appears in counts or in the
        // interrupt and stop sweeps.
        session.setIdle(true);
        // unregister session
        removeSessionFromAll(session);
        // close
        onSessionClosing(session);
    }

    protected boolean addSessionToAll(AbstractPooledSession session) {
        boolean ret;
        synchronized (allSessions) {
            ret = allSessions.add(session);
        }
        // Only a newly added session counts as in use, since this pool hands each created session
        // straight to its caller; a duplicate returns false, and doGetSession treats that as a
        // failure.
        if (ret) inUsedCount.incrementAndGet();
        return ret;
    }

    protected void removeSessionFromAll(AbstractPooledSession session) {
        synchronized (allSessions) {
            allSessions.remove(session);
        }
    }

    /**
     * 신규 생성 이벤트 처리.
     * 
     * @param session Session 객체
     * @throws IGateException Event Handling Error
     */
    protected final void onSessionCreated(AbstractPooledSession session) throws IGateException {
        // log
        if (this instanceof AbstractSessionPool) {
            // Sessions of this per-request pool log their creation at debug level; long-lived
            // AbstractSessionPool sessions log it at info.
            if (logger.isInfoEnabled()) {
                MessageLog.info(logger, "IGRT0090", "[IGRT0090] created a session {1} at the connector {0}",
                        connector.getId(), session.getId());
            }
        } else if (logger.isDebugEnabled()) {
            MessageLog.debug(logger, "IGRT0090", "[IGRT0090] created a session {1} at the connector {0}",
                    connector.getId(), session.getId());
        }
        // session create event
        AdapterParameter param = new AdapterParameter();
        // Fires the adapter's session.create event; an exception from it fails doGetSession, which
        // then closes the already registered session.
        param.setAdapterId(connector.getAdapter().getAdapterId());
        param.setAdapterEvent("session.create");
        param.setConnector(connector);
        param.setSession(session);
        param.setSessionId(session.getId());
        AdapterManagerBean.onEvent(param);
        // mark for session-specific reader thread
        if (session instanceof FullDuplexSession) ((FullDuplexSession) session).clearReadThread();
    }

    /**
     * 종료 이벤트 처리.
     * 
     * @param session Session 객체
     */
    protected final void onSessionClosing(AbstractPooledSession session) {
        // Close errors are logged, not thrown, so the close event below is still sent.
        try {
            session.close();
        } catch (Throwable e) {
            if (logger.isWarnEnabled()) MessageLog.warn(logger, e, "EGRT0101",
                    "[EGRT0101] Fail to close the session {1} of the connector {0} : {2}",
                    session.getConnector().getId(), session.getId(), e.getMessage());
        }
        // log
        if (isSessionReuse()) {
            // Reusing pools log closes at info level; this non-reusing pool logs them at debug.
            if (logger.isInfoEnabled()) {
                MessageLog.info(logger, "IGRT0100", "[IGRT0100] close the session {1} at the connector {0}",
                        connector.getId(), session.getId());
            }
        } else if (logger.isDebugEnabled()) {
            MessageLog.debug(logger, "IGRT0100", "[IGRT0100] close the session {1} at the connector {0}",
                    connector.getId(), session.getId());
        }
        // session close event
        try {
            AdapterParameter param = new AdapterParameter();
            param.setAdapterId(connector.getAdapter().getAdapterId());
            param.setAdapterEvent("session.close");
            param.setConnector(session.getConnector());
            param.setSession(session);
            param.setSessionId(session.getId());
            AdapterManagerBean.onEvent(param);
        } catch (Throwable e) {
            if (logger.isWarnEnabled()) MessageLog.warn(logger, e, "EGRT0101",
                    "[EGRT0101] Fail to close the session {1} of the connector {0} : {2}",
                    session.getConnector().getId(), session.getId(), e.getMessage());
            // Event errors go to ExceptionManager rather than being thrown, so release paths
            // always complete.
            ExceptionManager.handleException(e);
        }
    }

    /**
     * 정상종료 처리를 위해 Session Borrowing Client가 모두 종료되었는지 확인.
     * 
     * @return 여부
     */
    protected boolean isRequesting() {
        // Counts callers still inside getSession, whether they are waiting or not.
        return 0 < requestCount.get();
    }

    /**
     * 대기 중인 요청에 신호.
     */
    protected void singnal() {
        // The signal is sent while holding the lock, as Condition requires; each call wakes one
        // waiter.
        waitLock.lock();
        try {
            waitConditon.signal();
        } finally {
            waitLock.unlock();
        }
    }

    protected void verifyingStoping(boolean force) {
        // Only a Stopping connector can finish; the monitor serializes finishing with
        // doGetSession's backoff updates.
        if (Connector.Status.Stopping != connector.getStatus(false)) return;
        synchronized (this) {
            if (null == connector) return;
            // Without force, finishing needs no session in use and no request in progress; &&
            // binds tighter than ||, so force alone is enough.
            if (force || 0 >= getSessionInuse() && !isRequesting()) {
                onFinish(force);
                connector.finish();
            }
        }
    }

    /**
     * Hook called just before connector.finish(), where subclasses may release their own
     * resources.
     */
    protected void onFinish(boolean force) {
    // nop.
    }

    protected void increaseInuse() {
        inUsedCount.incrementAndGet();
    }
}
