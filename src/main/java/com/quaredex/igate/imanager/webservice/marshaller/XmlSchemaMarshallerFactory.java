/*
 * Sends each schema object to the marshaller for its type and gives those marshallers lookups by
 * qualified name across a list of schemas. Each marshaller receives this factory and calls back
 * into marshal for child objects, so a whole schema tree is walked recursively through this one
 * class. The schema list is the only state. The lookups read it in list order and return the first
 * hit, so an earlier schema shadows a later one that defines the same name.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupParticle;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaMarshallerFactory implements Marshaller {

	private List<XmlSchema> xmlSchemaList;
	
	public XmlSchemaMarshallerFactory(List<XmlSchema> xmlSchemaList) {
		this.xmlSchemaList = xmlSchemaList;
	}
	
	@Override
	public Object marshal(XmlSchemaObjectBase element) throws Exception {
		// A new marshaller is created for each call and none is cached, so marshallers share
		// nothing between objects except this factory.
		return getMarshaller(element).marshal(element);
	}
		
	private Marshaller getMarshaller(XmlSchemaObjectBase xmlSchemaObject) {
		if (xmlSchemaObject instanceof XmlSchemaComplexType)
			return new XmlSchemaComplexTypeMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaSimpleType)
			return new XmlSchemaSimpleTypeMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaElement)
			return new XmlSchemaElementMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaAttribute)
			return new XmlSchemaAttributeMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaGroupParticle)
			return new XmlSchemaGroupParticleMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaAny)
			return new XmlSchemaAnyMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaGroupRef)
			return new XmlSchemaGroupRefMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaAttributeGroupRef)
			return new XmlSchemaAttributeGroupRefMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaSimpleTypeRestriction)
			return new XmlSchemaSimpleTypeRestrictionMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaComplexContentExtension)
			return new XmlSchemaComplexContentExtensionMarshaller(this);
		if (xmlSchemaObject instanceof XmlSchemaSimpleContentExtension)
			return new XmlSchemaSimpleContentExtensionMarshaller(this);
		// Any object class not listed above ends here and raises IllegalAccessError carrying its
		// class name. A null argument instead fails here with a NullPointerException at getClass.
		throw new IllegalAccessError(xmlSchemaObject.getClass().getName());
	}
	
	/**
	 * Asks each schema's namespace context for a prefix of the URI and returns the first non-blank
	 * one. Schemas without a context are skipped, and an empty string is returned when nothing
	 * matches.
	 */
	public String getPrefix(String namespaceURI) {
		for (XmlSchema xmlSchema : xmlSchemaList) {
			if (xmlSchema.getNamespaceContext() != null) {
				String tmpprefix = xmlSchema.getNamespaceContext().getPrefix(namespaceURI);
				if (StringUtils.isNotBlank(tmpprefix))
					return tmpprefix;
			}
		}
		return "";
	}
	
	public XmlSchemaElement getElement(QName name) {
		for (XmlSchema xmlSchema : xmlSchemaList) {
			XmlSchemaElement xmlSchemaElement = xmlSchema.getElementByName(name);
			if (xmlSchemaElement != null) {
				return xmlSchemaElement;
			}
		}
		return null;
	}
	
	public XmlSchemaGroup getGroup(QName refName) {
		for (XmlSchema xmlSchema : xmlSchemaList) {
			// Groups are read from each schema's group map keyed by QName. A null result means no
			// schema defines the name.
			XmlSchemaGroup xmlSchemaGroup = (XmlSchemaGroup)xmlSchema.getGroups().get(refName);
			if (null != xmlSchemaGroup) {
				return xmlSchemaGroup;
			}
		}
		return null;
	}
	
	public XmlSchemaType getType(QName name) {
		for (XmlSchema xmlSchema : xmlSchemaList) {
			XmlSchemaType xmlSchemaType = xmlSchema.getTypeByName(name);
			if (xmlSchemaType != null) {
				return xmlSchemaType;
			}
		}
		return null;
	}

}
