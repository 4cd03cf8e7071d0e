/*
 * Converts one schema attribute into a Field whose options, encoded with PropertyUtils, describe
 * its XML mapping. Options are gathered in a fixed order: namespace, referenced attribute, inline
 * simple type, then named type. Each later step overwrites keys set by an earlier one. The name is
 * applied last, so a reference's name replaces the attribute's own.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.util.PropertyUtils;

import java.util.Properties;

import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaAttributeMarshaller implements Marshaller {
    private XmlSchemaMarshallerFactory factory;

    public XmlSchemaAttributeMarshaller(XmlSchemaMarshallerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        Field field = new Field();
        field.setPk(new FieldPK());
        // Text is the default and stays unless a reference or a built-in type name supplies
        // another type.
        field.setFieldType('T');

        XmlSchemaAttribute xmlSchemaAttribute = (XmlSchemaAttribute) xmlSchemaObjectBase;

        Properties options = new Properties();
        options.setProperty("SchemaType", "attribute");

        // xmlns:<prefix>=<namespace>
        if (xmlSchemaAttribute.getQName() != null) {
            // Stored as "prefix;namespace", with the prefix coming from the factory's lookup for
            // that namespace.
            String prefix = factory.getPrefix(xmlSchemaAttribute.getQName().getNamespaceURI());
            options.setProperty("xmlns", prefix + ";" + xmlSchemaAttribute.getQName().getNamespaceURI());
        }

        String name = xmlSchemaAttribute.getName();

        if (xmlSchemaAttribute.getRef() != null) {
            // For a reference, the name and type come from the target. The target is also
            // marshalled again, and that must yield a single Field whose options are merged over
            // those gathered so far.
            @SuppressWarnings("unchecked") XmlSchemaAttribute refXmlSchemaAttribute = (XmlSchemaAttribute) xmlSchemaAttribute.getRef().getTarget();
            name = refXmlSchemaAttribute.getName();

            field.setFieldType(findFieldType(refXmlSchemaAttribute.getQName()));

            options.setProperty("SchemaTypeName", refXmlSchemaAttribute.getQName().toString());

            Object object = factory.marshal(refXmlSchemaAttribute);
            if (!(object instanceof Field)) {
                throw new IllegalArgumentException(null != object ? object.getClass().toString() : "null");
            }
            options.putAll(PropertyUtils.decode(((Field) object).getFieldOptions()));
        }

        if (xmlSchemaAttribute.getSchemaType() != null) {
            // Only a Properties result from the inline simple type is merged; any other result is
            // ignored.
            XmlSchemaSimpleTypeContent xmlSchemaSimpleTypeContent = xmlSchemaAttribute.getSchemaType().getContent();
            Object object = factory.marshal(xmlSchemaSimpleTypeContent);
            if (object instanceof Properties) {
                options.putAll((Properties) object);
            }
        }

        if (xmlSchemaAttribute.getSchemaTypeName() != null) {
            // A built-in XML Schema type sets the field type directly. Any other named type is
            // looked up through the factory and its marshalled Properties are merged, and an
            // unknown name adds nothing.
            if (xmlSchemaAttribute.getSchemaTypeName().getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
                field.setFieldType(findFieldType(xmlSchemaAttribute.getSchemaTypeName()));

                options.setProperty("SchemaTypeName", xmlSchemaAttribute.getSchemaTypeName().toString());
            } else {
                XmlSchemaType xmlSchemaType = factory.getType(xmlSchemaAttribute.getSchemaTypeName());
                if (xmlSchemaType != null) {
                    options.putAll((Properties) factory.marshal(xmlSchemaType));
                }
            }
        }

        field.getPk().setFieldId(name);
        field.setFieldName(name);

        field.setFieldOptions(PropertyUtils.encode(options));

        return field;
    }
}
