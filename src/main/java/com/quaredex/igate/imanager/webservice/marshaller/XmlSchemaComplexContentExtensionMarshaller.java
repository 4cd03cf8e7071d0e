/*
 * Marshals a complex content extension into a flat field list: fields of the base type first, then
 * the extension's own attributes, then its particle, so inherited fields come before added ones.
 * Each part goes through the factory and is flattened with appendField.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;

import java.util.LinkedList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaComplexContentExtensionMarshaller implements Marshaller {
    private XmlSchemaMarshallerFactory factory;

    public XmlSchemaComplexContentExtensionMarshaller(XmlSchemaMarshallerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        List<Field> fieldList = new LinkedList<>();
        XmlSchemaComplexContentExtension xmlSchemaComplexContentExtension = (XmlSchemaComplexContentExtension) xmlSchemaObjectBase;

        if (xmlSchemaComplexContentExtension.getBaseTypeName() != null) {
            // The base type is found by name through the factory and marshalled like any other
            // type, so a chain of extensions unfolds recursively down to its root.
            appendField(fieldList, factory.marshal(factory.getType(xmlSchemaComplexContentExtension.getBaseTypeName())));
        }

        for (XmlSchemaAttributeOrGroupRef xmlSchemaObject : xmlSchemaComplexContentExtension.getAttributes()) {
            appendField(fieldList, factory.marshal(xmlSchemaObject));
        }

        if (xmlSchemaComplexContentExtension.getParticle() != null) {
            appendField(fieldList, factory.marshal(xmlSchemaComplexContentExtension.getParticle()));
        }

        return fieldList;
    }
}
