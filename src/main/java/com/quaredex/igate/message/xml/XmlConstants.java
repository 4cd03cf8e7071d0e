/*
 * Field-option keys and values read from field metadata by the XML converter: the name override,
 * the schema location, the schema type that decides how a value is written, and the delimiter that
 * splits a namespace option into prefix and URI.
 */
package com.quaredex.igate.message.xml;

public interface XmlConstants {
    // XmlMessageConverter metadata option
    String XML_NAMESPACE_DELIMITER = ";";
    String XML_SCHEMA_LOCATION = "SchemaLocation";
    String XML_SCHEMA_TYPE = "SchemaType";
    /**
     * Values of the SchemaType option; the converter maps each to its Type, and any other value,
     * or no value, is treated as element.
     */
    String XML_SCHEMA_TYPE_ATTRIBUTE = "attribute";
    String XML_SCHEMA_TYPE_TEXT = "text";
    String XML_SCHEMA_TYPE_CDATA = "cdata";
    String XML_SCHEMA_TYPE_ELEMENT = "element";
    String XML_SCHEMA_TYPE_ELEMENTCDATA = "elementcdata";

    String XML_SCHEMA_TYPE_ROOT = "Root";
    String XML_SCHEMA_TYPE_NAME = "SchemaTypeName";

    String XML_RESTRICTION_MAXLENGTH = "MaxLength";
    String XML_RESTRICTION_MINLENGTH = "MinLength";
    String XML_RESTRICTION_MAXEXCLUSIVE = "MaxExclusive";
    String XML_RESTRICTION_MINEXCLUSIVE = "MinExclusive";
    String XML_RESTRICTION_MAXINCLUSIVE = "MaxInclusive";
    String XML_RESTRICTION_MININCLUSIVE = "MinInclusive";
    String XML_RESTRICTION_WHITESPACE = "WhiteSpace";
    String XML_RESTRICTION_PATTERN = "Pattern";
    String XML_RESTRICTION_ENUMERATION = "Enumeration";

    String XML_NAME = "XmlName";
}
