/*
 * Expands a reference to an attribute group into the fields of the attributes it holds. The
 * reference is resolved to its target group, each member is handed back to the shared factory, and
 * every result is flattened into one list in member order.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;

import java.util.LinkedList;
import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupMember;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaAttributeGroupRefMarshaller implements Marshaller {
    private XmlSchemaMarshallerFactory factory;

    public XmlSchemaAttributeGroupRefMarshaller(XmlSchemaMarshallerFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        List<Field> fieldList = new LinkedList<>();
        // Ref
        XmlSchemaAttributeGroupRef xmlSchemaAttributeGroupRef = (XmlSchemaAttributeGroupRef) xmlSchemaObjectBase;

        // The target must be a resolved attribute group; otherwise the cast throws and the
        // exception reaches the caller.
        @SuppressWarnings("unchecked") XmlSchemaAttributeGroup xmlSchemaAttributeGroup = (XmlSchemaAttributeGroup) xmlSchemaAttributeGroupRef.getRef().getTarget();
        for (XmlSchemaAttributeGroupMember xmlSchemaAttributeGroupMember : xmlSchemaAttributeGroup.getAttributes()) {
            appendField(fieldList, factory.marshal((XmlSchemaObjectBase) xmlSchemaAttributeGroupMember));
        }

        return fieldList;
    }
}
