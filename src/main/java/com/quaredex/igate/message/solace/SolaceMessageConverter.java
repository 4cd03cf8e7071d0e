/*
 * Wraps a second message converter that handles the message body and adds Solace send headers
 * around it. The constructor loads the body converter class named by an adapter property and hands
 * it the "value" entry of the incoming ValueObject. Most calls are forwarded to that body
 * converter; response compose and parse, and file-protocol parsing, throw
 * UnsupportedOperationException. The compose request methods store the interface or service meta,
 * and getComposeValue later reads it to fill destination, delivery mode, priority and time to
 * live, so a compose request call must come first. dump prints the headers that are present,
 * followed by the body converter's dump.
 */
package com.quaredex.igate.message.solace;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.PatternUtils;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;

/**
 * Solace message converter implements.
 * 
 */
public class SolaceMessageConverter implements MessageConverter {
	/**
	 * Keys of the ValueObject exchanged with the transport: ID_VALUE holds the body and the others
	 * hold headers. ID_SENDER_ID and ID_SENDER_TIMESTAMP are only read here, by dump.
	 */
	public static final String ID_DESTINATION = "destination";
	public static final String ID_DELIVERY_MODE = "deliveryMode";
	public static final String ID_PRIORITY = "priority";
	public static final String ID_TIME_TO_LIVE = "timeToLive";
	public static final String ID_SENDER_ID = "senderId";
	public static final String ID_SENDER_TIMESTAMP = "senderTimestamp";
	public static final String ID_VALUE = "value";
	/**
	 * 지정한 converter로 body 데이터를 변환한다.
	 * the adapter property naming the converter class for the body data.
	 */
	public static final String BODY_MESSAGE_CONVERTER = "converter.solace.body";

	/**
	 * 지정한 message 변환기
	 * the message converter.
	 */
	protected final MessageConverter bodyMessageConverter;

	/**
	 * 입력 및 출력 데이터
	 * the input/output data
	 */
	protected final ValueObject valueObject;

	/**
	 * Set by composeInterfaceRequest or composeServiceRequest and dereferenced by the header
	 * getters, so it must be set before getComposeValue runs.
	 */
	private PropertiedMeta propertiedMeta;

	/**
	 * Constructs an instance.
	 * 
	 * @param adapter Adapter
	 * @param data 입력 및 출력 데이터(the input/output data)
	 * @exception Throwable by exception
	 */
	public SolaceMessageConverter(Adapter adapter, Object data) throws Throwable {
		// The body class defaults to FixedPlainMessageConverter when the property is absent, and
		// it needs a public constructor taking (Adapter, Object). With null data the body
		// converter also receives null.
		try {
			this.valueObject = (ValueObject) data;
			this.bodyMessageConverter = (MessageConverter) ClassUtils.forName(adapter.getProperty(BODY_MESSAGE_CONVERTER, FixedPlainMessageConverter.class.getName()), null).getConstructor(Adapter.class, Object.class).newInstance(adapter, (null == valueObject) ? null : valueObject.get(ID_VALUE));
		} catch (Throwable t) {
			// Reflection wraps an exception thrown inside the body converter's constructor in
			// InvocationTargetException, so its cause is rethrown to surface the body converter's
			// own error. Other failures, such as a missing class or constructor or a failed cast,
			// propagate unchanged.
			throw (t instanceof InvocationTargetException) ? t.getCause() : t;
		}
	}

	@Override
	public String getMediaType() {
		return this.bodyMessageConverter.getMediaType();
	}

	@Override
	public Adapter getAdapter() {
		return this.bodyMessageConverter.getAdapter();
	}

	@Override
	public Record getRecord() {
		return this.bodyMessageConverter.getRecord();
	}

	@Override
	public void setRecord(Record record) {
		this.bodyMessageConverter.setRecord(record);
	}

	@Override
	public void setPropertiedMeta(PropertiedMeta propertiedMeta, boolean request) throws IGateException {
		this.bodyMessageConverter.setPropertiedMeta(propertiedMeta, request);
	}

	@Override
	public void composeInterfaceRequest(Interface interfaceObject, Record record, Log log) throws IGateException {
		// Kept so that getComposeValue can read this interface's header properties.
		this.propertiedMeta = interfaceObject;
		this.bodyMessageConverter.composeInterfaceRequest(interfaceObject, record, log);
	}

	@Override
	public void composeInterfaceResponse(Interface interfaceObject, Record record, Log log) throws IGateException {
		// Only the request direction is handled by this converter.
		throw new UnsupportedOperationException();
	}

	@Override
	public void composeServiceRequest(Service service, Record record, Log log) throws IGateException {
		this.propertiedMeta = service;
		this.bodyMessageConverter.composeServiceRequest(service, record, log);
	}

	@Override
	public void composeServiceResponse(Service service, Record record, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void compose(Record record, Log log) throws IGateException {
		this.bodyMessageConverter.compose(record, log);
	}

	@Override
	public Record parseInterfaceRequest(Interface interfaceObject, Log log) throws IGateException {
		return this.bodyMessageConverter.parseInterfaceRequest(interfaceObject, log);
	}

	@Override
	public Record parseInterfaceResponse(Interface interfaceObject, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Record parseServiceRequest(Service service, Log log) throws IGateException {
		return this.bodyMessageConverter.parseServiceRequest(service, log);
	}

	@Override
	public Record parseServiceResponse(Service service, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Record parseInterfaceFileProtocol(Interface interfaceObject, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Record parseServiceFileProtocol(Service service, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void parse(Record record, Log log) throws IGateException {
		this.bodyMessageConverter.parse(record, log);
	}

	@Override
	public Object getComposeValue() throws IGateException {
		ValueObject valueObject = new ValueObject(false, false);

		// The body is composed first and passed to each header getter. The default getters ignore
		// it, but an override may derive headers from the body.
		valueObject.put(ID_VALUE, this.bodyMessageConverter.getComposeValue());
		valueObject.put(ID_DESTINATION, getDestination(this.propertiedMeta, valueObject.get(ID_VALUE)));
		valueObject.put(ID_DELIVERY_MODE, getDeliveryMode(this.propertiedMeta, valueObject.get(ID_VALUE)));
		// A property "4" becomes Integer 4. An absent property yields null, and a non-numeric text
		// makes Integer.valueOf throw NumberFormatException.
		valueObject.put(ID_PRIORITY, getPriority(this.propertiedMeta, valueObject.get(ID_VALUE)));
		valueObject.put(ID_TIME_TO_LIVE, getTimeToLive(this.propertiedMeta, valueObject.get(ID_VALUE)));

		return valueObject;
	}

	@Override
	public Object getParseData() {
		return this.valueObject;
	}

	@Override
	public String dump() throws IGateException {
		final StringBuilder sb = new StringBuilder();
		// A converter built without data dumps the composed record instead.
		final ValueObject valueObject = null != this.valueObject ? this.valueObject : (ValueObject) getComposeValue();

		// Only headers that are present are listed.
		if (null != valueObject.get(ID_DESTINATION)) {
			// Each header that is present adds "\nkey=value". For example, destination "q1" and
			// priority 4 build "\ndestination=q1\npriority=4", and substring(1) at the end drops
			// the leading newline.
			sb.append('\n').append(ID_DESTINATION).append('=').append((Object) valueObject.get(ID_DESTINATION));
		}
		if (null != valueObject.get(ID_DELIVERY_MODE)) {
			sb.append('\n').append(ID_DELIVERY_MODE).append('=').append((Object) valueObject.get(ID_DELIVERY_MODE));
		}
		if (null != valueObject.get(ID_PRIORITY)) {
			sb.append('\n').append(ID_PRIORITY).append('=').append((Object) valueObject.get(ID_PRIORITY));
		}
		if (null != valueObject.get(ID_TIME_TO_LIVE)) {
			sb.append('\n').append(ID_TIME_TO_LIVE).append('=').append((Object) valueObject.get(ID_TIME_TO_LIVE));
		}
		if (null != valueObject.get(ID_SENDER_ID)) {
			sb.append('\n').append(ID_SENDER_ID).append('=').append((Object) valueObject.get(ID_SENDER_ID));
		}
		// The sender timestamp is printed only when it is a Long, formatted with
		// PatternUtils.dateFormatConverter.
		if (valueObject.get(ID_SENDER_TIMESTAMP) instanceof Long) {
			sb.append('\n').append(ID_SENDER_TIMESTAMP).append('=').append(PatternUtils.dateFormatConverter.format(((Long) valueObject.get(ID_SENDER_TIMESTAMP)).longValue()));
		}
		if (null != valueObject.get(ID_VALUE)) {
			// The body text comes from the body converter's dump, not from the stored value entry
			// itself.
			sb.append('\n').append(ID_VALUE).append('=').append('\n').append(this.bodyMessageConverter.dump());
		}

		return sb.substring(1);
	}

	@Override
	public RecordImpl createRecord(String recordId, char type) throws IGateException {
		return this.bodyMessageConverter.createRecord(recordId, type);
	}

	/**
	 * Each default header getter returns the meta property of the same name, or null when it is
	 * absent.
	 */
	protected String getDestination(PropertiedMeta propertiedMeta, Object value) {
		return propertiedMeta.getProperty(ID_DESTINATION, null);
	}

	protected String getDeliveryMode(PropertiedMeta propertiedMeta, Object value) {
		return propertiedMeta.getProperty(ID_DELIVERY_MODE, null);
	}

	protected Integer getPriority(PropertiedMeta propertiedMeta, Object value) {
		final String priority = propertiedMeta.getProperty(ID_PRIORITY, null);

		return (null != priority) ? Integer.valueOf(priority) : null;
	}

	/**
	 * A property "30000" becomes Long 30000, and an absent property yields null.
	 */
	protected Long getTimeToLive(PropertiedMeta propertiedMeta, Object value) {
		final String timeToLive = propertiedMeta.getProperty(ID_TIME_TO_LIVE, null);

		return (null != timeToLive) ? Long.valueOf(timeToLive) : null;
	}
}
