/*
 * A WebSocket handshake handler that ignores all of its arguments and reports every handshake as
 * not completed.
 */
package com.quaredex.igate.debug.context;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeFailureException;
import org.springframework.web.socket.server.HandshakeHandler;

/**
 * 
 * 로컬디버깅용 핸드셰잌 처리.
 * 
 */
public class DebugHandshakeHandler implements HandshakeHandler {

	@Override
	public boolean doHandshake(ServerHttpRequest request,
			ServerHttpResponse response, WebSocketHandler wsHandler,
			Map<String, Object> attributes) throws HandshakeFailureException {
		// Returning false refuses the handshake without throwing HandshakeFailureException.
		return false;
	}
}
