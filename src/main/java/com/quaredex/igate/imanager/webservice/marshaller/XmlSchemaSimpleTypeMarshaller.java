/*
 * Maps a simple type to Properties. A restriction content is handed to the factory, which reaches
 * the restriction marshaller, and its Properties are returned; any other content yields empty
 * Properties.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import java.util.Properties;

import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaSimpleTypeMarshaller implements Marshaller {

	private XmlSchemaMarshallerFactory factory;
	
	public XmlSchemaSimpleTypeMarshaller(XmlSchemaMarshallerFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object marshal(XmlSchemaObjectBase element) throws Exception {
		XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType)element;
		XmlSchemaSimpleTypeContent xmlSchemaSimpleTypeContent = xmlSchemaSimpleType.getContent();
		if (xmlSchemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
			Object obj = factory.marshal(xmlSchemaSimpleTypeContent);
			if (obj instanceof Properties) {
				return (Properties) obj;
			}
			// A result that is not Properties, including null, raises IllegalArgumentException
			// naming its class or the word null.
			throw new IllegalArgumentException(null!=obj?obj.getClass().toString():"null");
		}
		return new Properties();
	}

}
