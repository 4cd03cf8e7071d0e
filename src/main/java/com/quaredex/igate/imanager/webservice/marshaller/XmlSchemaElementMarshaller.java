/*
 * Turns a schema element into a Field, using a resolved element reference first and otherwise
 * building the field from the element's own declaration. A simple schema type then merges its
 * marshalled Properties into the field options. A complex type wraps its marshalled fields into a
 * nested record that the field points to. convElementToField supplies name, type, namespace,
 * occurrence and default settings, and getAnnotation supplies a documented display name.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.util.PropertyUtils;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAnnotationItem;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlSchemaElementMarshaller implements Marshaller {

    private XmlSchemaMarshallerFactory factory;

    public XmlSchemaElementMarshaller(XmlSchemaMarshallerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        Field f = null;

        XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObjectBase;

        // A resolved reference is marshalled through the factory, and only a Field result is kept.
        // Any other result falls back to converting the element's own declaration.
        if (null != xmlSchemaElement.getRef().getTarget()) {
            Object object = factory.marshal((XmlSchemaObjectBase) xmlSchemaElement.getRef().getTarget());
            if (object instanceof Field) {
                f = (Field) object;
            }
        }

        if (null == f) {
            f = convElementToField(xmlSchemaElement);
        }

        XmlSchemaType xmlSchemaType = xmlSchemaElement.getSchemaType();
        if (xmlSchemaType instanceof XmlSchemaSimpleType) {
            Properties options = PropertyUtils.decode(f.getFieldOptions());
            options.putAll((Properties) factory.marshal(xmlSchemaType));
            f.setFieldOptions(PropertyUtils.encode(options));
        } else if (xmlSchemaType instanceof XmlSchemaComplexType) {
            // The nested record takes the element name as its id, the field's display name as its
            // description and 'E' as its record type. The field switches to type 'R' and links to
            // the record both by id and by object.
            Record subRecord = new Record();
            subRecord.setRecordId(xmlSchemaElement.getName());
            subRecord.setRecordDesc(f.getFieldName());
            subRecord.setRecordType('E');
            subRecord.setFields((List<Field>) factory.marshal(xmlSchemaType));

            f.setFieldType('R');
            f.setSubRecordId(subRecord.getRecordId());
            f.setRecordObject(subRecord);
        } else if (xmlSchemaType != null) {
            // Any schema type other than simple or complex is rejected. An element with no schema
            // type keeps the field as built.
            throw new IllegalArgumentException(xmlSchemaType.getClass().toString());
        }

        return f;
    }

    /**
     * <p>
     * convert to Field
     * </p>
     */
    protected Field convElementToField(XmlSchemaElement xmlSchemaElement) {
        // The field id is always the element name, while the display name uses the annotation text
        // when that is non-empty.
        Field f = new Field();
        String doc = getAnnotation(xmlSchemaElement.getAnnotation());

        f.setPk(new FieldPK());
        f.getPk().setFieldId(xmlSchemaElement.getName());
        f.setFieldName(StringUtils.isEmpty(doc) ? xmlSchemaElement.getName() : doc);

        Properties options = new Properties();
        options.setProperty("SchemaType", "element");
        if (xmlSchemaElement.getSchemaTypeName() != null) {
            f.setFieldType(findFieldType(xmlSchemaElement.getSchemaTypeName()));

            options.setProperty("SchemaTypeName", xmlSchemaElement.getSchemaTypeName().toString());
        } else {
            f.setFieldType('T');
        }

        // xmlns:<prefix>=<namespace>
        if (xmlSchemaElement.getQName() != null) {
            String uri = xmlSchemaElement.getQName().getNamespaceURI();
            String prefix = factory.getPrefix(uri);
            // The namespace option is written only when prefix and URI together are not blank.
            if (StringUtils.isNotBlank(prefix + uri)) {
                options.setProperty("xmlns", prefix + ";" + uri);
            }
        }

        // maxOccurs picks the array kind. A value of 1 gives 'N', and Long.MAX_VALUE, which the
        // library uses for unbounded, gives 'V'. Any other count gives 'F' with that count as the
        // length; for example, maxOccurs 5 gives 'F' and length 5.
        if (xmlSchemaElement.getMaxOccurs() == 1L) {
            f.setArrayType('N');
        } else if (xmlSchemaElement.getMaxOccurs() == Long.MAX_VALUE) {
            f.setArrayType('V');
        } else {
            f.setArrayType('F');
            f.setFieldLength((int) xmlSchemaElement.getMaxOccurs());
        }

        if (xmlSchemaElement.getDefaultValue() != null) {
            f.setFieldDefaultValue(xmlSchemaElement.getDefaultValue());
        }

        // A fixed value replaces any default set just above and is also recorded under
        // SOAP_FIXEDVALUE.
        if (xmlSchemaElement.getFixedValue() != null) {
            f.setFieldDefaultValue(xmlSchemaElement.getFixedValue());

            options.setProperty(SOAP_FIXEDVALUE, xmlSchemaElement.getFixedValue());
        }

        f.setFieldOptions(PropertyUtils.encode(options));

        return f;
    }

    /**
     * <p>
     * get Annotation
     * </p>
     */
    public String getAnnotation(XmlSchemaAnnotation xmlSchemaAnnotation) {
        // Joins the trimmed text nodes of every documentation item with no separator, so "Customer
        // " and " name" give "Customername", and non-text nodes are skipped. A null annotation or
        // any exception gives an empty string, which makes convElementToField fall back to the
        // element name.
        try {
            if (xmlSchemaAnnotation == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (XmlSchemaAnnotationItem xmlSchemaObject : xmlSchemaAnnotation.getItems()) {
                if (xmlSchemaObject instanceof XmlSchemaDocumentation) {
                    XmlSchemaDocumentation xmlSchemaDocumentation = (XmlSchemaDocumentation) xmlSchemaObject;
                    NodeList nodeList = xmlSchemaDocumentation.getMarkup();
                    final int length = nodeList.getLength();
                    for (int j = 0; j < length; j++) {
                        Object object = nodeList.item(j);
                        if (object instanceof Text) {
                            Text text = (Text) object;
                            sb.append(text.getTextContent().trim());
                        }
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
