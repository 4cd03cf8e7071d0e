/*
 * Holds one trace-log record as a JPA mapped superclass whose columns are inherited by subclass
 * entities, and gives it a compact hand-written binary form through Externalizable. writeExternal
 * emits every persisted column plus the transient data payload and version in one fixed order, and
 * readExternal consumes the same order, so the two methods must change together: a field added to
 * one must be added to the other at the same position. Nullable strings and timestamps go through
 * the protected helpers, which put a presence byte first, while primitives are written raw. The
 * data object is nested as a length-prefixed Java-serialized byte array.
 */
package com.quaredex.igate.repository.log;

import org.springframework.util.SerializationUtils;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

/**
 * As a mapped superclass it has no table of its own, and each subclass entity gets these column
 * mappings in its own table. Externalization needs a public no-argument constructor, which here is
 * the implicit default one.
 */
@MappedSuperclass
public class AbstractTraceLog implements Externalizable {

	protected static final long serialVersionUID = -2004172001235507877L;

	public static final byte PREFIX = (byte) 0xD5;
	public static final byte ACK = (byte) 0xA3;

	@EmbeddedId
	private LogPK pk;

	@Column(name = "PARTITION_ID")
	private String partitionId;

	@Column(name = "TRANSACTION_ID")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String transactionId;

	@Column(name = "MESSAGE_ID")
	private String messageId;

	@Column(name = "LOG_CODE")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String logCode;

	@Column(name = "INSTANCE_ID")
	@FieldRestriction(unformalize = 'B', where = 'E')
	private String instanceId;

	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String adapterId;

	@Column(name = "CONNECTOR_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String connectorId;

	@Column(name = "SESSION_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String sessionId;

	@Column(name = "REMOTE_ADDR")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String remoteAddr;

	@Column(name = "INTERFACE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String interfaceId;

	@Column(name = "SERVICE_ID")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String serviceId;

	@Column(name = "EXTERNAL_TRANSACTION")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String externalTransaction;

	@Column(name = "EXTERNAL_MESSAGE")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String externalMessage;

	@Column(name = "RESPONSE_CODE")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String responseCode;

	@Column(name = "EXCEPTION_CODE")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String exceptionCode;

	@Column(name = "EXCEPTION_MESSAGE")
	private String exceptionMessage;

	@Column(name = "TIMEOUT_YN")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
	private char timeoutYn = ' ';

	@Column(name = "REQUEST_TIMESTAMP")
	@FieldRestriction(where = 'E')
	private Timestamp requestTimestamp;

	@Column(name = "RESPONSE_TIMESTAMP")
	@FieldRestriction(where = 'E')
	private Timestamp responseTimestamp;

	@Column(name = "ELAPSED_MILLISECOND")
	private int elapsedMillisecond;

	@Column(name = "LOG_INSTANCE_ID")
	private String logInstanceId;

	@Column(name = "FILE_NAME")
	private String fileName;

	@Column(name = "FILE_OFFSET")
	private long fileOffset;

	@Column(name = "BODY_SIZE")
	private int bodySize;

	@Column(name = "MESSAGE_SIZE")
	private int messageSize;

	@Column(name = "MESSAGE_VERSION")
	private int messageVersion;

	@Column(name = "BATCH_MESSAGE_SIZE")
	private long batchMessageSize;

	@Column(name = "SAVE_TIMESTAMP")
	private Timestamp saveTimestamp;

	/**
	 * Not a database column, but writeExternal still carries it as Java-serialized bytes, so
	 * whatever is stored here must be serializable that way.
	 */
	@Transient
	private Object data;

	/**
	 * Also not mapped to a column, yet written last in the externalized form.
	 */
	@Transient
	private int version;

	/**
	 * Neither persisted nor written by writeExternal, so after a readExternal round trip this and
	 * toLogDateTime are null.
	 */
	@Transient
	private transient Timestamp fromLogDateTime;

	@Transient
	private transient Timestamp toLogDateTime;

	public LogPK getPk() {
		return pk;
	}

	public void setPk(LogPK pk) {
		this.pk = pk;
	}

	public String getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getLogCode() {
		return logCode;
	}

	public void setLogCode(String logCode) {
		this.logCode = logCode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getConnectorId() {
		return connectorId;
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getExternalTransaction() {
		return externalTransaction;
	}

	public void setExternalTransaction(String externalTransaction) {
		this.externalTransaction = externalTransaction;
	}

	public String getExternalMessage() {
		return externalMessage;
	}

	public void setExternalMessage(String externalMessage) {
		this.externalMessage = externalMessage;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public char getTimeoutYn() {
		return timeoutYn;
	}

	public void setTimeoutYn(char timeoutYn) {
		this.timeoutYn = timeoutYn;
	}

	public Timestamp getRequestTimestamp() {
		return requestTimestamp;
	}

	public void setRequestTimestamp(Timestamp requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public Timestamp getResponseTimestamp() {
		return responseTimestamp;
	}

	public void setResponseTimestamp(Timestamp responseTimestamp) {
		this.responseTimestamp = responseTimestamp;
	}

	public int getElapsedMillisecond() {
		return elapsedMillisecond;
	}

	public void setElapsedMillisecond(int elapsedMillisecond) {
		this.elapsedMillisecond = elapsedMillisecond;
	}

	public String getLogInstanceId() {
		return logInstanceId;
	}

	public void setLogInstanceId(String logInstanceId) {
		this.logInstanceId = logInstanceId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileOffset() {
		return fileOffset;
	}

	public void setFileOffset(long fileOffset) {
		this.fileOffset = fileOffset;
	}

	public int getBodySize() {
		return bodySize;
	}

	public void setBodySize(int bodySize) {
		this.bodySize = bodySize;
	}

	public int getMessageSize() {
		return messageSize;
	}

	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}

	public int getMessageVersion() {
		return messageVersion;
	}

	public void setMessageVersion(int messageVersion) {
		this.messageVersion = messageVersion;
	}

	public Timestamp getSaveTimestamp() {
		return saveTimestamp;
	}

	public void setSaveTimestamp(Timestamp saveTimestamp) {
		this.saveTimestamp = saveTimestamp;
	}

	public long getBatchMessageSize() {
		return batchMessageSize;
	}

	public void setBatchMessageSize(long batchMessageSize) {
		this.batchMessageSize = batchMessageSize;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Timestamp getFromLogDateTime() {
		return fromLogDateTime;
	}

	public void setFromLogDateTime(Timestamp fromLogDateTime) {
		this.fromLogDateTime = fromLogDateTime;
	}

	public Timestamp getToLogDateTime() {
		return toLogDateTime;
	}

	public void setToLogDateTime(Timestamp toLogDateTime) {
		this.toLogDateTime = toLogDateTime;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// pk must be set before this call, because a null pk throws NullPointerException here. The
		// key's two parts go first, and readExternal rebuilds a LogPK from them.
		writeString(out, pk.getLogId());
		writeString(out, pk.getLogDateTime());
		writeString(out, partitionId);
		writeString(out, transactionId);
		writeString(out, messageId);
		writeString(out, logCode);
		writeString(out, instanceId);
		writeString(out, adapterId);
		writeString(out, connectorId);
		writeString(out, sessionId);
		writeString(out, remoteAddr);
		writeString(out, interfaceId);
		writeString(out, serviceId);
		writeString(out, externalTransaction);
		writeString(out, externalMessage);
		writeString(out, responseCode);
		writeString(out, exceptionCode);
		writeString(out, exceptionMessage);
		// Primitive fields carry no presence byte and always take fixed sizes: 2 bytes for a char,
		// 4 for an int, 8 for a long.
		out.writeChar(timeoutYn);
		writeTimestamp(out, requestTimestamp);
		writeTimestamp(out, responseTimestamp);
		out.writeInt(elapsedMillisecond);
		writeString(out, logInstanceId);
		writeString(out, fileName);
		out.writeLong(fileOffset);
		out.writeInt(bodySize);
		out.writeInt(messageSize);
		out.writeInt(messageVersion);
		out.writeLong(batchMessageSize);
		writeTimestamp(out, saveTimestamp);
		// data is written as an int length plus bytes and version follows it, so the reader must
		// consume exactly that many bytes before reading version.
		writeSerializable(out, data);
		out.writeInt(version);
	}

	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// A new LogPK is created instead of reusing the current one, so any key object held before
		// this call is left untouched.
		pk = new LogPK();
		pk.setLogId(readString(in));
		pk.setLogDateTime(readString(in));
		partitionId = readString(in);
		transactionId = readString(in);
		messageId = readString(in);
		logCode = readString(in);
		instanceId = readString(in);
		adapterId = readString(in);
		connectorId = readString(in);
		sessionId = readString(in);
		remoteAddr = readString(in);
		interfaceId = readString(in);
		serviceId = readString(in);
		externalTransaction = readString(in);
		externalMessage = readString(in);
		responseCode = readString(in);
		exceptionCode = readString(in);
		exceptionMessage = readString(in);
		// Each read must match the type and position of the matching write in writeExternal. A
		// mismatch shifts every later field and usually ends in an exception or garbled values.
		timeoutYn = in.readChar();
		requestTimestamp = readTimestamp(in);
		responseTimestamp = readTimestamp(in);
		elapsedMillisecond = in.readInt();
		logInstanceId = readString(in);
		fileName = readString(in);
		fileOffset = in.readLong();
		bodySize = in.readInt();
		messageSize = in.readInt();
		messageVersion = in.readInt();
		batchMessageSize = in.readLong();
		saveTimestamp = readTimestamp(in);
		data = readSerializable(in);
		version = in.readInt();
	}

	/**
	 * Writes a one-byte flag, 1 for present and 0 for null, and only then the modified-UTF-8 text.
	 * For example, "abc" costs 6 bytes (flag, 2-byte length, 3 characters) and null costs 1.
	 * writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
	 */
	protected void writeString(ObjectOutput out, String str) throws IOException {
		if (null != str) {
			out.writeByte(1);
			out.writeUTF(str);
		} else {
			out.writeByte(0);
		}
	}

	protected String readString(ObjectInput in) throws IOException {
		// Only a flag byte equal to 1 yields text; any other flag value returns null without
		// reading further.
		return 1 == in.readByte() ? in.readUTF() : null;
	}

	/**
	 * Uses the same flag scheme as writeString, followed by the epoch milliseconds from getTime,
	 * so a present timestamp costs 9 bytes.
	 */
	protected void writeTimestamp(ObjectOutput out, Timestamp timestamp)
			throws IOException {
		if (null != timestamp) {
			out.writeByte(1);
			out.writeLong(timestamp.getTime());
		} else {
			out.writeByte(0);
		}
	}

	protected Timestamp readTimestamp(ObjectInput in) throws IOException {
		// The Timestamp is rebuilt from milliseconds only, so precision finer than a millisecond
		// does not survive the round trip.
		return 1 == in.readByte() ? new Timestamp(in.readLong()) : null;
	}

	/**
	 * Frames the object as its Java-serialized bytes preceded by their count. null is written as a
	 * count of 0 with no bytes, which cannot collide with a real object because Java serialization
	 * output is never empty.
	 */
	protected void writeSerializable(ObjectOutput out, Object object)
			throws IOException {
		if (null != object) {
			byte[] byteBuffer = SerializationUtils.serialize(object);
			out.writeInt(byteBuffer.length);
			out.write(byteBuffer);
		} else {
			out.writeInt(0);
		}
	}

	protected Object readSerializable(ObjectInput in) throws IOException {
		int len = in.readInt();
		// A length of 0 or less means null, matching what writeSerializable writes for a null
		// object.
		if (0 < len) {
			int readed;
			byte[] byteBuffer = new byte[len];
			// len is reused as the fill position. Because read may return fewer bytes than asked,
			// the loop keeps reading into the remaining space. For a 10-byte payload, a first read
			// of 6 bytes leaves len at 6 and the next read asks for 4.
			for (len = 0; byteBuffer.length > len; len += readed) {
				readed = in.read(byteBuffer, len, byteBuffer.length - len);
				// A negative count means the stream ended before the declared length was reached.
				if (0 > readed) {
					throw new EOFException();
				}
			}
			// Only the exact payload bytes are deserialized, which leaves the stream positioned at
			// the following version int.
			return SerializationUtils.deserialize(byteBuffer);
		} else {
			return null;
		}
	}

}
