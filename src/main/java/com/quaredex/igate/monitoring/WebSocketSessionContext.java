/*
 * Holds one WebSocket session's state: its session, the JSON request, an interval with the last
 * and prev timestamps, a lock and a response map.
 */
package com.quaredex.igate.monitoring;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.web.socket.WebSocketSession;

public class WebSocketSessionContext {

    protected WebSocketSession webSocketSession;
    protected JsonNode request;
    protected long interval;
    protected long last;
    protected long prev;

    protected final ReentrantLock lock = new ReentrantLock();

    protected Map<String, Object> response = new HashMap<>();

    public WebSocketSessionContext(WebSocketSession webSocketSession, JsonNode request, long interval) {
        this.webSocketSession = webSocketSession;
        this.request = request;
        this.interval = interval;
        // Starting last one interval before now means the time since last already equals the
        // interval when construction finishes.
        last = System.currentTimeMillis() - interval;
    }

}
