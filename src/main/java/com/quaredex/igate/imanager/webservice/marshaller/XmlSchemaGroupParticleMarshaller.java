/*
 * Flattens an all, choice or sequence group into one field list by marshalling each item through
 * the factory in declaration order. For a choice, every alternative becomes a field, so the list
 * holds all branches side by side.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;

import java.util.LinkedList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaGroupParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaGroupParticleMarshaller implements Marshaller {
    private XmlSchemaMarshallerFactory factory;

    public XmlSchemaGroupParticleMarshaller(XmlSchemaMarshallerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        XmlSchemaGroupParticle xmlSchemaGroupBase = (XmlSchemaGroupParticle) xmlSchemaObjectBase;

        List<Field> fieldList = new LinkedList<>();

        List<? extends XmlSchemaObjectBase> xmlSchemaObjectCollection = null;

        // Each group kind exposes its items through its own getItems method, so the concrete type
        // is tested before iterating.
        if (xmlSchemaGroupBase instanceof XmlSchemaAll) {
            xmlSchemaObjectCollection = ((XmlSchemaAll) xmlSchemaGroupBase).getItems();
        } else if (xmlSchemaGroupBase instanceof XmlSchemaChoice) {
            xmlSchemaObjectCollection = ((XmlSchemaChoice) xmlSchemaGroupBase).getItems();
        } else if (xmlSchemaGroupBase instanceof XmlSchemaSequence) {
            xmlSchemaObjectCollection = ((XmlSchemaSequence) xmlSchemaGroupBase).getItems();
        }

        // Nested groups and elements come back as Fields or lists, and appendField merges them
        // flat, so the nesting is not kept in the result.
        for (XmlSchemaObjectBase schemaObjectBase : xmlSchemaObjectCollection) {
            appendField(fieldList, factory.marshal(schemaObjectBase));
        }

        return fieldList;
    }
}
