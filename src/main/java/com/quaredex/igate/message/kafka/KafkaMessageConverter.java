/*
 * Wraps a pluggable body converter so that a Kafka record can be parsed from, or composed into, a
 * ValueObject that carries the record's value alongside its topic, partition, headers and key. The
 * constructor takes the body converter class from the adapter's converter.kafka.body property,
 * defaulting to FixedPlainMessageConverter, and hands that converter only the value entry. Nearly
 * every parse and compose call is then delegated to it. The request compose methods remember the
 * interface or service meta, and getComposeValue later reads that meta to fill the topic and
 * partition, so one of those methods must run before getComposeValue, or before dump on a
 * converter built without data.
 */
package com.quaredex.igate.message.kafka;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.PatternUtils;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;

public class KafkaMessageConverter implements MessageConverter {

	public static final String ID_TOPIC = "topic";
	public static final String ID_PARTITION = "partition";
	public static final String ID_LEADER_EPOCH = "leaderEpoch";
	public static final String ID_OFFSET = "offset";
	public static final String ID_TIMESTAMP = "timestamp";
	public static final String ID_SERIALIZEDKEYSIZE = "serializedKeySize";
	public static final String ID_SERIALIZEDVALUESIZE = "serializedValueSize";
	public static final String ID_HEADERS = "headers";
	public static final String ID_KEY = "key";
	public static final String ID_VALUE = "value";

	/**
	 * Adapter property holding the fully qualified name of the body converter class, which needs a
	 * public (Adapter, Object) constructor.
	 */
	public static final String BODY_MESSAGE_CONVERTER = "converter.kafka.body";
		
	/**
	 * Handles the value payload itself; every delegated call goes to this instance.
	 */
	protected final MessageConverter bodyMessageConverter;
	
	/**
	 * Set by composeInterfaceRequest or composeServiceRequest, and null until one of them runs.
	 */
	private PropertiedMeta propertiedMeta;
	
	/**
	 * The incoming record exactly as given to the constructor, returned by getParseData; it is
	 * null when the converter is built for composing.
	 */
	protected final ValueObject valueObject;
	
	
	public KafkaMessageConverter(Adapter adapter, Object data) throws Throwable {
		try {
			valueObject = (ValueObject) data;
			// A null class loader lets ClassUtils fall back to its default loader. When data is
			// null the body converter also receives null; otherwise it receives only the value
			// entry.
			bodyMessageConverter = (MessageConverter) ClassUtils
					.forName(adapter.getProperty(BODY_MESSAGE_CONVERTER, FixedPlainMessageConverter.class.getName()), null)
					.getConstructor(Adapter.class, Object.class)
					.newInstance(adapter, null == valueObject ? null : valueObject.get(ID_VALUE));
		} catch (Throwable t) {
			// Reflection wraps any exception thrown by the body constructor in
			// InvocationTargetException, so rethrowing the cause lets callers see the original
			// error.
			throw t instanceof InvocationTargetException ? t.getCause() : t;
		}
	}
	
	@Override
	public String getMediaType() {
		return bodyMessageConverter.getMediaType();
	}
	
	@Override
	public Adapter getAdapter() {
		return bodyMessageConverter.getAdapter();
	}
	
	@Override
	public Record getRecord() {
		return bodyMessageConverter.getRecord();
	}

	@Override
	public void setRecord(Record record) {
		bodyMessageConverter.setRecord(record);
	}

	@Override
	public void setPropertiedMeta(final PropertiedMeta propertiedMeta, final boolean request) throws IGateException {
		bodyMessageConverter.setPropertiedMeta(propertiedMeta, request);
	}
	
	@Override
	public void composeInterfaceRequest(Interface interfaceMeta, Record record, Log log) throws IGateException {
		// Kept so that getComposeValue can read the topic and partition properties from this
		// interface.
		propertiedMeta = interfaceMeta;
		bodyMessageConverter.composeInterfaceRequest(interfaceMeta, record, log);
	}
	
	/**
	 * Only the request side is supported; response and file-protocol operations throw
	 * UnsupportedOperationException.
	 */
	@Override
	public void composeInterfaceResponse(Interface interfaceMeta, Record record, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void composeServiceRequest(Service service, Record record, Log log) throws IGateException {
		propertiedMeta = service;
		bodyMessageConverter.composeServiceRequest(service, record, log);
	}
	
	@Override
	public void composeServiceResponse(Service service, Record record, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void compose(final Record message, final Log log) throws IGateException {
		bodyMessageConverter.compose(message, log);
	}

	@Override
	public Record parseInterfaceRequest(final Interface interfaceMeta, final Log log) throws IGateException {
		return bodyMessageConverter.parseInterfaceRequest(interfaceMeta, log);
	}
	
	@Override
	public Record parseInterfaceResponse(final Interface interfaceMeta, final Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Record parseServiceRequest(final Service service, final Log log) throws IGateException {
		return bodyMessageConverter.parseServiceRequest(service, log);
	}
	
	@Override
	public Record parseServiceResponse(final Service service, final Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Record parseInterfaceFileProtocol(Interface interfaceMeta, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Record parseServiceFileProtocol(Service service, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void parse(final Record message, final Log log) throws IGateException {
		bodyMessageConverter.parse(message, log);
	}
	
	@Override
	public Object getComposeValue() throws IGateException {
		// This local object shadows the field, so the parsed record is never modified. The body is
		// composed first because each hook below receives it.
		final ValueObject valueObject = new ValueObject(false, false);
		valueObject.put(ID_VALUE, bodyMessageConverter.getComposeValue());
		valueObject.put(ID_TOPIC, getTopic(propertiedMeta, valueObject.get(ID_VALUE)));
		// Example: a partition property of 3 yields Integer 3, and an absent property yields null.
		valueObject.put(ID_PARTITION, getPartition(propertiedMeta, valueObject.get(ID_VALUE)));
		valueObject.put(ID_HEADERS, getHeaders(propertiedMeta, valueObject.get(ID_VALUE)));
		valueObject.put(ID_KEY, getKey(propertiedMeta, valueObject.get(ID_VALUE)));
		return valueObject;
	}
	
	@Override
	public Object getParseData() {
		return valueObject;
	}

	@Override
	public String dump() throws IGateException {
		final StringBuilder sb = new StringBuilder();
		// A converter built without data dumps the composed record instead.
		final ValueObject valueObject = null != this.valueObject ? this.valueObject : (ValueObject) getComposeValue();
		// Each entry is printed only when present, as one key=value line with a leading newline;
		// the final substring drops the first newline.
		if (null != valueObject.get(ID_TOPIC))
			sb.append("\n").append(ID_TOPIC).append("=").append(valueObject.get(ID_TOPIC));
		if (null != valueObject.get(ID_PARTITION))
			sb.append("\n").append(ID_PARTITION).append("=").append(valueObject.get(ID_PARTITION));
		if (null != valueObject.get(ID_LEADER_EPOCH))
			sb.append("\n").append(ID_LEADER_EPOCH).append("=").append(valueObject.get(ID_LEADER_EPOCH));
		if (null != valueObject.get(ID_OFFSET))
			sb.append("\n").append(ID_OFFSET).append("=").append(valueObject.get(ID_OFFSET));
		// The timestamp is formatted only when it is stored as a Long; values of any other type
		// are skipped.
		if (valueObject.get(ID_TIMESTAMP) instanceof Long)
			sb.append("\n").append(ID_TIMESTAMP).append("=").append(PatternUtils.dateFormatConverter.format((long) valueObject.get(ID_TIMESTAMP)));
		if (null != valueObject.get(ID_SERIALIZEDKEYSIZE))
			sb.append("\n").append(ID_SERIALIZEDKEYSIZE).append("=").append(valueObject.get(ID_SERIALIZEDKEYSIZE));
		if (null != valueObject.get(ID_SERIALIZEDVALUESIZE))
			sb.append("\n").append(ID_SERIALIZEDVALUESIZE).append("=").append(valueObject.get(ID_SERIALIZEDVALUESIZE));
		// Each header must be a ValueObject with a key and a byte[] value, and the value is
		// printed hex-encoded; for example, the bytes 0x01 0xAB print as header=(k)(01ab).
		if (valueObject.get(ID_HEADERS) instanceof ValueArray)
			for (final Object item : (ValueArray) valueObject.get(ID_HEADERS))
				sb.append("\nheader=(").append(((ValueObject) item).get("key")).append(")(").append(Hex.encodeHexString((byte[]) ((ValueObject) item).get("value"))).append(")");
		if (null != valueObject.get(ID_KEY))
			sb.append("\n").append(ID_KEY).append("=").append(dumpKey(valueObject.get(ID_KEY)));
		// The value itself is rendered by the body converter on the lines that follow value=.
		if (null != valueObject.get(ID_VALUE))
			sb.append("\n").append(ID_VALUE).append("=\n").append(bodyMessageConverter.dump());
		return sb.substring(1);
	}
	
	@Override
	public RecordImpl createRecord(final String recordId, final char type) throws IGateException {
		return bodyMessageConverter.createRecord(recordId, type);
	}
	
	/**
	 * Hook for the outgoing topic; the default ignores the body and reads the topic property from
	 * the meta, which must be non-null.
	 */
	protected String getTopic(final PropertiedMeta propertiedMeta, final Object body) {
		return propertiedMeta.getProperty(ID_TOPIC, null);
	}

	/**
	 * A non-numeric partition property makes Integer.valueOf throw NumberFormatException.
	 */
	protected Integer getPartition(final PropertiedMeta propertiedMeta, final Object body) {
		final String propertyValue = propertiedMeta.getProperty(ID_PARTITION, null);
		return null != propertyValue ? Integer.valueOf(propertyValue) : null;
	}

	/**
	 * Headers and key default to null, which leaves them unset in the composed record unless a
	 * subclass supplies them from the meta or the body.
	 */
	protected ValueArray getHeaders(final PropertiedMeta propertiedMeta, final Object body) {
		return null;
	}

	protected Object getKey(final PropertiedMeta propertiedMeta, final Object body) {
		return null;
	}
	
	/**
	 * Hook for printing the key in dump; dump calls it only with a non-null key.
	 */
	protected String dumpKey(final Object key) {
		return key.toString();
	}
	
}
