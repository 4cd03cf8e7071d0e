/*
 * Wraps the XML converter in a SOAP 1.1 envelope inside a transport map. Incoming data is a
 * ValueObject whose "body" entry is handed to the XML superclass, and getComposeValue writes the
 * composed XML back under "body". Each compose method builds a fresh map: requests get a method
 * and URI, responses get a status code, and both get a header map with Content-Type. It then
 * creates a new document with an Envelope root, runs the header hook and delegates to the
 * superclass. The first element the superclass adds becomes Body, and the parse methods take the
 * envelope from the parsed document before running header hooks.
 */
package com.quaredex.igate.message.soap;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.xml.XmlMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import org.apache.commons.logging.Log;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.dom.DOMDocumentFactory;

public class Soap11MessageConverter extends XmlMessageConverter {

	/**
	 * Binds the SOAP-ENV prefix to the SOAP 1.1 envelope namespace URI.
	 */
	public static final Namespace NAMESPACE_SOAP_ENV = new Namespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");

	public static final QName QNAME_ENVELOPE = new QName("Envelope", NAMESPACE_SOAP_ENV);
	public static final QName QNAME_HEADER = new QName("Header", NAMESPACE_SOAP_ENV);
	public static final QName QNAME_BODY = new QName("Body", NAMESPACE_SOAP_ENV);

	/**
	 * Transport map set by the constructor when data is non-null, or replaced by each compose
	 * method. getComposeValue and dump need it to be set.
	 */
	protected ValueObject valueObject;
	protected Element envelope;

	public Soap11MessageConverter(final Adapter adapter, final Object data) throws DocumentException {
		// The body entry is extracted before the superclass parses it; null data passes null.
		super(adapter, null != data ? ((ValueObject) data).get("body") : null);

		if (null != data)
			valueObject = (ValueObject) data;
	}

	@Override
	public Object getComposeValue() {
		// Mutates the same map, so the returned object also carries the method, URI and header
		// entries.
		valueObject.put("body", super.getComposeValue());
		return valueObject;
	}

	@Override
	public Object getParseData() {
		return valueObject;
	}

	@Override
	public String dump() throws IGateException {
		final StringBuffer sb = new StringBuffer();

		final String uri = (String) valueObject.get("uri");
		if (null != uri)
			sb.append("\nURI => ").append((String) valueObject.get("uri"));

		sb.append("\nHeader => ");

		// A header entry must be present. A ValueArray value prints one line per item under the
		// same name.
		final ValueObject header = (ValueObject) valueObject.get("header");
		for (final String name : header.keySet(null)) {
			final Object value = header.get(name);
			if (value instanceof ValueArray) {
				for (final Object item : (ValueArray) value)
					sb.append("\n (").append(name).append(':').append(item.toString()).append(')');
			} else
				sb.append("\n (").append(name).append(':').append(value.toString()).append(')');
		}

		sb.append("\nBody => \n").append(super.dump());

		// Drops the leading newline of the first appended line.
		return sb.substring(1);
	}

	@Override
	public void composeInterfaceRequest(final Interface interfaceMeta, final Record record, final Log log) throws IGateException {
		valueObject = new ValueObject(false, false);

		final ValueObject header = new ValueObject(false, true);

		valueObject.put("method", "POST");
		// The endpoint defaults to "/" and the SOAPAction header defaults to an empty string.
		valueObject.put("uri", interfaceMeta.getProperty("soap.endpoint.url", "/"));
		valueObject.put("header", header);

		header.put("SOAPAction", interfaceMeta.getProperty("soap.action", ""));
		header.put("Content-Type", "text/xml; charset=" + adapter.getCharset());

		// A new document each time discards anything from an earlier compose.
		document = DOMDocumentFactory.getInstance().createDocument();

		document.setXMLEncoding(adapter.getCharset());

		envelope = document.addElement(QNAME_ENVELOPE);

		envelope.add(NAMESPACE_xsi);

		// The hook runs before body composition, so anything it adds to the envelope precedes the
		// Body element that addElement creates.
		composeSoapHeader(interfaceMeta, record);

		super.composeInterfaceRequest(interfaceMeta, record, log);
	}

	@Override
	public void composeInterfaceResponse(final Interface interfaceMeta, final Record record, final Log log) throws IGateException {
		// Responses carry status 200 instead of a method, URI or SOAPAction.
		valueObject = new ValueObject(false, false);

		final ValueObject header = new ValueObject(false, true);

		valueObject.put("status-code", "200");
		valueObject.put("header", header);

		header.put("Content-Type", "text/xml; charset=" + adapter.getCharset());

		document = DOMDocumentFactory.getInstance().createDocument();

		document.setXMLEncoding(adapter.getCharset());

		envelope = document.addElement(QNAME_ENVELOPE);

		envelope.add(NAMESPACE_xsi);

		composeSoapHeader(interfaceMeta, record);

		super.composeInterfaceResponse(interfaceMeta, record, log);
	}

	@Override
	public void composeServiceRequest(final Service service, final Record record, final Log log) throws IGateException {
		// Same steps as the interface request, with properties read from the service.
		valueObject = new ValueObject(false, false);

		final ValueObject header = new ValueObject(false, true);

		valueObject.put("method", "POST");
		valueObject.put("uri", service.getProperty("soap.endpoint.url", "/"));
		valueObject.put("header", header);

		header.put("SOAPAction", service.getProperty("soap.action", ""));
		header.put("Content-Type", "text/xml; charset=" + adapter.getCharset());

		document = DOMDocumentFactory.getInstance().createDocument();

		document.setXMLEncoding(adapter.getCharset());

		envelope = document.addElement(QNAME_ENVELOPE);

		envelope.add(NAMESPACE_xsi);

		composeSoapHeader(service, record);

		super.composeServiceRequest(service, record, log);
	}

	@Override
	public void composeServiceResponse(final Service service, final Record record, final Log log) throws IGateException {
		// Same steps as the interface response, for a service.
		valueObject = new ValueObject(false, false);

		final ValueObject header = new ValueObject(false, true);

		valueObject.put("status-code", "200");
		valueObject.put("header", header);

		header.put("Content-Type", "text/xml; charset=" + adapter.getCharset());

		document = DOMDocumentFactory.getInstance().createDocument();

		document.setXMLEncoding(adapter.getCharset());

		envelope = document.addElement(QNAME_ENVELOPE);

		envelope.add(NAMESPACE_xsi);

		composeSoapHeader(service, record);

		super.composeServiceResponse(service, record, log);
	}

	@Override
	public Record parseInterfaceRequest(final Interface interfaceMeta, final Log log) throws IGateException {
		// With no parsed document, header parsing is skipped but the superclass still runs.
		if (null != document) {
			envelope = document.getRootElement();

			parseSoapRequestHeader(interfaceMeta);
		}

		return super.parseInterfaceRequest(interfaceMeta, log);
	}

	@Override
	public Record parseInterfaceResponse(final Interface interfaceMeta, final Log log) throws IGateException {
		if (null != document) {
			envelope = document.getRootElement();

			parseSoapResponseHeader(interfaceMeta);
		}

		return super.parseInterfaceResponse(interfaceMeta, log);
	}

	@Override
	public Record parseServiceRequest(final Service service, final Log log) throws IGateException {
		if (null != document) {
			envelope = document.getRootElement();

			parseSoapRequestHeader(service);
		}

		return super.parseServiceRequest(service, log);
	}

	@Override
	public Record parseServiceResponse(final Service service, final Log log) throws IGateException {
		if (null != document) {
			envelope = document.getRootElement();

			parseSoapResponseHeader(service);
		}

		return super.parseServiceResponse(service, log);
	}

	/**
	 * The first element added (no current position) becomes the Body under the envelope; later
	 * elements use the normal XML placement, and the first of them becomes the namespace root.
	 */
	@Override
	protected Element addElement(final Field field) {
		if (null == position) {
			final Element element = envelope.addElement(QNAME_BODY);
			// Reset so that the next element added becomes the namespace root.
			namespaceRoot = null;
			return element;
		}

		final Element element = super.addElement(field);
		if (null == namespaceRoot)
			namespaceRoot = element;
		return element;
	}

	@Override
	protected Element getRootElement() {
		// Body is found by local name only, not by namespace.
		return envelope.element(QNAME_BODY.getName());
	}

	/**
	 * Empty hook for subclasses to add header content to the envelope.
	 */
	protected void composeSoapHeader(final Interface interfaceMeta, final Record record) throws IGateException {
	}

	protected void composeSoapHeader(final Service service, final Record record) throws IGateException {
	}

	protected void parseSoapHeader(final Interface interfaceMeta) throws IGateException {
	}

	/**
	 * Empty hooks for subclasses to read header content after the envelope is set.
	 */
	protected void parseSoapRequestHeader(final Interface interfaceMeta) throws IGateException {
	}

	protected void parseSoapResponseHeader(final Interface interfaceMeta) throws IGateException {
	}

	protected void parseSoapRequestHeader(final Service service) throws IGateException {
	}

	protected void parseSoapResponseHeader(final Service service) throws IGateException {
	}

}
