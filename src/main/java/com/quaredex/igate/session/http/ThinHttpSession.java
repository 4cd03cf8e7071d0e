/*
 * Reads and writes HTTP/1.x messages directly over a socket channel. parseHeader reads the block
 * up to the blank line and returns the request or status line as bytes. It puts the header fields
 * into a ValueObject and updates the keep-alive state. readBody then uses those headers to choose
 * chunked, Content-Length or read-until-close framing. For output, setBodyLength sets the
 * Content-Length, Connection and Keep-Alive headers, and writeHeader sends them. The keepAlive,
 * keepAliveTimeout and keepAliveMax fields are set while parsing and read by isClosing and
 * setBodyLength to decide whether the connection is reused.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.http.ServletMessageConverter;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.tcp.SocketSession;
import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.StringTokenizer;

public abstract class ThinHttpSession extends SocketSession {

    /**
     * Evaluated once when the class loads, so every instance reports the same activation state for
     * the Http connector.
     */
    private final static boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Http");

    private static final byte[] HEADER_DELIMITER = { '\r', '\n', '\r', '\n' };

    protected static final byte[] LINE_DELIMITER = { '\r', '\n' };

    public final static String HTTP_CONTENT = "http.content";

    public final static String HTTP_ONLY_BODY = "http.onlyBody";

    public final static String HTTP_URI_CHARSET = "http.uri.charset";

    public final static String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";

    public final static String HEADER_TRANSFER_ENCODING_CHUNKED = "chunked";

    public final static String HEADER_CONTENT_LENGTH = "Content-Length";

    public final static String HEADER_CONTENT_TYPE = "Content-Type";

    public final static String HEADER_CONNECTION = "Connection";

    public final static String HEADER_CONNECTION_KEEP_ALIVE = "keep-alive";

    public final static String HEADER_CONNECTION_CLOSE = "close";

    public final static String HEADER_KEEP_ALIVE = "Keep-Alive";

    public final static String HEADER_KEEP_ALIVE_TIMEOUT = "timeout";

    public final static String HEADER_KEEP_ALIVE_MAX = "max";

    public final static String HEADER_FORWARDED = "Forwarded";

    public final static String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";

    /**
     * Cleared only when a Connection header with the value close is parsed. A false value makes
     * isClosing true and makes setBodyLength send Connection: close on the client side.
     */
    protected boolean keepAlive = true;

    /**
     * Absolute wall-clock deadline in milliseconds. Long.MAX_VALUE means no deadline was received,
     * and setBodyLength then omits the timeout parameter.
     */
    protected long keepAliveTimeout = Long.MAX_VALUE;

    /**
     * Integer.MAX_VALUE means no max parameter was received. A parsed value of 0 or less makes
     * isClosing return true immediately.
     */
    protected int keepAliveMax = Integer.MAX_VALUE;

    public ThinHttpSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapter) throws Exception {
        super(connector, sessionPool, adapter);
    }

    public ThinHttpSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapter, SocketChannel channel) throws Exception {
        super(connector, sessionPool, adapter, channel);
    }

    @Override
    protected final boolean isActivated() {
        return activated;
    }

    @Override
    public boolean hasWriteAck() {
        return true;
    }

    @Override
    public boolean isClosing() {
        // The session is treated as closing if any one limit is hit: superclass state, the peer
        // asking to close, the max count being used up, or the timeout deadline having passed.
        return super.isClosing() || !keepAlive || 0 >= keepAliveMax || System.currentTimeMillis() >= keepAliveTimeout;
    }

    protected byte[] parseHeader(ValueObject header) throws IOException, InterruptedException, IGateException {
        byte[] buffer = new byte[getReadBufferCapacity()], url;
        {
            // The whole header block is read in one call, so it must fit in a buffer of
            // getReadBufferCapacity bytes. A null result is reported as an invalid header.
            byte[] buf = read(buffer, HEADER_DELIMITER);
            if (null == buf)
                throw new IGateConnectorException(connector, adapter, "EGSO0030",
                        "[EGSO0030] Invalid Header at the session {1} on the connector {0}",
                        new Object[] { connector.getId(), getId() });
            // The first line (request line or status line) is not a name/value field, so it is
            // returned to the caller as raw bytes instead of being stored in the header.
            int pos = indexOfLineDelimiter(buf, 0);
            url = new byte[pos];
            System.arraycopy(buf, 0, url, 0, pos);
            String line = new String(url, 0, url.length, StandardCharsets.US_ASCII);
            if (logger.isDebugEnabled())
                MessageLog.debug(logger, "DGSO0032",
                        "[DGSO0032] Readed header at the session {1} of the connector {0} : {2}",
                        new Object[] { connector.getId(), getId(), line });
            pos += LINE_DELIMITER.length;
            String key = null, val = null;
            do {
                int end = indexOfLineDelimiter(buf, pos);
                line = new String(buf, pos, end - pos, StandardCharsets.US_ASCII);
                if (logger.isDebugEnabled())
                    MessageLog.debug(logger, "DGSO0032",
                            "[DGSO0032] Readed header at the session {1} of the connector {0} : {2}",
                            new Object[] { connector.getId(), getId(), line });
                // A line that starts with a tab or space continues the previous field. Its text,
                // minus that first character, is appended to val, so "X: a" followed by " b" gives
                // "a b".
                char sp = line.charAt(0);
                if ('\t' != sp && ' ' != sp) {
                    // A field is stored only when the next field starts, or after the loop ends,
                    // so that folded continuation lines are included first.
                    if (null != key)
                        ServletMessageConverter.appendHeader(header, key, val);
                    pos = line.indexOf(':');
                    if (0 > pos)
                        throw new IGateConnectorException(connector, adapter, "EGSO0030",
                                "[EGSO0030] Invalid Header at the session {1} on the connector {0}",
                                new Object[] { connector.getId(), getId() });
                    key = line.substring(0, pos);
                    // Skips the colon and trims surrounding whitespace, so "Name: value" and
                    // "Name:value" both yield "value".
                    val = line.substring(pos + 1).trim();
                    // Any Connection value other than close, compared case-insensitively, keeps
                    // keepAlive true. For example, "Close" clears it and "Upgrade" does not.
                    if (0 == HEADER_CONNECTION.compareToIgnoreCase(key))
                        keepAlive = 0 != HEADER_CONNECTION_CLOSE.compareToIgnoreCase(val); // default = keep-alive
                } else
                    val += line.substring(1);
                // indexOfLineDelimiter returns buf.length when no CRLF is left, which marks the
                // last line of the block.
                if (buf.length == end)
                    break;
                pos = end + LINE_DELIMITER.length;
            } while (true);
            if (null != key)
                ServletMessageConverter.appendHeader(header, key, val);
            // Keep-Alive parameters are applied only when serverConnector is false and the
            // connection is still keep-alive.
            if (!serverConnector && keepAlive) {
                val = ServletMessageConverter.getHeader(header, HEADER_KEEP_ALIVE);
                if (null != val)
                    try {
                        StringTokenizer st = new StringTokenizer(val, ",");
                        while (st.hasMoreTokens()) {
                            line = st.nextToken().trim();
                            pos = line.indexOf('=');
                            if (0 < pos)
                                switch (line.substring(0, pos)) {
                                case HEADER_KEEP_ALIVE_TIMEOUT:
                                    // Subtracting 999 ms puts the deadline just before the
                                    // advertised second. For example, timeout=5 gives
                                    // now+5000-999, which is now+4001 ms.
                                    keepAliveTimeout = System.currentTimeMillis()
                                            + (Integer.parseInt(line.substring(pos + 1)) * 1000) - 999;
                                    break;
                                case HEADER_KEEP_ALIVE_MAX:
                                    keepAliveMax = Integer.parseInt(line.substring(pos + 1));
                                    break;
                                }
                        }
                    } catch (Throwable t) {
                        // A malformed parameter is only logged. Values parsed before the failing
                        // token remain in effect.
                        if (logger.isDebugEnabled())
                            logger.debug(t.getMessage(), t);
                    }
            }
        }
        return url;
    }

    protected byte[] readBody(ValueObject header, ValueObject trailer, boolean mandatory) throws Exception {
        String val = ServletMessageConverter.getHeader(header, HEADER_TRANSFER_ENCODING);
        byte[] body;
        // Chunked framing is checked before Content-Length, so a message that carries both headers
        // is read as chunked.
        if (null != val && 0 == HEADER_TRANSFER_ENCODING_CHUNKED.compareToIgnoreCase(val)) {
            LinkedList<byte[]> chunks = new LinkedList<byte[]>();
            byte[] delimiter = new byte[2];
            int chunkLen = 0, length = 0;
            byte[] buffer = new byte[getReadBufferCapacity()];
            do {
                byte[] buf = read(buffer, LINE_DELIMITER);
                // The size line is parsed as hexadecimal. For example, "1a" gives 26 bytes and "0"
                // ends the data chunks.
                chunkLen = Integer.parseInt(new String(buf, StandardCharsets.US_ASCII), 16); // hexa
                if (0 > chunkLen)
                    throw new Exception("Invalid chunked");
                if (0 == chunkLen)
                    break;
                // The running total is checked against getDataMax before the chunk is read, so an
                // oversized chunk is rejected without reading it.
                if (getDataMax() - length < chunkLen)
                    throw new IGateConnectorException(connector, adapter, "EGSO0017",
                            "[EGSO0017] Too large packet at the session {1} of the connector {0}",
                            new Object[] { connector.getId(), getId() });
                length += chunkLen;
                buf = new byte[chunkLen];
                read(buf, 0, buf.length, true);
                // Every chunk's data must be followed by exactly CRLF. Anything else is rejected
                // as invalid chunked encoding.
                read(delimiter, 0, delimiter.length, true);
                if (LINE_DELIMITER[0] != delimiter[0] || LINE_DELIMITER[1] != delimiter[1])
                    throw new Exception("Invalid chunked");
                chunks.add(buf);
            } while (true);
            // Trailer fields follow the last chunk, one per line, until an empty line. Each value
            // starts two characters after the colon, so "X-Sum: 12" stores "12".
            do {
                byte[] buf = read(buffer, LINE_DELIMITER);
                if (0 >= buf.length)
                    break;
                val = new String(buf, StandardCharsets.US_ASCII);
                if (logger.isDebugEnabled())
                    MessageLog.debug(logger, "DGSO0032",
                            "[DGSO0032] Readed header at the session {1} of the connector {0} : {2}",
                            new Object[] { connector.getId(), getId(), val });
                chunkLen = val.indexOf(':');
                if (0 > chunkLen)
                    throw new Exception("Invalid chunked");
                ServletMessageConverter.appendHeader(trailer, val.substring(0, chunkLen), val.substring(chunkLen + 2));
            } while (true);
            connector.validatePacketSize(this, adapter, length);
            body = new byte[length];
            length = 0;
            // The chunks are joined into one array only after the total size passes
            // validatePacketSize.
            for (byte[] ba : chunks) {
                System.arraycopy(ba, 0, body, length, ba.length);
                length += ba.length;
            }
        } else if (null != (val = ServletMessageConverter.getHeader(header, HEADER_CONTENT_LENGTH))) {
            // A non-numeric Content-Length makes Integer.parseInt throw a NumberFormatException.
            // Otherwise exactly that many bytes are read.
            int contentLen = Integer.parseInt(val);
            connector.validatePacketSize(this, adapter, contentLen);
            body = new byte[contentLen];
            read(body, 0, body.length, true);
        } else if (!mandatory) {
            LinkedList<byte[]> chunks = new LinkedList<byte[]>();
            byte[] buffer = new byte[getReadBufferCapacity()];
            int chunkLen = 0, length = 0;
            do
                try {
                    chunkLen = read(buffer, 0, buffer.length, false);
                    // A read that returns zero bytes waits for readability and retries instead of
                    // ending the body.
                    if (0 == chunkLen) {
                        waitRead();
                        continue;
                    }
                    length += chunkLen;
                    if (getDataMax() < length)
                        throw new IGateConnectorException(connector, adapter, "EGSO0017",
                                "[EGSO0017] Too large packet at the session {1} of the connector {0}",
                                new Object[] { connector.getId(), getId() });
                    // The chunk is copied into an array of its own because the read buffer is
                    // reused on the next pass.
                    byte[] chunk = new byte[chunkLen]; // fit
                    System.arraycopy(buffer, 0, chunk, 0, chunk.length);
                    chunks.add(chunk);
                } catch (ClosedChannelException e) {
                    // A closed channel marks the end of a read-until-close body.
                    break; // EOF
                }
            while (true);
            connector.validatePacketSize(this, adapter, length);
            body = new byte[length];
            length = 0;
            for (byte[] ba : chunks) {
                System.arraycopy(ba, 0, body, length, ba.length);
                length += ba.length;
            }
        } else // mandatory
            throw new IGateConnectorException(connector, adapter, "EGSO0035",
                    "[EGSO0035] Length Required at the session {1} on the connector {0}",
                    new Object[] { connector.getId(), getId() });
        return body;
    }

    /**
     * Rewrites the framing headers of an outgoing message. Content-Length replaces any existing
     * value when there is a body, and any caller-supplied Keep-Alive header is always removed.
     */
    protected void setBodyLength(ValueObject message) {
        ValueObject header = (ValueObject) message.get("header");
        byte[] body = (byte[]) message.get("body");
        if (null != body) {
            ServletMessageConverter.removeHeader(header, HEADER_CONTENT_LENGTH);
            header.put(HEADER_CONTENT_LENGTH, Integer.toString(body.length));
        }
        ServletMessageConverter.removeHeader(header, HEADER_KEEP_ALIVE);
        // When serverConnector is true, an inactive connector forces Connection: close. A
        // Connection header set by the caller is otherwise kept.
        if (serverConnector) {
            if (!connector.isActive()) {
                ServletMessageConverter.removeHeader(header, HEADER_CONNECTION);
                header.put(HEADER_CONNECTION, HEADER_CONNECTION_CLOSE);
            } else if (null == ServletMessageConverter.getHeader(header, HEADER_CONNECTION))
                if (sessionPool.isSessionReuse() && !isClosing()) {
                    header.put(HEADER_CONNECTION, HEADER_CONNECTION_KEEP_ALIVE);
                    StringBuffer sb = new StringBuffer();
                    if (keepAliveTimeout != Long.MAX_VALUE)
                        sb.append(", ").append(HEADER_KEEP_ALIVE_TIMEOUT).append('=')
                                .append((keepAliveTimeout - System.currentTimeMillis()) / 1000);
                    if (keepAliveMax != Integer.MAX_VALUE)
                        sb.append(", ").append(HEADER_KEEP_ALIVE_MAX).append('=').append(keepAliveMax);
                    // substring(2) removes the leading ", " added before the first parameter,
                    // giving for example "timeout=4, max=100".
                    if (0 < sb.length())
                        header.put(HEADER_KEEP_ALIVE, sb.substring(2));
                } else {
                    header.put(HEADER_CONNECTION, HEADER_CONNECTION_CLOSE);
                    setClosing();
                }
        } else if (null == ServletMessageConverter.getHeader(header, HEADER_CONNECTION))
            header.put(HEADER_CONNECTION, keepAlive ? HEADER_CONNECTION_KEEP_ALIVE : HEADER_CONNECTION_CLOSE);
    }

    protected void writeHeader(ValueObject header) throws IOException, InterruptedException {
        // A ValueArray value produces one header line per element, all with the same name.
        for (String name : header.keySet(null)) {
            Object value = header.get(name);
            if (value instanceof String)
                writeHeader(name, (String) value);
            else if (value instanceof ValueArray)
                for (Object val : (ValueArray) value)
                    writeHeader(name, (String) val);
        }
        // The empty CRLF line ends the header block, so this must be written after every field.
        write(LINE_DELIMITER, 0, LINE_DELIMITER.length, false);
    }

    private static int indexOfLineDelimiter(byte[] buffer, int offset) {
        // Scans for CR followed by LF starting at offset. It returns buffer.length when none is
        // found, so the caller treats the rest of the buffer as the final line.
        for (int idx = offset;; idx++)
            if (buffer.length <= idx || (LINE_DELIMITER[0] == buffer[idx] && LINE_DELIMITER[1] == buffer[idx + 1]))
                return idx;
    }

    private void writeHeader(String name, String value) throws IOException, InterruptedException {
        // Each field is written as "Name: value" in US-ASCII, followed by CRLF.
        String line = new StringBuffer(name).append(": ").append(value).toString();
        if (logger.isDebugEnabled())
            MessageLog.debug(logger, "DGSO0033",
                    "[DGSO0033] Writing header at the session {1} of the connector {0} : {2}",
                    new Object[] { connector.getId(), getId(), line });
        byte[] buf = line.getBytes(StandardCharsets.US_ASCII);
        write(buf, 0, buf.length, false);
        write(LINE_DELIMITER, 0, LINE_DELIMITER.length, false);
    }

}
