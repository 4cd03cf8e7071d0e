/*
 * Receives requests on behalf of an adapter and hands them on to it. Each executeAdapter call
 * checks that the connector is Normal and counts itself as in use. It then builds a session from
 * the class named by session.class, reads the request through that session, and dispatches the
 * request either through a telegram handler or straight to AdapterManagerBean. doStart must run
 * before executeAdapter because it loads the session constructor and resets the counter. A single
 * atomic counter feeds all session and thread gauges, while lastRequest, set per request and
 * cleared by doCheck, drives the idle warning.
 */
package com.quaredex.igate.connector;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.session.AbstractInboundSession;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.logging.LogManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;

/**
 * 어댑터로 부터 요청 메시지를 수신하는 InBound 형태의 콘넥터를 제공하는 클래스
 * Class that provides a connector of InBound type receiving a request message from an adapter
 *
 */
public class InBoundConnector extends AbstractConnector implements IInBoundConnector {
    
    /**
     * 클라이언트 IP를 기록할지 여부
     */
    protected boolean loggingClient;
    
    /**
     * 유휴 타임아웃
     */
    protected long idleTimeout;
    
    /**
     * 동시 수행되는 최대 세션의 수
     */
    protected int sessionMax;
    
    /**
     * 동시 세션 카운트
     */
    private AtomicInteger inUsedCount = new AtomicInteger();
    
    
    /**
     * 세션 생성자
     */
    private Constructor<AbstractInboundSession> sessionClassConstructor;
    
    /**
     * 마지막 요청 처리 시각
     */
    private volatile long lastRequest;
    
    
    /**
     * InBound 콘넥터 클래스를 생성한다.
     */
    public InBoundConnector(com.quaredex.igate.repository.meta.Connector connector, Adapter adapter) throws Exception {
        super(connector, adapter);
    }
    
    
    /**
     * 세션 최대 개수를 가져온다.
     */
    public int getSessionMaxCount() {
        return sessionMax;
    }
    
    
    /**
     * 세션 사용 개수를 가져온다.
     */
    public int getSessionInuse() {
        return inUsedCount.get();
    }
    
    /**
     * 세션 전체 개수를 가져온다.
     */
    public int getSessionCount() {
        // Sessions exist only while executeAdapter runs, so the in-use and total gauges read the
        // same counter.
        return inUsedCount.get();
    }
    
    
    /**
     * 스레드 최대 개수를 가져온다.
     */
    public int getThreadMax() {
        return sessionMax;
    }
    
    /**
     * 스레드 사용 개수를 가져온다.
     */
    public int getThreadInuse() {
        return inUsedCount.get();
    }
    
    /**
     * 스레드 전체 개수를 가져온다.
     */
    public int getThreadCount() {
        return inUsedCount.get();
    }
    
    
    /**
     * 유휴 경고 상태 여부를 반환한다.
     */
    @Override
    public boolean isIdleWarning() {
        // True whenever lastRequest is 0, that is, before doStart or after doCheck has cleared it
        // on idle timeout, until the next request sets it again; with monitoring.idle.timeout 0 it
        // is always false.
        return 0 < idleTimeout && 0 >= lastRequest;
    }
    
    
    /**
     * 설정 정보값들로 초기화한다.
     */
    public void setConfig(com.quaredex.igate.repository.meta.Connector connector, Adapter adapter) throws IGateException {
        super.setConfig(connector, adapter);
        // The default of Integer.MAX_VALUE means the thread-exceed flag is practically never set.
        sessionMax = getProperty("session.max", Integer.MAX_VALUE);
        // A value of 0 turns off both the idle check in doCheck and the idle warning.
        idleTimeout = getProperty("monitoring.idle.timeout", 0);
        loggingClient = getProperty("logging.client", false);
    }
    
    
    @Override
    public boolean isInbound() {
        return true;
    }
    
    @Override
    public boolean isOutbound() {
        return false;
    }
    
    @Override
    public long getReadTimeout() {
        return 0;
    }
    
    @Override
    public long getWriteTimeout() {
        return 0;
    }
    
    
    /**
     * 해당 콘넥터를 시작 상태로 변경시킨다.
     * Modifies the connector to the start state
     */
    @SuppressWarnings("unchecked")
	protected boolean doStart() throws Exception {
        
        
        try {
            // The session class needs a public constructor taking (InBoundConnector,
            // AdapterParameter); if it has none, getConstructor fails and the failure is reported
            // as EGRT0062.
            sessionClassConstructor = (Constructor<AbstractInboundSession>) ClassUtils.forName(getProperty("session.class", (String) null), null).getConstructor(InBoundConnector.class, AdapterParameter.class);
            
            // 유휴 타이머 기준 시각 초기값
            lastRequest = System.currentTimeMillis();
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException)
                t = t.getCause();
            
            throw new IGateConnectorException(this, getAdapter(), t, "EGRT0062", "[EGRT0062] Fail to load the connector {0} : {1}", new Object[] {getId(), t.toString()});
        }
        
        // Resets the in-use count on each start so that the gauges begin from zero.
        inUsedCount.set(0);
        return true;
    }
    
    /**
     * 해당 콘넥터를 체크한다.
     */
    @Override
    protected void doCheck() throws Exception {
        // Fires once per idle period: lastRequest must be positive, so once it is cleared to 0 the
        // check stays quiet until executeAdapter sets it again. Example: with a timeout of 60000
        // and a last request at 1000, it fires on the first check at or after 61000.
        if (0 < idleTimeout && 0 < lastRequest && System.currentTimeMillis() >= lastRequest + idleTimeout)  {
            lastRequest = 0;
            // 너무 장시간 유휴 상태
            ExceptionManager.handleException(new IGateConnectorException(this, adapter, "EGRT0078", "[EGRT0078] Too long idle connector {0} : {1}", new Object[] {getId(), Long.toString(idleTimeout)}));
        }
    }
    
    /**
     * 해당 콘넥터를 중지 상태로 변경시킨다.
     * Modifies the connector to the stop state
     */
    @Override
    protected void doStop(boolean waitForComplete) throws Exception {
        if (Status.Stopping == getStatus(false)) {
            finish();
        }
    }
    
    @Override
    public Log getLogger() {
        return logger;
    }
    
    
    @Override
    public void executeAdapter(AdapterParameter request) throws IGateException {
    
        // The reset comes before the status check, so even a rejected request starts from cleared
        // variables.
        transactionContextBean.initVariables();
        
        // Checked before the increment, so a rejection leaves the counter untouched; once
        // incremented, the finally block always balances it.
        checkStatus();
        // The flag is set when this call brings the count to sessionMax or above. Example: with
        // session.max 5, the fifth concurrent call sees 5 and is flagged, yet the request still
        // proceeds.
        boolean isExceed = inUsedCount.incrementAndGet() >= sessionMax;
        // Read once so that the start and stop of IP logging match even if setConfig changes
        // loggingClient during the call.
        boolean ipLogging = loggingClient;
        
        AbstractInboundSession session = null;
        
        try {
            session = createSession(request);
            
            request.setConnector(this);
            request.setThreadExceed(isExceed);
            
            if (ipLogging)
                LogManager.startIpLogging(session.getRemoteAddr());
            
            // 요청 읽기 중 발생한 오류는 세션의 커넥터 예외로 변환한다.
            try {
                // Any failure while reading, including unchecked errors, is converted by the
                // session into its connector exception.
                session.readRequest(request);
            } catch (Throwable t) {
                throw session.makeIGateConnectorException(t, true, false);
            }
            // Idle timing uses the request's own start time, and only after a successful read, so
            // a request that fails to read does not reset the idle timer.
            lastRequest = request.getRequestStartTimestamp().getTime();
            
            callAdapter(request);
        } finally {
            // Runs on every exit path so the counter, IP logging and session are released even
            // when reading or dispatch throws.
            inUsedCount.decrementAndGet();
            
            if (ipLogging)
                LogManager.stopIpLogging();
            
            if (null != session)
                session.release();
        }
    }
    
    
    @Override
    public ValueObject toValueObject(ValueObject record) {
        record = super.toValueObject(record);
        record.put("idleTimeout", idleTimeout);
        record.put("loggingClient", loggingClient);
        record.put("lastRequest", PatternUtils.dateFormatConverter.format(lastRequest));
        
        return record;
    }
    
    protected void checkStatus() throws IGateConnectorException {
        // Only the Normal status accepts requests; any other status raises EGRT0064.
        if (Status.Normal != getStatus(false))
            throw new IGateConnectorException(this, adapter, "EGRT0064", "[EGRT0064] The connector {0} is not normal", new Object[] {getId()});
    }
    
    protected AbstractInboundSession createSession(AdapterParameter request) throws IGateConnectorException {
        try {
            AbstractInboundSession session = sessionClassConstructor.newInstance(this, request);
            session.initialize(request);
            return session;
        } catch (Throwable t) {
            // Unwraps an exception thrown by the session constructor so that EGRT0091 shows the
            // real cause.
            if (t instanceof InvocationTargetException)
                t = t.getCause();
            
            throw new IGateConnectorException(this, adapter, t, "EGRT0091", "[EGRT0091] Fail to create a session at the connector {0} : {1}", new Object[] {getId(), t.toString()});
        }
    }
    
    protected void callAdapter(AdapterParameter request) throws IGateException {
        
        request.setAdapter(adapter);
        request.setAdapterId(adapter.getAdapterId());
        
        String telegramHandler = adapter.getTelegramHandler();
        // When a telegram handler is configured, that handler bean analyzes the request; otherwise
        // the request is marked as the request.read event and forced to a synchronous response
        // before dispatch.
        if (null != telegramHandler) {
            TelegramHandler messageEdit = (TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandler); 
            messageEdit.analyze(request);
        } else {
            LogManager.startTransactionLogging();
            request.setAdapterEvent("request.read");
            if (! request.hasResponseSync())
                request.setResponseSync(true);
        }
        
        // Both branches end here, handing the prepared request to the adapter manager.
        AdapterManagerBean.onEvent(request);
    }
}
