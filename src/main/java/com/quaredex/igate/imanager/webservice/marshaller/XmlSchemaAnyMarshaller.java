/*
 * Marshals wildcard content as one text field whose id and name are both SOAP_ANYELEMENT and whose
 * options mark it as an element. It uses neither the factory nor the input object.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.util.PropertyUtils;

import java.util.Properties;

import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaAnyMarshaller implements Marshaller {
    public XmlSchemaAnyMarshaller(XmlSchemaMarshallerFactory factory) {

    }

    @Override
    public Object marshal(XmlSchemaObjectBase xmlSchemaObjectBase) throws Exception {
        Field f = new Field();
        f.setPk(new FieldPK());
        f.getPk().setFieldId(SOAP_ANYELEMENT);
        f.setFieldName(SOAP_ANYELEMENT);
        f.setFieldType('T');

        Properties options = new Properties();
        options.setProperty("SchemaType", "element");
        f.setFieldOptions(PropertyUtils.encode(options));

        return f;
    }
}
