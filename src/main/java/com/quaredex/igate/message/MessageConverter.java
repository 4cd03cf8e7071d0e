/*
 * Contract for a converter bound to an adapter. Its parse methods build Records from the data it
 * holds, per interface or service and request, response or file-protocol side. Its compose methods
 * write Records out, and the result is read back through getComposeValue. MessageBuilder relies on
 * getAdapter for the header structures and on createRecord with schema type 'R' for headers or 'v'
 * for individual records. A static helper fits a string to a fixed byte width.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public interface MessageConverter {

	public String getMediaType();
	
	public Adapter getAdapter();

	public Record getRecord();

	public void setRecord(Record record);

	/**
	 * Does nothing unless an implementation overrides it; the one-argument form forwards here with
	 * request set to true.
	 */
	public default void setPropertiedMeta(PropertiedMeta propertiedMeta, boolean request) throws IGateException {
	}

	/**
	 * Sets the meta of a file line, which is read as a request record.
	 */
	public default void setPropertiedMeta(PropertiedMeta propertiedMeta) throws IGateException {
		setPropertiedMeta(propertiedMeta, true);
	}

	public void composeInterfaceRequest(com.quaredex.igate.repository.meta.Interface interfaceMeta, Record interfaceRecord, Log log)
			throws IGateException;

	public void composeInterfaceResponse(com.quaredex.igate.repository.meta.Interface interfaceMeta, Record interfaceRecord, Log log)
			throws IGateException;

	public void composeServiceRequest(Service service, Record serviceRecord, Log log) throws IGateException;

	public void composeServiceResponse(Service service, Record serviceRecord, Log log) throws IGateException;

	public void compose(Record interfaceRecord, Log log) throws IGateException;

	public Record parseInterfaceRequest(com.quaredex.igate.repository.meta.Interface interfaceMeta, Log log)
			throws IGateException;

	public Record parseInterfaceResponse(com.quaredex.igate.repository.meta.Interface interfaceMeta, Log log)
			throws IGateException;

	public Record parseServiceRequest(Service service, Log log) throws IGateException;

	public Record parseServiceResponse(Service service, Log log) throws IGateException;

	public Record parseInterfaceFileProtocol(com.quaredex.igate.repository.meta.Interface interfaceMeta, Log log)
			throws IGateException;

	public Record parseServiceFileProtocol(Service service, Log log) throws IGateException;

	public void parse(Record interfaceRecord, Log log) throws IGateException;

	public Object getComposeValue() throws IGateException;

	public Object getParseData();

	public String dump() throws IGateException;

	public RecordImpl createRecord(String recordId, char schemaType) throws IGateException;

	/**
	 * Byte length uses the platform default charset. Characters are dropped from the end one at a
	 * time until the byte count fits, then spaces pad to exactly byteLength. For example "abcdef"
	 * with 4 gives "abcd", and "ab" with 4 gives "ab  ". Under UTF-8, "가나" (6 bytes) with 4 drops
	 * one 3-byte character, leaving 3 bytes, and gets one space.
	 */
	public static String formatting(String source, int byteLength) {
		int bytelen = source.getBytes().length;
		if (bytelen > byteLength) {
			while (bytelen > byteLength) {
				source = source.substring(0, source.length() - 1);
				bytelen = source.getBytes().length;
			}
		}

		return bytelen == byteLength ? source : source.concat(StringUtils.repeat(" ", byteLength - bytelen));
	}

}
