/*
 * Wraps a Spring WebSocketSession as a pooled session. The session id, remote address and open
 * state all come from the wrapped session. Outgoing data is sent as a text frame for a String and
 * as a binary frame for a byte array. Incoming requests are only dump-logged, and reading a
 * response is not supported.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketHandlerSession extends AbstractPooledSession {

    private final static boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.WebSocket");

    protected final WebSocketSession webSocketSession;

    /**
     * Always throws, so an instance can only be created with a WebSocketSession through the other
     * constructor.
     */
    public WebSocketHandlerSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) {
        super(connector, sessionPool, adapterParameter);
        throw new UnsupportedOperationException();
    }

    public WebSocketHandlerSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter, WebSocketSession webSocketSession) {
        super(connector, sessionPool, adapterParameter);
        this.webSocketSession = webSocketSession;
    }

    @Override
    protected String identifyRemoteAddress() {
        // Uses InetAddress.toString, which gives a "hostname/ip" form where the host name part may
        // be empty.
        return webSocketSession.getRemoteAddress().getAddress().toString();
    }

    @Override
    protected String identifyId() {
        return webSocketSession.getId();
    }

    @Override
    protected final boolean isActivated() {
        return activated;
    }

    @Override
    public void close() throws Exception {
        // Every close, whatever its cause, is sent to the peer with the SERVER_ERROR status (code
        // 1011).
        webSocketSession.close(CloseStatus.SERVER_ERROR);
    }

    @Override
    public boolean hasWriteAck() {
        return false;
    }

    @Override
    public boolean isOpen() {
        return webSocketSession.isOpen();
    }

    @Override
    protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
        if (logger.isDebugEnabled()) {
            // Used for logging only. A String payload is dumped as its UTF-8 bytes. Any other
            // payload is cast to byte[] and decoded in the adapter's charset for display.
            Object payload = adapterParameter.getRequestData();
            byte[] bytes;
            Charset charset;
            if (payload instanceof String) {
                bytes = ((String) payload).getBytes(StandardCharsets.UTF_8);
                charset = StandardCharsets.UTF_8;
            } else {
                bytes = (byte[]) payload;
                charset = Charset.forName(adapterParameter.getAdapter().getCharset());
            }
            // Trace level dumps the whole payload. Debug level dumps only up to the connector's
            // getLoggingDumpLength bytes.
            if (logger.isTraceEnabled())
                MessageLog.trace(logger, "DGRT0092",
                        "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
                        new Object[] { connector.getId(), getId(),
                        ByteUtils.hexDump(bytes, charset) });
            else
                MessageLog.debug(logger, "DGRT0092",
                        "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
                        new Object[] { connector.getId(), getId(),
                        ByteUtils.hexDump(bytes, 0, connector.getLoggingDumpLength(), charset) });
        }
    }

    @Override
    protected void doWriteRequest(AdapterParameter adapterParameter, long sendTimeout) throws Exception {
        Object payload = adapterParameter.getRequestData();
        if (logger.isDebugEnabled()) {
            byte[] bytes;
            Charset charset;
            if (payload instanceof String) {
                bytes = ((String) payload).getBytes(StandardCharsets.UTF_8);
                charset = StandardCharsets.UTF_8;
            } else {
                bytes = (byte[]) payload;
                charset = Charset.forName(adapterParameter.getAdapter().getCharset());
            }
            if (logger.isTraceEnabled())
                MessageLog.trace(logger, "DGRT0095",
                        "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
                        new Object[] { connector.getId(), getId(),
                        ByteUtils.hexDump(bytes, charset) });
            else
                MessageLog.debug(logger, "DGRT0095",
                        "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
                        new Object[] { connector.getId(), getId(),
                        ByteUtils.hexDump(bytes, 0, connector.getLoggingDumpLength(), charset) });
        }
        // The frame type follows the payload type: a String becomes a TextMessage, and anything
        // else is cast to byte[] and sent as a BinaryMessage.
        webSocketSession.sendMessage(payload instanceof String ?
                (WebSocketMessage<?>) new TextMessage((String) payload) :
                    (WebSocketMessage<?>) new BinaryMessage((byte[]) payload));
    }

    @Override
    protected void doReadResponse(AdapterParameter adapterParameter, long receiveTimeout) throws Exception {
        // This session does not read responses, so any caller that expects one gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

}
