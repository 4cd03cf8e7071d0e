/*
 * Turns a simple-content extension into fields: a made-up text field standing for the element's
 * character content, followed by one entry for each attribute or attribute-group reference,
 * marshalled through the factory.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.util.PropertyUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaSimpleContentExtensionMarshaller implements Marshaller {

	private XmlSchemaMarshallerFactory factory;

	public XmlSchemaSimpleContentExtensionMarshaller(XmlSchemaMarshallerFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object marshal(XmlSchemaObjectBase element) throws Exception {
		List<Field> fields = new LinkedList<Field>();
		XmlSchemaSimpleContentExtension xmlSchemaSimpleContentExtension = (XmlSchemaSimpleContentExtension)element;
		@SuppressWarnings("deprecation")
		List<XmlSchemaAttributeOrGroupRef> xmlSchemaObjectCollection =  xmlSchemaSimpleContentExtension.getAttributes();
		// The text field is added only when attributes exist, and it goes ahead of them. With no
		// attributes the returned list stays empty.
		if (!xmlSchemaObjectCollection.isEmpty()) {
			appendField(fields, convElementToTextField(xmlSchemaSimpleContentExtension));
		}
		for (XmlSchemaAttributeOrGroupRef xmlSchemaObject : xmlSchemaObjectCollection) {
			appendField(fields, factory.marshal(xmlSchemaObject));
		}
		return fields;
	}

	/**
	 * Builds a field whose id and name are both text, with its type taken from findFieldType on
	 * the base type name. Its options are SchemaType=text plus SchemaTypeName, the base QName's
	 * string form such as {namespace}local.
	 */
	protected Field convElementToTextField(XmlSchemaSimpleContentExtension xmlSchemaSimpleContentExtension) {
		Field field = new Field();
		field.setPk(new FieldPK());
		field.getPk().setFieldId("text");
		field.setFieldName("text");
		field.setFieldType(findFieldType(xmlSchemaSimpleContentExtension.getBaseTypeName()));
		Properties options = new Properties();
		options.setProperty("SchemaType","text");
		options.setProperty("SchemaTypeName",xmlSchemaSimpleContentExtension.getBaseTypeName().toString());
		field.setFieldOptions(PropertyUtils.encode(options));
		return field;
	}

}
