/*
 * Resolves a group reference to its named group through the factory's schema lookup and marshals
 * that group's particle, collecting whatever it yields into a list of fields.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import com.quaredex.igate.repository.meta.Field;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaGroupRefMarshaller implements Marshaller {

	protected Log log = LogFactory.getLog(getClass());

	private XmlSchemaMarshallerFactory factory;
	
	public XmlSchemaGroupRefMarshaller(XmlSchemaMarshallerFactory factory) {
		this.factory = factory;
	}
	
	@Override
	public Object marshal(XmlSchemaObjectBase element) throws Exception {
		List<Field> fieldList = new LinkedList<Field>();
		XmlSchemaGroup group = factory.getGroup(((XmlSchemaGroupRef)element).getRefName());
		// getGroup returns null when no schema defines the referenced name, so instanceof is false
		// and an unresolved reference yields an empty list rather than an exception.
		if (group instanceof XmlSchemaGroup) {
			appendField(fieldList, factory.marshal(((XmlSchemaGroup)group).getParticle()));
		}
		return fieldList;
	}
}
