/*
 * A connector that, depending on its request direction, serves WebSocket clients inbound, outbound
 * or both. doStart resolves the configured session class's constructor. onConnectionEstablished
 * uses it to build one pooled session per connection and add it to the session pool.
 * executeAdapter reads each message through that session, runs the optional telegram handler and
 * dispatches to the adapter without a synchronous reply. Message threads share inUsedCount and
 * lastRequest with the periodic doCheck idle monitor.
 */
package com.quaredex.igate.connector.http;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.IInBoundConnector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSessionPool;
import com.quaredex.igate.session.Session;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.http.WebSocketHandlerSession;
import com.quaredex.igate.util.logging.LogManager;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

/**
 * 
 * 웹소켓 커넥터 구현체
 *
 * @see OutBoundConnector
 * @see IInBoundConnector
 * @see WebSocketHandlerSession
 */
public class WebSocketHandlerConnector extends OutBoundConnector implements IInBoundConnector {
	protected boolean loggingClient;
	protected long idleTimeout;
	protected char requestDirection;
	/**
	 * Time of the last successfully read request in milliseconds. doCheck sets it to 0 once an
	 * idle warning is raised, which makes isIdleWarning true and stops repeated warnings until the
	 * next request.
	 */
	private volatile long lastRequest;
	/**
	 * Number of executeAdapter calls currently in progress, reported as both thread in-use and
	 * thread count.
	 */
	private AtomicInteger inUsedCount = new AtomicInteger();
	/**
	 * Set only by doStart, so onConnectionEstablished needs a started connector.
	 */
	private Constructor<AbstractPooledSession> sessionClassConstructor;

	public WebSocketHandlerConnector(Connector meta, Adapter adapter) throws Exception {
		super(meta, adapter);
	}

	@Override
	public int getThreadInuse() {
		return inUsedCount.get();
	}

	@Override
	public int getThreadCount() {
		return inUsedCount.get();
	}

	@Override
	public int getThreadMax() {
		return getSessionMaxCount();
	}

	/**
	 * 유휴 시간(monitoring.idle.timeout) 설정값이 초과되었을 때 true 를 리턴
	 */
	@Override
	public boolean isIdleWarning() {
		// For example, with idleTimeout 60000, once doCheck has reset lastRequest to 0 this
		// returns true, and the next read request clears it again.
		return 0 < idleTimeout && 0 >= lastRequest;
	}

	@Override
	public void setConfig(Connector meta, Adapter adapter) throws IGateException {
		super.setConfig(meta, adapter);
		idleTimeout = getProperty("monitoring.idle.timeout", 0);
		loggingClient = getProperty("logging.client", false);
		// The direction is read only while the connector is neither active nor starting, so
		// reconfiguring a running connector cannot switch it between inbound and outbound.
		if (!isActive() && com.quaredex.igate.connector.Connector.Status.Starting != getStatus(false)) {
			requestDirection = meta.getRequestDirection();
		}
	}

	/**
	 * 전송 정보가 "I" 이거나 "B" 이면 true 를 리턴
	 * 
	 * @see IInBoundConnector#isInbound()
	 */
	@Override
	public boolean isInbound() {
		return 'I' == requestDirection || 'B' == requestDirection;
	}

	/**
	 * 전송 정보가 "O" 이거나 "B" 이면 true 를 리턴
	 * 
	 * @see IInBoundConnector#isOutbound()
	 */
	@Override
	public boolean isOutbound() {
		return 'O' == requestDirection || 'B' == requestDirection;
	}

	/**
	 * 서버 밖에서 생성하는 세션인지 나타내는 플래그
	 * 
	 * @see IInBoundConnector#isSessionCreatable()
	 */
	@Override
	public boolean isSessionCreatable() {
		return false;
	}

	@Override
	protected boolean doStart() throws Exception {
		if (super.doStart()) {
			// 세션 클래스의 생성자 반환 및 변수 초기화
			sessionClassConstructor = (Constructor<AbstractPooledSession>) ClassUtils.forName(getProperty("session.class", null), null)
					.getConstructor(OutBoundConnector.class, SessionPool.class, AdapterParameter.class, WebSocketSession.class);
			// Starting the clock here keeps a freshly started connector from being flagged as
			// idle.
			lastRequest = System.currentTimeMillis();
			inUsedCount.set(0);
			return true;
		}
		return false;
	}

	@Override
	protected void doCheck() throws Exception {
		// 유휴(idle) 체크
		if (0 < idleTimeout && 0 < lastRequest && System.currentTimeMillis() >= lastRequest + idleTimeout) {
			lastRequest = 0;
			ExceptionManager.handleException(new IGateConnectorException(this, adapter, "EGRT0078",
					"[EGRT0078] Too long idle connector {0} : {1}", new Object[] { getId(), Long.toString(idleTimeout) }));
		}
		super.doCheck();
	}

	@Override
	public Log getLogger() {
		return logger;
	}

	/**
	 * 
	 * @see IInBoundConnector#executeAdapter(AdapterParameter)
	 */
	@Override
	public void executeAdapter(AdapterParameter adapterParameter) throws IGateException {
		transactionContextBean.initVariables();
		// The counter rises before the work and falls in finally. With a session maximum of 10,
		// the tenth concurrent call already sees 10 >= 10 and is marked thread-exceeded.
		boolean isExceed = inUsedCount.incrementAndGet() >= getSessionMaxCount();
		boolean ipLogging = loggingClient;
		try {
			adapterParameter.setAdapter(adapter);
			adapterParameter.setAdapterId(adapter.getAdapterId());
			adapterParameter.setConnector(this);
			adapterParameter.setResponseSync(false); // 응답 없이 동작하도록 설정
			adapterParameter.setThreadExceed(isExceed);
			// 세션 정보 로드
			Session session = adapterParameter.getSession();
			// 클라이언트 아이피 로깅 시작
			if (ipLogging) {
				// Stopped in the finally block below, together with the counter decrement, so that
				// a failure at any later step still undoes both.
				LogManager.startIpLogging(session.getRemoteAddr());
			}

			// 요청 정보 읽기
			try {
				session.readRequest(adapterParameter);
			} catch (Throwable t) {
				// Any read failure is wrapped as a connector exception, and the finally block
				// still runs.
				throw session.makeIGateConnectorException(t, true, false);
			}
			// Updated only after a successful read, so failed reads do not reset the idle timer.
			lastRequest = adapterParameter.getRequestStartTimestamp().getTime();

			// 전문 핸들러 로드
			String telegramHandler = adapter.getTelegramHandler();
			// The handler name comes from the adapter configuration and is fetched from the
			// activity manager; the object must be a TelegramHandler.
			if (null != telegramHandler) {
				((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandler)).analyze(adapterParameter);
			} else {
				// 전문 핸들러 설정이 없으면 바로 트랙잭션 로깅 시작
				LogManager.startTransactionLogging();
				adapterParameter.setAdapterEvent("request.read");
			}

			// 어댑터 호출
			AdapterManagerBean.onEvent(adapterParameter);
		} finally {
			// 사용 중 건수 감소
			inUsedCount.decrementAndGet();
			// 클라이언트 아이피 로깅 종료.
			if (ipLogging) {
				LogManager.stopIpLogging();
			}
		}
	}

	public WebSocketHandlerSession onConnectionEstablished(WebSocketSession session) throws Exception {
		WebSocketHandlerSession webSocketHandlerSession =
				(WebSocketHandlerSession) sessionClassConstructor.newInstance(this, sessionPool, null, session);
		webSocketHandlerSession.initialize(null);
		// When the pool rejects the session, the socket is closed with SERVICE_OVERLOAD. A failing
		// close is only logged as a warning, so the overload error is still reported. Null tells
		// the handler not to track the connection.
		if (!((AbstractSessionPool) sessionPool).addSession(webSocketHandlerSession)) {
			// 세션 풀에 추가하지 못하면 연결을 닫고 예외 처리
			try {
				session.close(CloseStatus.SERVICE_OVERLOAD);
			} catch (Throwable t) {
				if (logger.isWarnEnabled()) {
					logger.warn(t.getMessage(), t);
				}
			}
			IGateConnectorException ex = new IGateConnectorException(this, adapter, "EGRT0089",
					"[EGRT0089] Exceed sessions at the connector {0}", new Object[] { getId() });
			if (logger.isErrorEnabled()) {
				logger.error(ex.getMessage());
			}
			ExceptionManager.handleException(ex);
			return null;
		}
		// The hook runs only after the session is in the pool, and its exceptions propagate to the
		// WebSocket handler.
		doneAccept(webSocketHandlerSession, session);
		return webSocketHandlerSession;
	}

	/**
	 * 연결이 수락된 이후 추가 작업을 할 때 사용되는 확장 포인트 메소드
	 * 
	 * @param webSocketHandlerSession
	 * @param session
	 * @throws Exception
	 */
	protected void doneAccept(WebSocketHandlerSession webSocketHandlerSession, WebSocketSession session) throws Exception {
	}
}
