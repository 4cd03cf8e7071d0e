/*
 * Flattens a simple-type restriction into Properties. It records the base type's name and, when
 * the base is a type in the schema list, merges in the base's own properties, marshalled
 * recursively. It then adds one key per recognised facet. Enumeration and pattern facets may
 * repeat, so they are gathered into lists and joined with semicolons, while each other facet sets
 * a single key.
 */
package com.quaredex.igate.imanager.webservice.marshaller;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMinExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaPatternFacet;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaWhiteSpaceFacet;
import org.apache.ws.commons.schema.utils.XmlSchemaObjectBase;

public class XmlSchemaSimpleTypeRestrictionMarshaller implements Marshaller {

	private XmlSchemaMarshallerFactory factory;
	
	public XmlSchemaSimpleTypeRestrictionMarshaller(XmlSchemaMarshallerFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object marshal(XmlSchemaObjectBase element) throws Exception {
		Properties options = new Properties();
		XmlSchemaSimpleTypeRestriction xmlSchemaSimpleTypeRestriction = (XmlSchemaSimpleTypeRestriction)element;
		// Without a base type name, only the facets contribute.
		if (xmlSchemaSimpleTypeRestriction.getBaseTypeName() != null) {
			// SchemaTypeName is set before the base's properties are merged, so a base that is
			// itself a restriction overwrites it with its own base name. If A restricts B and B
			// restricts xs:string, and getType finds B but not xs:string, A ends up with the name
			// of xs:string.
			options.setProperty("SchemaTypeName",xmlSchemaSimpleTypeRestriction.getBaseTypeName().toString());
			XmlSchemaType xmlSchemaType = factory.getType(xmlSchemaSimpleTypeRestriction.getBaseTypeName());
			if (xmlSchemaType != null)
				options.putAll((Properties)factory.marshal(xmlSchemaType));
		}
		List<String> enumerationList = new LinkedList<String>();
		List<String> patternList = new LinkedList<String>();
		// Facets run after the merge, so a facet here replaces the same key from the base: a base
		// MaxLength of 10 with a local MaxLength of 5 leaves 5. If a single-valued facet repeats,
		// the last one is kept.
		for (XmlSchemaFacet xmlSchemaObject : xmlSchemaSimpleTypeRestriction.getFacets()) {
			if (xmlSchemaObject instanceof XmlSchemaEnumerationFacet) {
				XmlSchemaEnumerationFacet fact = (XmlSchemaEnumerationFacet)xmlSchemaObject;
				enumerationList.add(fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaMaxLengthFacet) {
				XmlSchemaMaxLengthFacet fact = (XmlSchemaMaxLengthFacet)xmlSchemaObject;
				options.setProperty("MaxLength",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaMinLengthFacet) {
				XmlSchemaMinLengthFacet fact = (XmlSchemaMinLengthFacet)xmlSchemaObject;
				options.setProperty("MinLength",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaMaxExclusiveFacet) {
				XmlSchemaMaxExclusiveFacet fact = (XmlSchemaMaxExclusiveFacet)xmlSchemaObject;
				options.setProperty("MaxExclusive",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaMinExclusiveFacet) {
				XmlSchemaMinExclusiveFacet fact = (XmlSchemaMinExclusiveFacet)xmlSchemaObject;
				options.setProperty("MinExclusive",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaMaxInclusiveFacet) {
				XmlSchemaMaxInclusiveFacet fact = (XmlSchemaMaxInclusiveFacet)xmlSchemaObject;
				options.setProperty("MaxInclusive",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaMinInclusiveFacet) {
				XmlSchemaMinInclusiveFacet fact = (XmlSchemaMinInclusiveFacet)xmlSchemaObject;
				options.setProperty("MinInclusive",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaWhiteSpaceFacet) {
				XmlSchemaWhiteSpaceFacet fact = (XmlSchemaWhiteSpaceFacet)xmlSchemaObject;
				options.setProperty("WhiteSpace",fact.getValue().toString());
			} else
			if (xmlSchemaObject instanceof XmlSchemaPatternFacet) {
				XmlSchemaPatternFacet fact = (XmlSchemaPatternFacet)xmlSchemaObject;
				patternList.add(fact.getValue().toString());
			}				
		}
		// The joined lists replace any Pattern or Enumeration inherited from the base; when there
		// are none locally, the base's values stay. Enumeration values A, B and C become A;B;C.
		if (!patternList.isEmpty())
			options.setProperty("Pattern",StringUtils.join(patternList, ";"));
		if (!enumerationList.isEmpty())
			options.setProperty("Enumeration",StringUtils.join(enumerationList, ";"));
		return options;
	}

}
