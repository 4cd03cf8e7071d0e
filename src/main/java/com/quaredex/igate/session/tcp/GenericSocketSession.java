/*
 * Frames byte packets on a socket session in one of four modes picked by the connector's
 * packet.mode property: a length header, optional origin bytes plus a delimiter, a fixed size, or
 * a raw stream. The constructor reads and checks the chosen mode's properties once into final
 * fields. readData and writeData then switch on the same mode to cut one incoming packet from the
 * socket or to send one outgoing packet. With packet.protocol true, the header or the origin and
 * delimiter are added on write and dropped on read; with it false, the application data carries
 * them itself. readData keeps its latest buffer in readedData so doReadResponse can hand back a
 * partial packet when reading fails.
 */
package com.quaredex.igate.session.tcp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.PacketUtils;
import com.quaredex.imanager.message.MessageLog;

import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;

import org.apache.commons.codec.binary.Hex;

public class GenericSocketSession extends FullDuplexSocketSession {
	/**
	 * Computed once at class load, so every instance reports the same value through isActivated.
	 */
	private static final boolean activated;

	static {
		IGateInstance instance = IGateInstance.getInstance();

		activated = instance.isActivated("com.quaredex.igate.connector.GenericSocket");
	}

	public static final String PACKET_MODE = "packet.mode";
	/**
	 * Compared against the first character of packet.mode; any other letter falls into the stream
	 * branch.
	 */
	public static final char PACKET_MODE_HEADER = 'L';
	public static final char PACKET_MODE_DELIMITER = 'D';
	public static final char PACKET_MODE_FIXED = 'F';
	public static final char PACKET_MODE_STREAM = 'S';

	public static final String PACKET_HEADER_OFFSET = "packet.header.offset";
	public static final String PACKET_HEADER_LENGTH = "packet.header.length";
	public static final String PACKET_HEADER_COMPENSATION = "packet.header.compensation";
	public static final String PACKET_HEADER_ENCODE = "packet.header.encode";

	public static final String PACKET_ORIGIN = "packet.origin";
	public static final String PACKET_DELIMITER = "packet.delimiter";

	public static final String PACKET_FIXED_IN = "packet.fixed.in";
	public static final String PACKET_FIXED_OUT = "packet.fixed.out";

	public static final String PACKET_PROTOCOL = "packet.protocol";

	protected final char packetMode;

	protected final char packetHeaderEncode;
	protected final int packetHeaderOffset;
	protected final int packetHeaderLength;
	/**
	 * Added to the parsed header value on read and subtracted before a header is generated on
	 * write, so both directions agree on the packet size.
	 */
	protected final int packetHeaderCompensation;

	protected final byte[] packetOrigin;

	protected final byte[] packetDelimiter;

	protected final int fixedIn;
	protected final int fixedOut;

	/**
	 * Read from packet.protocol only in header and delimiter modes; fixed and stream modes force
	 * it to false.
	 */
	protected final boolean protocol;

	public GenericSocketSession(OutBoundConnector c, SessionPool sessionPool, AdapterParameter param) throws Exception {
		this(c, sessionPool, param, null);
	}

	public GenericSocketSession(OutBoundConnector c, SessionPool sessionPool, AdapterParameter param, SocketChannel channel) throws Exception {
		super(c, sessionPool, param, channel);

		boolean ok = false;

		try {
			// Defaults to stream mode, and only the first character counts, so a value of "Length"
			// selects header mode.
			this.packetMode = c.getProperty(PACKET_MODE, Character.toString(PACKET_MODE_STREAM)).charAt(0);
			// Every branch assigns every final field, because Java requires each final field to be
			// set exactly once on every path through the constructor.
			switch (this.packetMode) {
			case PACKET_MODE_HEADER:
				this.packetHeaderEncode = c.getProperty(PACKET_HEADER_ENCODE, Character.toString(PACKET_MODE_DELIMITER)).charAt(0);

				this.packetHeaderOffset = c.getProperty(PACKET_HEADER_OFFSET, 0);

				switch (this.packetHeaderEncode) {
				case 'D':
				case 'd':
					this.packetHeaderLength = c.getProperty(PACKET_HEADER_LENGTH, 0);

					// Zero is also the default for an absent property, so a missing length is
					// rejected here too.
					if (0 >= this.packetHeaderLength)
						throw new IGateConnectorException(c, adapter, "EGRT0016", "[EGRT0016] Invalid property {1} of the connector {0} : {2}",
								c.getId(), PACKET_HEADER_LENGTH, c.getProperty(PACKET_HEADER_LENGTH, ""));

					break;

				case 'B':
					this.packetHeaderLength = 1;
					break;

				case 'I':
					this.packetHeaderLength = 4;
					break;

				case 'S':
					this.packetHeaderLength = 2;
					break;

				case 'L':
					this.packetHeaderLength = 8;
					break;

				default:
					throw new IGateConnectorException(c, adapter, "EGRT0016", "[EGRT0016] Invalid property {1} of the connector {0} : {2}",
							c.getId(), PACKET_HEADER_ENCODE, c.getProperty(PACKET_HEADER_ENCODE, ""));
				}

				this.packetHeaderCompensation = c.getProperty(PACKET_HEADER_COMPENSATION, 0);

				this.packetOrigin = null;

				this.packetDelimiter = null;

				this.fixedIn = 0;
				this.fixedOut = 0;
				
				this.protocol = this.connector.getProperty(PACKET_PROTOCOL, false);

				break;

			case PACKET_MODE_DELIMITER:
				this.packetHeaderEncode = 0;

				this.packetHeaderOffset = 0;

				this.packetHeaderLength = 0;

				this.packetHeaderCompensation = 0;

				// The origin is optional hex text; decoding failures from commons-codec are
				// rethrown as EGRT0016 with the offending value.
				String value = c.getProperty(PACKET_ORIGIN, null);
				if (null != value) {
					try {
						this.packetOrigin = Hex.decodeHex(value);
					} catch (Throwable error) {
						throw new IGateConnectorException(c, adapter, error, "EGRT0016",
								"[EGRT0016] Invalid property {1} of the connector {0} : {2}", c.getId(), PACKET_ORIGIN, value);
					}
				} else {
					this.packetOrigin = null;
				}

				// Unlike the origin, a delimiter is required in this mode.
				value = c.getProperty(PACKET_DELIMITER, null);
				if (null == value)
					throw new IGateConnectorException(c, adapter, "EGRT0016",
							"[EGRT0016] Invalid property {1} of the connector {0} : {2}", c.getId(), PACKET_DELIMITER, value);

				try {
					this.packetDelimiter = Hex.decodeHex(value);
				} catch (Throwable error) {
					throw new IGateConnectorException(c, adapter, error, "EGRT0016",
							"[EGRT0016] Invalid property {1} of the connector {0} : {2}", c.getId(), PACKET_DELIMITER, value);
				}

				this.fixedIn = 0;
				this.fixedOut = 0;
				
				this.protocol = this.connector.getProperty(PACKET_PROTOCOL, false);

				break;

			case PACKET_MODE_FIXED:
				this.packetHeaderEncode = 0;

				this.packetHeaderOffset = 0;

				this.packetHeaderLength = 0;

				this.packetHeaderCompensation = 0;

				this.packetOrigin = null;

				this.packetDelimiter = null;

				// Neither size is range-checked; both default to 0.
				this.fixedIn = this.connector.getProperty(PACKET_FIXED_IN, 0);

				this.fixedOut = this.connector.getProperty(PACKET_FIXED_OUT, 0);
				
				this.protocol = false;

				break;

			case PACKET_MODE_STREAM:
			default:
				this.packetHeaderEncode = 0;

				this.packetHeaderOffset = 0;

				this.packetHeaderLength = 0;

				this.packetHeaderCompensation = 0;

				this.packetOrigin = null;

				this.packetDelimiter = null;

				this.fixedIn = 0;
				this.fixedOut = 0;
				
				this.protocol = false;

				break;
			}

			ok = true;
		} finally {
			// Any exception thrown while parsing properties closes the half-built session before
			// it propagates; a failure in close is only logged, so the original error is the one
			// the caller sees.
			if (!ok)
				try {
					close();
				} catch (Throwable error) {
					if (this.logger.isWarnEnabled())
						this.logger.warn(error.getMessage(), error);
				}
		}
	}

	@Override
	final protected boolean isActivated() {
		return activated;
	}

	/**
	 * Shared between readData and doReadResponse; it holds whatever buffer readData assigned last,
	 * including an incomplete one.
	 */
	private byte[] readedData;

	@Override
	protected void doReadResponse(AdapterParameter param, long ts) throws Exception {
		try {
			super.doReadResponse(param, ts);
		} catch (Throwable error) {
			// keep whatever was read so far as the response on failure
			param.setResponseData(this.readedData);

			throw error;
		}
	}

	@Override
	protected Object readData(AdapterParameter param) throws Exception {
		int index = 0;

		try {
			switch (this.packetMode) {
			case PACKET_MODE_DELIMITER:
				// With an origin configured, the bytes read up to it are discarded and a fresh
				// buffer is used for the packet body.
				if (null != this.packetOrigin) {
					this.readedData = new byte[getDataMax()];
					read(readedData, packetOrigin);
				}

				this.readedData = new byte[getDataMax()];
				this.readedData = read(readedData, this.packetDelimiter);

				if (!this.protocol) {
					// rebuild the packet with its origin and delimiter bytes
					int offset = packetDelimiter.length;
					if (null != packetOrigin)
						offset += packetOrigin.length;

					// With origin 02, delimiter 03 and a 5-byte body, the result is 7 bytes: 02,
					// the body, then 03.
					byte[] test = new byte[readedData.length + offset];

					offset = 0;

					if (null != packetOrigin) {
						System.arraycopy(packetOrigin, 0, test, 0, packetOrigin.length);
						offset += packetOrigin.length;
					}

					System.arraycopy(readedData, 0, test, offset, readedData.length);
					System.arraycopy(packetDelimiter, 0, test, offset + readedData.length, packetDelimiter.length);

					this.readedData = test;
				}

				break;

			case PACKET_MODE_FIXED:
				// Exactly fixedIn bytes are requested, so the packet size never varies in this
				// mode.
				this.readedData = new byte[fixedIn];

				read(readedData, 0, readedData.length, true);

				break;

			case PACKET_MODE_HEADER:
				// The prefix of packetHeaderOffset bytes before the length field is read first,
				// then the header itself.
				byte[] data = this.readedData = new byte[this.packetHeaderOffset];

				read(data, 0, data.length, true);

				byte[] info = new byte[this.packetHeaderLength];

				try {
					read(info, 0, info.length, true);
				} catch (Exception error) {
					// If the header read fails, readedData is sized to prefix plus header and the
					// header bytes are placed after the prefix, so doReadResponse reports them.
					this.readedData = new byte[data.length + info.length];
					System.arraycopy(info, 0, readedData, data.length, info.length);

					throw error;
				}

				this.readedData = new byte[parsePacketLength(info, true)];

				System.arraycopy(data, 0, this.readedData, 0, data.length);

				index = data.length;

				if (!this.protocol) {
					System.arraycopy(info, 0, readedData, index, info.length);

					index += info.length;
				}

				// index counts the bytes already placed, so the rest of the body fills the buffer
				// from there to its end.
				read(readedData, index, readedData.length - index, true);

				break;

			case PACKET_MODE_STREAM:
			default:
				// Stream mode takes one read of up to the buffer capacity and trims the result to
				// the count actually returned.
				this.readedData = new byte[getReadBufferCapacity()];
				int length = read(readedData, 0, readedData.length, false);
				byte[] dummy = new byte[length];
				System.arraycopy(readedData, 0, dummy, 0, dummy.length);
				this.readedData = dummy;
				break;
			}
		} catch (SocketTimeoutException error) {
			// index is nonzero only after header mode has placed its prefix and header, so the
			// dump covers those plus error.bytesTransferred.
			if (null != this.readedData)
				dumpRead(param, this.readedData, 0, 0, index + error.bytesTransferred);

			throw error;
		}

		dumpRead(param, this.readedData, 0, this.readedData.length, -1);

		return this.readedData;
	}

	@Override
	protected void writeData(Object buffer, AdapterParameter param) throws Exception {
		byte[] data = (byte[]) buffer;

		if (null != data) {
			// The outgoing data is dumped before any framing is added.
			dumpWrite(param, data, 0, data.length);

			switch (this.packetMode) {
			case PACKET_MODE_DELIMITER:
				// With protocol false in this mode, the data already carries origin and delimiter
				// and falls through to a single plain write.
				if (this.protocol) {
					if (null != this.packetOrigin)
						write(this.packetOrigin, 0, this.packetOrigin.length, false);
					write(data, 0, data.length, false);
					write(this.packetDelimiter, 0, this.packetDelimiter.length, true);
					
					return;
				}

				break;

			case PACKET_MODE_FIXED:
				// A wrong length is rejected before anything is written.
				if (fixedOut != data.length)
					throw new IGateConnectorException(connector, adapter, "EGSO0019",
							"[EGSO0019] Invalid length at the session {1} of the connector {0} : buffer = {2}, length = {3}",
							this.connector.getId(), getId(), Integer.toString(data.length), Integer.toString(this.fixedOut));

				break;

			case PACKET_MODE_HEADER:
				int offset = 0;

				if (this.protocol) {
					// offset becomes the count write returns for the prefix; the header goes after
					// it, then the rest of the data from offset.
					offset = write(data, 0, this.packetHeaderOffset, false);
					
					// For 12 bytes of data, offset 2 and compensation 0, the header value is 10,
					// which parsePacketLength turns back into 12 on the reading side.
					byte[] header = PacketUtils.generateLength(adapter.getCharset(), adapter.getEndian(), this.packetHeaderEncode, this.packetHeaderLength, data.length - this.packetHeaderCompensation - this.packetHeaderOffset);
					
					write(header, 0, header.length, false);
				} else {
					byte[] header = new byte[this.packetHeaderLength];

					// With protocol false the header is already inside the data at
					// packetHeaderOffset, and the total it implies must equal the data length.
					System.arraycopy(data, this.packetHeaderOffset, header, 0, this.packetHeaderLength);

					int length = parsePacketLength(header, false);
					if (length != data.length)
						throw new IGateConnectorException(connector, adapter, "EGSO0019",
								"[EGSO0019] Invalid length at the session {1} of the connector {0} : buffer = {2}, length = {3}",
								this.connector.getId(), getId(), Integer.toString(data.length), Integer.toString(length));
				}
				
				// offset is still 0 when protocol is false, so the whole buffer is written
				// unchanged.
				write(data, offset, data.length - offset, true);
				
				return;

			case PACKET_MODE_STREAM:
			default:
				break;
			}

			write(data, 0, data.length, true);
		} else {
			// A null buffer is only dumped with zero length; nothing reaches the socket.
			dumpWrite(param, data, 0, 0);
		}
	}

	protected int parsePacketLength(byte[] data, boolean recv) throws Exception {
		// The parsed header value plus compensation and prefix, plus the header width when
		// protocol is false, gives the full packet size that readData allocates.
		int length = PacketUtils.parseLength(adapter, this.packetHeaderEncode, data);

		length += this.packetHeaderCompensation + this.packetHeaderOffset;

		if (!this.protocol)
			length += this.packetHeaderLength;

		if (this.logger.isDebugEnabled()) {
			if (recv) {
				MessageLog.debug(logger, "DGSO0020",
						"[DGSO0020] Received packet length for {2} bytes at the session {1} of the connector {0}", connector.getId(), this.getId(),
						Integer.toString(length));
			} else {
				MessageLog.debug(logger, "DGSO0021",
						"[DGSO0021] Writing packet length for {2} bytes at the session {1} of the connector {0}", connector.getId(), this.getId(),
						Integer.toString(length));
			}
		}

		// Only received lengths go through the connector's packet size check; lengths parsed for
		// writing are compared against the data instead.
		if (recv)
			connector.validatePacketSize(this, adapter, length);

		return length;
	}
}
