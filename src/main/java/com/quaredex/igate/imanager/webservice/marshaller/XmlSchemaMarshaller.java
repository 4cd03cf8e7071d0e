/*
 * Turns one top-level schema element into a Record holding a single field, built by the element
 * marshaller with the shared factory. When that field carries a nested record, the nested record's
 * options are tagged as the root.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.util.PropertyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaMarshaller implements Marshaller {

	private XmlSchemaMarshallerFactory factory;
	
	public XmlSchemaMarshaller(List<XmlSchema> xmlSchemaList) {
		this(new XmlSchemaMarshallerFactory(xmlSchemaList));
	}

	public XmlSchemaMarshaller(XmlSchemaMarshallerFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object marshal(XmlSchemaObjectBase element) throws Exception {
		// A null element gives a null record; any non-null object must be an XmlSchemaElement, or
		// the cast below fails.
		if (null == element)
			return null;
		XmlSchemaElement xmlSchemaElement = (XmlSchemaElement)element;
		Field field = (Field)new XmlSchemaElementMarshaller(factory).marshal(xmlSchemaElement);
		if (field.getRecordObject() != null) {
			// The options are decoded to Properties, SchemaType=Root is added, and they are
			// re-encoded, so existing keys survive.
			Properties properties = PropertyUtils.decode(field.getRecordObject().getRecordOptions());
			properties.setProperty("SchemaType","Root");
			field.getRecordObject().setRecordOptions(PropertyUtils.encode(properties));
		}
		List<Field> fieldList = new ArrayList<Field>(1);
		fieldList.add(field);
		Record record = new Record();
		record.setFields(fieldList);
		// The outer record takes the field's own options, not the nested record's options tagged
		// as Root above.
		record.setRecordOptions(field.getFieldOptions());
		record.setRecordType('I');
		return record;
	}
	
}
