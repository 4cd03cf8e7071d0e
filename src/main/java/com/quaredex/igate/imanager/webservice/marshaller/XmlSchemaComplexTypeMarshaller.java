/*
 * Flattens a complex type into an ordered field list by asking the factory to marshal each part.
 * Attributes come first, then the content of any content model, then the particle. Each result
 * goes through appendField, so every part must yield a Field or a collection of Fields.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;

import java.util.LinkedList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

/**
 * <p>
 * XmlSchemaComplexType
 * </p>
 *
 */
public class XmlSchemaComplexTypeMarshaller implements Marshaller {
    private XmlSchemaMarshallerFactory factory;

    public XmlSchemaComplexTypeMarshaller(XmlSchemaMarshallerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        List<Field> fieldList = new LinkedList<>();
        XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) xmlSchemaObjectBase;

        for (XmlSchemaAttributeOrGroupRef xmlSchemaAttributeOrGroupRef : xmlSchemaComplexType.getAttributes()) {
            appendField(fieldList, factory.marshal(xmlSchemaAttributeOrGroupRef));
        }

        XmlSchemaContentModel xmlSchemaContentModel = xmlSchemaComplexType.getContentModel();
        // A type that declares its particle directly has no content model; then only the
        // attributes and the particle contribute fields.
        if (xmlSchemaContentModel != null) {
            appendField(fieldList, factory.marshal(xmlSchemaContentModel.getContent()));
        }

        XmlSchemaParticle xmlSchemaParticle = xmlSchemaComplexType.getParticle();
        if (xmlSchemaParticle != null) {
            appendField(fieldList, factory.marshal(xmlSchemaParticle));
        }

        return fieldList;
    }
}
