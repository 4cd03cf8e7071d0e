/*
 * Defines the contract for the schema marshallers. marshal turns one schema object into a Field, a
 * collection of Fields or a Properties set, appendField flattens Field results into one list, and
 * findFieldType maps a built-in type name to a field type letter.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;

import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public interface Marshaller {
    String SOAP_ANYELEMENT = "AnyElement";

    String SOAP_FIXEDVALUE = "FixedValue";

    Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception;

    /**
     * Only a single Field or a collection is accepted; null, Properties or any other result throws
     * IllegalArgumentException naming its class.
     */
    default void appendField(List<Field> fields, Object objects) {
        if (objects instanceof Field) {
            fields.add((Field) objects);
        } else if (objects instanceof Collection) {
            fields.addAll((Collection<? extends Field>) objects);
        } else {
            throw new IllegalArgumentException(null != objects ? objects.getClass().toString() : "null");
        }
    }

    /**
     * Compares only the local part, ignoring the namespace; "int" gives 'I', while "string" or any
     * unlisted name gives 'T'.
     */
    default char findFieldType(QName qName) {
        switch (qName.getLocalPart()) {
            case "short":
                return 'S';
            case "int":
                return 'I';
            case "long":
                return 'L';
            case "float":
                return 'F';
            case "double":
                return 'D';
            case "decimal":
                return 'N';
            case "byte":
                return 'B';
        }
        return 'T';
    }
}
