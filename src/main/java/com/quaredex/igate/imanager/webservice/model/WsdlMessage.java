/*
 * Converts the schema element of one Axis2 message into a Record using XmlSchemaMarshaller over
 * the owning service's schema.
 */
package com.quaredex.igate.imanager.webservice.model;

import com.quaredex.igate.imanager.webservice.marshaller.XmlSchemaMarshaller;
import com.quaredex.igate.repository.meta.Record;

import java.io.Serializable;

import org.apache.axis2.description.AxisMessage;

public class WsdlMessage implements Serializable {
	private static final long serialVersionUID = 8503174813323418974L;
	
	private Record record;
	
	/**
	 * Reads the record id, which the constructor has overwritten with the caller's name.
	 */
	public final String getName() {
		return record.getRecordId();
	}

	public Record getRecord() {
		return record;
	}
	
	public WsdlMessage(AxisMessage axisMessage, String messageName) throws Exception {
		XmlSchemaMarshaller xmlSchemaMarshaller = new XmlSchemaMarshaller(axisMessage.getAxisOperation().getAxisService().getSchema());
		record = (Record) xmlSchemaMarshaller.marshal(axisMessage.getSchemaElement());
		// The marshalled id is replaced, so getName returns messageName, not the element's own
		// name.
		record.setRecordId(messageName);
	}
}
