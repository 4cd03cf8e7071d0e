/*
 * Maps records, arrays and fields onto a dom4j Document in both directions, using each field's
 * options to pick names, namespaces and how a value is stored. Parsing starts from a document
 * loaded in the constructor; composing builds a new document when the first element is added. Both
 * walks share the position cursor: every nested record or array swaps in its own position and
 * restores the old one in a finally block, so fields always work relative to the innermost element
 * or array list. While composing, fieldValueCount counts values written under the current record
 * or array so that empty optional ones can be removed afterwards.
 */
package com.quaredex.igate.message.xml;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.AbstractMessageConverter;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.NumericCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;
import org.dom4j.dom.DOMDocumentFactory;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlMessageConverter extends AbstractMessageConverter {

    /**
     * Cursor for the walk: either one element whose children are found by name, or a list of
     * same-named array elements taken in order through the iterator.
     */
    protected static class Position {
        public final Element element;
        public final int size;
        public final Iterator<Element> iterator;

        /**
         * Object position: size stays 0 and there is no iterator, so only name lookups under the
         * element apply.
         */
        public Position(Element objectNode) {
            this.element = objectNode;
            this.size = 0;
            this.iterator = null;
        }

        /**
         * Array position: size is fixed here, and each array entry, record or field, consumes the
         * next element from the iterator.
         */
        public Position(List<Element> arrayNode) {
            this.element = null;
            this.size = arrayNode.size();
            this.iterator = arrayNode.iterator();
        }
    }

    public static final String MEDIA_XML = "xml";
    /**
     * Declared on every composed root so that the schemaLocation attribute can be written on any
     * element.
     */
    public static final Namespace NAMESPACE_xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    public static final QName QNAME_schemaLocation = new QName("schemaLocation", NAMESPACE_xsi);

    public enum Type {Element, ElementCDATA, Attribute, Text, CDATA}

    private static final Map<String, Type> typeMap = new HashMap<>();

    static {
        typeMap.put(XmlConstants.XML_SCHEMA_TYPE_ATTRIBUTE, Type.Attribute);
        typeMap.put(XmlConstants.XML_SCHEMA_TYPE_TEXT, Type.Text);
        typeMap.put(XmlConstants.XML_SCHEMA_TYPE_CDATA, Type.CDATA);
        typeMap.put(XmlConstants.XML_SCHEMA_TYPE_ELEMENT, Type.Element);
        typeMap.put(XmlConstants.XML_SCHEMA_TYPE_ELEMENTCDATA, Type.ElementCDATA);
    }

    /**
     * Holds the parsed input, or the output once composing creates the root element.
     */
    protected Document document;
    /**
     * Root of the composed document; every prefixed namespace used in the output is declared on
     * it.
     */
    protected Element namespaceRoot;
    /**
     * Null means the walk is at document level, before any root element.
     */
    protected Position position;
    /**
     * Values written under the current record or array; each nested compose saves it, restarts it
     * at 0 and restores it.
     */
    protected int fieldValueCount = 0;
    protected boolean eliminateRecord = true;
    protected boolean eliminateArray = true;
    protected boolean eliminateField = true;

    /**
     * Data may be null, leaving no document until compose adds a root element.
     */
    public XmlMessageConverter(Adapter adapter, Object data) throws DocumentException {
        super(adapter);
        parseXML(data);
    }

    @Override
    public String getMediaType() {
        return MEDIA_XML;
    }

    @Override
    public Object getParseData() {
        return document;
    }

    @Override
    public String dump() throws IGateException {
        try {
            try (StringWriter stringWriter = new StringWriter()) {
                OutputFormat format = getOutputFormat(true);
                // A composed document takes this encoding from the adapter charset, set when its
                // root is created.
                format.setEncoding(document.getXMLEncoding());
                XMLWriter xmlWriter = new XMLWriter(stringWriter, format);
                xmlWriter.write(document);
                return stringWriter.toString();
            }
        } catch (Throwable ex) {
            throw new IGateException(ex, "EGCM0076", "[EGCM0076] Fail to dump : {0}", new Object[]{ex.getMessage()});
        }
    }

    @Override
    public void compose(Record record, Log log) throws IGateException {
        // Saved so that sibling records see the enclosing position and count again once this
        // record is done.
        Position backupPosition = position;
        int backupFieldValueCount = fieldValueCount;

        Element current;
        boolean isSelf;

        // Records of type 'v' go through the individual-position hooks, which here create an
        // element only at document level and otherwise return null, so their fields land in the
        // enclosing element.
        if ('v' == record.getType()) {
            current = addIndividualPosition(record);
            isSelf = true;
        } else {
            current = addElement(record);
            isSelf = false;
        }
        // With no new element, position stays the enclosing one.
        if (null != current) {
            position = new Position(current);
        }
        fieldValueCount = 0;
        try {
            super.compose(record, log);

            if (isSelf) {
                // A record holding at least one value counts as one value for its parent, keeping
                // every ancestor alive; for example a record with fields "x" and null ends at 1
                // and raises the parent's count from 0 to 1.
                if (0 < fieldValueCount) {
                    backupFieldValueCount++;
                } else if (eliminateRecord) {
                    removeIndividualPosition(record, current);
                    current = null;
                }
            } else {
                if (0 < fieldValueCount) {
                    backupFieldValueCount++;
                } else if (null != backupPosition && eliminateRecord && 0 > record.getArrayIndex() && !record.isRequired()) {
                    current.getParent().remove(current);
                    current = null;
                }
            }
            if (null != current) {
                // Namespaces are declared after the content, so a removed element adds no
                // declaration to the root.
                addNamespace(record, current.getQName());
            }
        } finally {
            fieldValueCount = backupFieldValueCount;
            position = backupPosition;
        }
    }

    @Override
    public Object getComposeValue() {
        // Writes the compact form as bytes, unlike the pretty-printed string from dump.
        XMLWriter writer = null;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(2048)) {
            OutputFormat format = getOutputFormat(false);
            format.setEncoding(document.getXMLEncoding());
            writer = new XMLWriter(byteArrayOutputStream, format);
            writer.write(document);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    @Override
    public void parse(Record record, Log log) throws IGateException {
        Position backupPosition = position;

        Element current;
        if ('v' == record.getType()) {
            current = getIndividualPosition(record);
        } else {
            // At document level the record takes the root element, whatever its name.
            if (null == position) {
                current = getRootElement();
            } else {
                if (0 <= record.getArrayIndex()) {
                    // An array entry takes the next element collected by the array's parse.
                    current = position.iterator.next();
                } else {
                    current = position.element.element(getQName(record));
                }
                // A missing optional element skips the whole record, leaving its fields untouched.
                if (null == current) {
                    return;
                }
            }
        }
        if (null != current) {
            position = new Position(current);
        }
        try {
            super.parse(record, log);
        } finally {
            position = backupPosition;
        }
    }

    @Override
    protected void compose(ArrayImpl array, Log log) throws IGateException {
        Position backupPosition = position;
        int backupFieldValueCount = fieldValueCount;

        // Returns null here, so array entries are added directly to the enclosing element.
        Element current = addArrayElement(array);
        if (null != current) {
            position = new Position(current);
        }
        fieldValueCount = 0;
        try {
            super.compose(array, log);
            if (0 < fieldValueCount) {
                backupFieldValueCount++;
            } else if (eliminateArray && !array.isRequired()) {
                removeArrayElement(array, current);
                current = null;
            }
            if (null != current) {
                addNamespace(array, current.getQName());
            }
        } finally {
            fieldValueCount = backupFieldValueCount;
            position = backupPosition;
        }
    }

    @Override
    protected void parse(ArrayImpl array, Log log) throws IGateException {
        Position backupPosition = position;

        // All children matching the array's name are gathered; their count becomes the array size
        // through getArraySize.
        position = new Position(getArrayElements(array));
        try {
            super.parse(array, log);
        } finally {
            position = backupPosition;
        }
    }

    @Override
    protected boolean doCompose(FieldImpl field, Object source) throws Exception {
        int arrayIndex = field.getArrayIndex();
        // Only a null, optional field outside an array is skipped; null array entries are still
        // written so every index produces an element.
        if (null == source && 0 > arrayIndex && eliminateField && !field.isRequired()) {
            return false;
        }
        Object encodedValue;
        String encoder = field.getCodecId();
        if (null != encoder) {
            // A codec, when set, replaces the built-in type handling.
            encodedValue = encodingCodec(encoder, field, source);
        } else {
            switch (field.getFieldType()) {
                case Byte:
                case Short:
                case Int:
                case Long:
                case Float:
                case Double:
                case Numeric:
                    encodedValue = null != source ? encodingNumeric(field, (Numeric) source) : null;
                    break;
                case String:
                case Raw:
                    encodedValue = source;
                    break;
                // Other field types write nothing.
                default:
                    return false;
            }
        }
        Element current = null;
        // A Raw value is an Element whose children are moved under a new element named for the
        // field.
        if (Field.FieldType.Raw == field.getFieldType()) {
            if (null != encodedValue) {
                current = addElement(field);
                List<Node> content = ((Element) encodedValue).content();
                for (Node node : content) {
                    // Each child is detached first, since dom4j will not add a node that still has
                    // a parent.
                    node.setParent(null);
                    current.add(node);
                }
            }
        } else {
            switch (getSchemaType(field)) {
                case Element:
                    current = addElement(field);
                    if (null != encodedValue) {
                        current.setText((String) encodedValue);
                    }
                    break;
                case ElementCDATA:
                    current = addElement(field);
                    if (null != encodedValue) {
                        current.addCDATA((String) encodedValue);
                    }
                    break;
                case Attribute:
                    // An attribute is always written, with an empty value when the source is null.
                    position.element.addAttribute(getQName(field), null != encodedValue ? (String) encodedValue : "");
                    break;
                case CDATA:
                    if (null != encodedValue) {
                        position.element.addCDATA((String) encodedValue);
                    }
                    break;
                default:
                    if (null != encodedValue) {
                        position.element.addText((String) encodedValue);
                    }
                    break;
            }
        }
        if (null != current) {
            addNamespace(field, current.getQName());
        }
        // Only non-null values count, so an element written for a null array entry keeps an
        // otherwise empty record removable.
        if (null != encodedValue) {
            ++fieldValueCount;
        }
        // True even when nothing but an empty element or attribute was written.
        return true;
    }

    @Override
    protected boolean doParse(FieldImpl field) throws Exception {
        Object parsedValue;
        // Array entries read the text of the next element, whatever their schema type.
        if (0 <= field.getArrayIndex()) {
            parsedValue = position.iterator.next().getText();
        } else {
            if (Field.FieldType.Raw == field.getFieldType()) {
                // Raw fields receive the child Element itself, not its text.
                parsedValue = position.element.element(getQName(field));
                if (null == parsedValue) {
                    return false;
                }
            } else {
                switch (getSchemaType(field)) {
                    case Element:
                    case ElementCDATA:
                        Element node = position.element.element(getQName(field));
                        if (null == node) {
                            return false;
                        }
                        parsedValue = node.getText();
                        break;
                    case Attribute:
                        Attribute attribute = position.element.attribute(getQName(field));
                        if (null == attribute) {
                            return false;
                        }
                        parsedValue = attribute.getValue();
                        break;
                    case CDATA:
                    case Text:
                        // Text and CDATA both read the whole text of the current element.
                        parsedValue = position.element.getText();
                        break;
                    default:
                        return false;
                }
            }
        }
        String decoder = field.getCodecId();
        if (null == decoder) {
            switch (field.getFieldType()) {
                case Byte:
                case Short:
                case Int:
                case Long:
                case Float:
                case Double:
                case Numeric:
                    // Numeric field types decode from the string read above; String and Raw keep
                    // the value as found.
                    parsedValue = decodingNumeric(field, (String) parsedValue);
                    break;
                case String:
                case Raw:
                    break;
                default:
                    return false;
            }
            field.setValue(parsedValue);
        } else {
            decodingCodec(decoder, field, parsedValue);
        }
        // The result is whatever the field reports as dirty once its value is set.
        return field.isDirty();
    }

    @Override
    protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
        // Only the Numeric type uses the inherited formatting; Byte through Double are written
        // with toString.
        return Field.FieldType.Numeric == field.getFieldType() ? super.encodingNumeric(field, source) : source.toString();
    }

    @Override
    protected Numeric decodingNumeric(Field field, String source) throws IGateException {
        // Only the Numeric type uses the inherited decoding; the other numeric types go through
        // NumericCodec.
        return Field.FieldType.Numeric == field.getFieldType() ? super.decodingNumeric(field, source) : NumericCodec.decode(null, source, true, false);
    }

    @Override
    protected boolean hasArraySize(Array array) {
        return true;
    }

    @Override
    protected int getArraySize(Array array) throws IGateException {
        return position.size;
    }

    /**
     * Accepts bytes, String, dom4j or W3C DOM documents; any other type, or null, leaves the
     * document unset.
     */
    protected void parseXML(Object data) throws DocumentException {
        if (null != data) {
            if (data instanceof byte[]) {
                byte[] buffer = (byte[]) data;
                document = SAXReader.createDefault()
                        .read(new ByteArrayInputStream(buffer));
            } else if (data instanceof String) {
                String buffer = (String) data;
                document = SAXReader.createDefault()
                        .read(new StringReader(buffer));
            } else if (data instanceof Document) {
                document = (Document) data;
            } else if (data instanceof org.w3c.dom.Document) {
                document = new DOMReader(DOMDocumentFactory.getInstance())
                        .read((org.w3c.dom.Document) data);
            }
        }
    }

    protected OutputFormat getOutputFormat(boolean pretty) {
        return pretty ? OutputFormat.createPrettyPrint() : new OutputFormat();
    }

    /**
     * At document level this creates a new document, replacing any parsed one, and its root
     * becomes namespaceRoot with xsi declared.
     */
    protected Element addElement(Field field) {
        QName qName = getQName(field);
        Element current;
        if (null == position) {
            document = DOMDocumentFactory.getInstance().createDocument();
            document.setXMLEncoding(adapter.getCharset());
            current = document.addElement(qName);
            current.add(NAMESPACE_xsi);
            this.namespaceRoot = current;
        } else {
            current = position.element.addElement(qName);
        }
        // Any field carrying the SchemaLocation option gets an xsi:schemaLocation attribute on its
        // element.
        String schemaLocation = field.getFieldOptions().getProperty(XmlConstants.XML_SCHEMA_LOCATION);
        if (null != schemaLocation) {
            current.addAttribute(QNAME_schemaLocation, schemaLocation);
        }
        return current;
    }

    protected Element getRootElement() {
        return document.getRootElement();
    }

    /**
     * The local name is the XmlName option or else the field id, and the namespace comes from the
     * nearest "xmlns" option up the parent chain.
     */
    protected QName getQName(Field field) {
        String name = field.getFieldOptions().getProperty(XmlConstants.XML_NAME, field.getId());
        String xmlns = getNameSpaceAttribute(field);
        if (null != xmlns) {
            int pos = xmlns.indexOf(XmlConstants.XML_NAMESPACE_DELIMITER);
            // "ns;urn:x" gives prefix "ns" and URI "urn:x"; with no delimiter, or one at index 0
            // as in ";urn:x", the whole string becomes the URI with no prefix.
            return new QName(name, 0 >= pos ? new Namespace(null, xmlns) : new Namespace(xmlns.substring(0, pos), xmlns.substring(pos + 1)));
        } else {
            return new QName(name);
        }
    }

    /**
     * Climbs through parents until one has an "xmlns" option, so a record's namespace applies to
     * all its descendants unless overridden.
     */
    protected String getNameSpaceAttribute(Field field) {
        String xmlns = field.getFieldOptions().getProperty("xmlns");
        if (null != xmlns) {
            return xmlns;
        }
        if (null != field.getParent()) {
            return getNameSpaceAttribute(field.getParent());
        }
        return null;
    }

    /**
     * Only prefixed namespaces are declared on the root; a namespace without a prefix stays on the
     * element's own QName.
     */
    protected void addNamespace(Field field, QName qName) {
        Namespace namespace = qName.getNamespace();
        if (null != namespace) {
            String prefix = namespace.getPrefix();
            if (!prefix.isEmpty() && null != namespaceRoot) {
                namespaceRoot.add(namespace);
            }
        }
    }

    /**
     * Walks the whole subtree, declaring on the root the namespace of each element and attribute
     * met.
     */
    protected void addNamespace(Field field, Node node) {
        node.accept(new VisitorSupport() {
            @Override
            public void visit(Element node) {
                addNamespace(field, node.getQName());
                List<Node> content = node.content();
                for (Node sub : content) {
                    addNamespace(field, sub);
                }
            }

            @Override
            public void visit(Attribute node) {
                addNamespace(field, node.getQName());
            }
        });
    }

    /**
     * Fields without a known SchemaType value default to Element.
     */
    protected Type getSchemaType(Field field) {
        final Type type = typeMap.get(field.getFieldOptions().getProperty(XmlConstants.XML_SCHEMA_TYPE));
        return null != type ? type : Type.Element;
    }

    /**
     * Hook for wrapping array entries in a container element; null means no wrapper.
     */
    protected Element addArrayElement(ArrayImpl array) {
        return null;
    }

    /**
     * Matches direct children of the current element only.
     */
    protected List<Element> getArrayElements(ArrayImpl array) {
        return position.element.elements(getQName(array));
    }

    protected void removeArrayElement(ArrayImpl array, Element current) {
    }

    /**
     * At document level a 'v' record maps to the root; deeper down it returns null and shares the
     * enclosing element.
     */
    protected Element getIndividualPosition(Record record) {
        return null == position ? getRootElement() : null;
    }

    /**
     * Like getIndividualPosition, only the top-level record creates an element.
     */
    protected Element addIndividualPosition(Record record) {
        return null == position ? addElement(record) : null;
    }

    protected void removeIndividualPosition(Record record, Element current) {
    }
}
