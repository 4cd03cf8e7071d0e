/*
 * A Spring WebSocket handler that links each browser connection to the WebSocketHandlerConnector
 * registered under connectorId. When a connection opens, the connector creates a gateway session,
 * which is stored under the WebSocket session id. Each text or binary message is then looked up
 * there and passed to connector.executeAdapter, and the entry is dropped on close. A connection is
 * closed at once if the connector is missing or inactive when it opens or when a message arrives.
 */
package com.quaredex.igate.connector.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.ConnectorManagerBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.session.http.WebSocketHandlerSession;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.AbstractWebSocketHandler;

/**
 * 
 * 웹소켓 커넥터를 위한 WebSocketHandler 클래스
 *
 */
public class WebSocketHandler extends AbstractWebSocketHandler {
	@Autowired
	protected ConnectorManagerBean connectorManagerBean;
	protected final String connectorId;
	/**
	 * A concurrent map because callbacks for different connections may run on different threads;
	 * an entry exists only from a successful open until close or removal.
	 */
	private ConcurrentHashMap<String, WebSocketHandlerSession> map = new ConcurrentHashMap<>();

	public WebSocketHandler(String connectorId) {
		this.connectorId = connectorId;
	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		// The cast assumes the connector registered under this id is a WebSocketHandlerConnector.
		WebSocketHandlerConnector connector = (WebSocketHandlerConnector) connectorManagerBean.getConnector(connectorId, false);
		if (null != connector && connector.isActive()) {
			WebSocketHandlerSession webSocketHandlerSession = connector.onConnectionEstablished(session);
			// A null session means the connector's pool was full; that connector has already
			// closed the socket, so nothing is stored.
			if (null != webSocketHandlerSession) {
				map.put(session.getId(), webSocketHandlerSession);
			}
		} else {
			session.close(CloseStatus.GOING_AWAY);
		}
	}

	@Override
	public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
		// Only text and binary frames are routed to the connector; other message types fall
		// through to the base class.
		if (message instanceof TextMessage || message instanceof BinaryMessage) {
			WebSocketHandlerSession webSocketHandlerSession = map.get(session.getId());
			if (null != webSocketHandlerSession) {
				WebSocketHandlerConnector connector = (WebSocketHandlerConnector) webSocketHandlerSession.getConnector();
				if (null != connector && connector.isActive()) {
					try {
						AdapterParameter adapterParameter = new AdapterParameter();
						adapterParameter.setSession(webSocketHandlerSession);
						Object payload = message.getPayload();
						// the session takes a binary payload as bytes, as it writes them
						if (payload instanceof ByteBuffer) {
							// Copies the remaining bytes, and get advances the buffer's position.
							byte[] bytes = new byte[((ByteBuffer) payload).remaining()];
							((ByteBuffer) payload).get(bytes);
							payload = bytes;
						}
						adapterParameter.setRequestData(payload);
						connector.executeAdapter(adapterParameter);
						return;
					} catch (Exception | Error e) {
						Log logger = connector.getLogger();
						if (logger.isErrorEnabled()) {
							logger.error(e.getMessage(), e);
						}
						ExceptionManager.handleException(e);
						// Rethrown after logging; the map entry is kept and the connection is left
						// to the WebSocket container.
						throw e;
					}
				}
				// Reached when the connector is no longer active; the entry is dropped, and
				// unknown sessions also end in the close below.
				map.remove(session.getId());
			}
			session.close(CloseStatus.SERVICE_RESTARTED);
			return;
		}
		super.handleMessage(session, message);
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
		map.remove(session.getId());
	}
}
