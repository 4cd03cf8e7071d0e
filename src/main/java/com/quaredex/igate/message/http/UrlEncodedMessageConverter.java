/*
 * Maps record fields onto parts of an HTTP message kept in one ValueObject: URI template
 * variables, query parameters, headers, the status code and a form-urlencoded body. The
 * FieldHttpType option picks the part for each field, default body, and FieldHttpName picks the
 * key, default the field id. On compose, doCompose appends string values into the chosen map,
 * request compose expands the URI template into "uri", and getComposeValue writes query, header
 * and, if used, the encoded body back. On parse, request methods first match "uri" against the
 * template to fill the uri map, then doParse reads the values back. Body-typed fields take effect
 * only after createBody has made a body map.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.AbstractMessageConverter;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.NumericCodec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.springframework.web.util.UriTemplate;

/**
 * HTTP application/x-www-form-urlencoded을 위한 {@code MessageConverter} 클래스입니다.
 *
 */
public class UrlEncodedMessageConverter extends AbstractMessageConverter {
    /**
     * 전문 형식을 나타냅니다.
     */
    public static final String MEDIA_URLENCODED = "urlEncoded"; ////$NON-NLS-1$

    /**
     * The exchange map; its "query" and "header" entries are read at construction and written back
     * by getComposeValue.
     */
    protected ValueObject valueObject;
    /**
     * Template variables, starting empty; request parsing fills them from matchUriTemplate, and
     * uri-typed fields add to them on compose.
     */
    protected ValueObject uri;
    protected ValueObject query;
    protected ValueObject header;
    /**
     * Null until createBody runs; while null, body-typed fields are skipped and the parse methods
     * bypass the superclass path.
     */
    protected ValueObject body;
    /**
     * When true, a body-typed lookup that finds nothing in the body falls back to the query map;
     * this class never sets it.
     */
    protected boolean overrideBody = false;

    /**
     * Set when a body-typed field is composed, and tells getComposeValue to encode the body and
     * set Content-Type.
     */
    private boolean composeBody = false;

    /**
     * The data must be a ValueObject; missing "query" or "header" entries are replaced by empty
     * maps.
     */
    public UrlEncodedMessageConverter(Adapter adapter, Object data) {
        super(adapter);
        this.valueObject = (ValueObject)data;
        this.uri = new ValueObject(false, true);
        this.query = (ValueObject)valueObject.get("query"); ////$NON-NLS-1$
        if (null == query) {
            this.query = new ValueObject(false, true);
        }
        this.header = (ValueObject)valueObject.get("header"); ////$NON-NLS-1$
        if (null == header) {
            this.header = new ValueObject(false, true);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#getMediaType()
     */
    @Override
    public String getMediaType() {
        return MEDIA_URLENCODED;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#composeInterfaceRequest(com.quaredex.igate.repository.meta.Interface,
     * com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void composeInterfaceRequest(Interface interfaceMeta, Record record, Log log) throws IGateException {
        // The template is expanded after the superclass compose, so the uri map holds whatever
        // that compose stored.
        super.composeInterfaceRequest(interfaceMeta, record, log);
        expandUriTemplate(interfaceMeta);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#composeServiceRequest(com.quaredex.igate.repository.meta.Service,
     * com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void composeServiceRequest(Service service, Record record, Log log) throws IGateException {
        super.composeServiceRequest(service, record, log);
        expandUriTemplate(service);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.AbstractMessageConverter#parseInterfaceRequest(com.quaredex.igate.repository.meta.Interface,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseInterfaceRequest(Interface interfaceMeta, Log log) throws IGateException {
        // The URI is matched first so uri-typed fields can be read during the parse. Without a
        // body map the record is parsed directly with parse(record, log) and returned, bypassing
        // the superclass path.
        matchUriTemplate(interfaceMeta);
        if (null != body) {
            return super.parseInterfaceRequest(interfaceMeta, log);
        }
        parse(record, log);
        return record;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.AbstractMessageConverter#parseInterfaceResponse(com.quaredex.igate.repository.meta.Interface,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseInterfaceResponse(Interface interfaceMeta, Log log) throws IGateException {
        // Responses have no URI to match, so only request parsing fills the uri map.
        if (null != body) {
            return super.parseInterfaceResponse(interfaceMeta, log);
        }
        parse(record, log);
        return record;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.AbstractMessageConverter#parseServiceRequest(com.quaredex.igate.repository.meta.Service,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseServiceRequest(Service service, Log log) throws IGateException {
        matchUriTemplate(service);
        if (null != body) {
            return super.parseServiceRequest(service, log);
        }
        parse(record, log);
        return record;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.AbstractMessageConverter#parseServiceResponse(com.quaredex.igate.repository.meta.Service,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseServiceResponse(Service service, Log log) throws IGateException {
        if (null != body) {
            return super.parseServiceResponse(service, log);
        }
        parse(record, log);
        return record;
    }

    @Override
    public Object getComposeValue() throws IGateException {
        // Runs only if a body-typed field was written. The Content-Type carries the adapter
        // charset, e.g. "application/x-www-form-urlencoded; charset=UTF-8" for a UTF-8 adapter.
        if (composeBody) {
            header.put(ServletMessageConverter.HEADER_CONTENT_TYPE, ServletMessageConverter.HEADER_CONTENT_FORM_URL + "; charset=" + adapter.getCharset()); ////$NON-NLS-1$
            try {
                valueObject.put("body", ServletMessageConverter.composeUrlEncoded(Charset.forName(adapter.getCharset()), body)); ////$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                throw new IGateException(e, "EGCO0010", "[EGCO0010] Unsupported Encoding {0}", new Object[] { adapter.getCharset() }); ////$NON-NLS-1$
            }
        }

        // Always written back, so callers can rely on "query" and "header" being present in the
        // result.
        valueObject.put("query", query); ////$NON-NLS-1$
        valueObject.put("header", header); ////$NON-NLS-1$
        return valueObject;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#getParseData()
     */
    @Override
    public Object getParseData() {
        return valueObject;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#dump()
     */
    @Override
    public String dump() throws IGateException {
        // With "status-code" present only the status is printed; otherwise method and URI are
        // printed. Each line starts with "\n" and the first one is stripped at the end.
        StringBuilder sb = new StringBuilder();
        String text = (String)valueObject.get("status-code"); ////$NON-NLS-1$
        if (null != text) {
            sb.append("\nStatus => ").append(text); ////$NON-NLS-1$
        } else {
            text = (String)valueObject.get("method"); ////$NON-NLS-1$
            if (null != text) {
                sb.append("\nMethod => ").append(text); ////$NON-NLS-1$
            }
            text = (String)valueObject.get("uri"); ////$NON-NLS-1$
            if (null != text) {
                sb.append("\nURI => ").append(text); ////$NON-NLS-1$
            }
        }

        // Each ValueArray element gets its own line, and a null value prints the key alone, e.g.
        // "(Accept:text/plain)" or "(flag)".
        if (0 < header.size()) {
            sb.append("\nHeader => "); ////$NON-NLS-1$
            for (String key : header.keySet(null)) {
                Object value = header.get(key);
                if (value instanceof ValueArray) {
                    for (Object s : (ValueArray)value) {
                        sb.append("\n (").append(key); ////$NON-NLS-1$
                        if (null != s) {
                            sb.append(':').append(s);
                        }
                        sb.append(')');
                    }
                } else {
                    sb.append("\n (").append(key); ////$NON-NLS-1$
                    if (null != value) {
                        sb.append(':').append(value);
                    }
                    sb.append(')');
                }
            }
        }

        if (0 < query.size()) {
            sb.append("\nParameter => "); ////$NON-NLS-1$
            for (String key : query.keySet(null)) {
                Object value = query.get(key);
                if (value instanceof ValueArray) {
                    for (Object s : (ValueArray)value) {
                        sb.append("\n (").append(key); ////$NON-NLS-1$
                        if (null != s) {
                            sb.append(':').append(s);
                        }
                        sb.append(')');
                    }
                } else {
                    sb.append("\n (").append(key); ////$NON-NLS-1$
                    if (null != value) {
                        sb.append(':').append(value);
                    }
                    sb.append(')');
                }
            }
        }
        // Drops the leading newline; with no lines at all the result is empty.
        return sb.length() > 1 ? sb.substring(1) : "";
    }

    /**
     * Header, query and body (the default) arrays are parsed; uri, status and any other type are
     * skipped entirely.
     */
    @Override
    protected void parse(ArrayImpl array, Log log) throws IGateException {
        switch (array.getFieldOptions().getProperty("FieldHttpType", "body")) { ////$NON-NLS-1$ ////$NON-NLS-2$
        case "header": ////$NON-NLS-1$
        case "query": ////$NON-NLS-1$
        case "body": ////$NON-NLS-1$
            super.parse(array, log);
            break;
        default:
            break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#doCompose(com.quaredex.igate.message.FieldImpl,
     * java.lang.Object)
     */
    @Override
    protected boolean doCompose(FieldImpl field, Object value) throws Exception {
        // A null value is dropped for a non-array field (negative index); an array element
        // continues and is stored as null.
        if (null == value) {
            if (0 > field.getArrayIndex()) {
                return false;
            }
        }

        // A codec takes precedence; otherwise numeric types go through encodingNumeric, Strings
        // pass unchanged, and any other type is not composed.
        String codecId = field.getCodecId();
        if (null != codecId) {
            value = encodingCodec(codecId, field, value);
        } else {
            switch (field.getFieldType()) {
            case Numeric:
            case Byte:
            case Short:
            case Int:
            case Long:
            case Float:
            case Double:
                if (null != value) {
                    value = encodingNumeric(field, (Numeric)value);
                }
                break;
            case String:
                break;
            default:
                return false;
            }
        }

        ValueObject target;
        // Picks the target map by the field's HTTP type; status is stored directly as
        // "status-code" text instead of in a map.
        switch (field.getFieldOptions().getProperty("FieldHttpType", "body")) { ////$NON-NLS-1$ ////$NON-NLS-2$
        case "uri": ////$NON-NLS-1$
            target = uri;
            break;
        case "header": ////$NON-NLS-1$
            target = header;
            break;
        case "query": ////$NON-NLS-1$
            target = query;
            break;
        case "status": ////$NON-NLS-1$
            valueObject.put("status-code", value.toString()); ////$NON-NLS-1$
            return true;
        case "body": ////$NON-NLS-1$
        default:
            // Body-typed fields need a body map; writing one marks the body for encoding in
            // getComposeValue.
            if (null != body) {
                target = body;
                composeBody = true;
            } else {
                return false;
            }
            break;
        }
        // Appending means array elements and repeated keys build up a ValueArray under the
        // FieldHttpName key.
        ServletMessageConverter.appendHeader(target, getQueryKey(field), null != value ? value.toString() : null);
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#doParse(com.quaredex.igate.message.FieldImpl)
     */
    @Override
    protected boolean doParse(FieldImpl field) throws Exception {
        Object value;
        // Header, query and body lookups ignore case through getHeaders; uri and status lookups
        // are exact.
        switch (field.getFieldOptions().getProperty("FieldHttpType", "body")) { ////$NON-NLS-1$ ////$NON-NLS-2$
        case "uri": ////$NON-NLS-1$
            value = uri.get(getQueryKey(field));
            break;
        case "header": ////$NON-NLS-1$
            value = ServletMessageConverter.getHeaders(header, getQueryKey(field));
            break;
        case "query": ////$NON-NLS-1$
            value = ServletMessageConverter.getHeaders(query, getQueryKey(field));
            break;
        case "status": ////$NON-NLS-1$
            value = valueObject.get("status-code"); ////$NON-NLS-1$
            break;
        case "body": ////$NON-NLS-1$
        default:
            if (null != body) {
                value = ServletMessageConverter.getHeaders(body, getQueryKey(field));
                if (null == value && overrideBody) {
                    value = ServletMessageConverter.getHeaders(query, getQueryKey(field));
                }
            } else {
                return false;
            }
            break;
        }

        if (null == value) {
            return false;
        }

        // An array index selects that element. A single stored value is accepted only at index 0,
        // so query "a=1" read at element 1 returns false. A non-array field holding several values
        // takes the first.
        if (0 <= field.getArrayIndex()) {
            if (value instanceof ValueArray) {
                value = ((ValueArray)value).get(field.getArrayIndex());
            } else if (0 < field.getArrayIndex()) {
                return false;
            }
        } else if (value instanceof ValueArray) {
            value = ((ValueArray)value).get(0);
        }

        String codecId = field.getCodecId();
        if (null != codecId) {
            // On the codec path the value is handed to decodingCodec and nothing is assigned here.
            decodingCodec(codecId, field, value);
        } else {
            switch (field.getFieldType()) {
            case Numeric:
            case Byte:
            case Short:
            case Int:
            case Long:
            case Float:
            case Double:
                if (null != value) {
                    value = decodingNumeric(field, (String)value);
                }
                break;
            case String:
                break;
            default:
                return false;
            }
            field.setValue(value);
        }

        // Returns the field's dirty flag after assignment rather than a plain true.
        return field.isDirty();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#encodingNumeric(com.quaredex.igate.message.Field,
     * com.quaredex.igate.util.Numeric)
     */
    @Override
    protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
        // Only the Numeric field type uses the superclass format; other numeric types become their
        // plain text, e.g. Int 42 gives "42".
        return Field.FieldType.Numeric == field.getFieldType() ? super.encodingNumeric(field, source) : source.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#decodingNumeric(com.quaredex.igate.message.Field,
     * java.lang.String)
     */
    @Override
    protected Numeric decodingNumeric(Field field, String source) throws IGateException {
        // Non-Numeric numeric types are decoded from plain text with NumericCodec rather than the
        // superclass decoder.
        return Field.FieldType.Numeric == field.getFieldType() ? super.decodingNumeric(field, source) : NumericCodec.decode(null, source, true, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#hasArraySize(com.quaredex.igate.message.Array)
     */
    @Override
    protected boolean hasArraySize(Array array) {
        // Always true, so every array size is taken from getArraySize.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.AbstractMessageConverter#getArraySize(com.quaredex.igate.message.Array)
     */
    @Override
    protected int getArraySize(Array array) throws IGateException {
        // An array's size is the number of values under its key in the map of its HTTP type;
        // body arrays may fall back to query as body fields do. A single value counts as 1.
        String key = getQueryKey(array);
        Object obj;
        // The default branch covers query and every other type, including uri and status, and
        // reads the query map by exact key only.
        switch (array.getFieldOptions().getProperty("FieldHttpType", "body")) { ////$NON-NLS-1$ ////$NON-NLS-2$
        case "header": ////$NON-NLS-1$
            obj = ServletMessageConverter.getHeaders(header, key);
            break;
        case "body": ////$NON-NLS-1$
            obj = null != body ? ServletMessageConverter.getHeaders(body, key) : null;
            if (null == obj && null != body && overrideBody) {
                obj = ServletMessageConverter.getHeaders(query, key);
            }
            break;
        default:
            obj = query.get(key);
            break;
        }
        if (null == obj) {
            return 0;
        }

        if (obj instanceof ValueArray) {
            return ((ValueArray)obj).size();
        }
        return 1;
    }

    /**
     * Replaces any existing body map with an empty one.
     */
    protected void createBody() {
        body = new ValueObject(false, true);
    }

    protected ValueObject getBody() {
        return body;
    }

    /**
     * The FieldHttpName option if set, else the field id.
     */
    protected String getQueryKey(Field field) {
        return field.getFieldOptions().getProperty("FieldHttpName", field.getId()); ////$NON-NLS-1$
    }

    /**
     * The pattern is taken from the meta, then the adapter; with no pattern, "uri" is left
     * untouched. Templates are built once per pattern and cached. For example, "/users/{id}" with
     * uri {id:"7"} gives "/users/7"; Spring's expand throws if a variable has no value.
     */
    protected void expandUriTemplate(PropertiedMeta meta) {
        String uriPattern = meta.getProperty(ServletMessageConverter.HTTP_URI_PATTERN, null);
        if (null == uriPattern) {
            uriPattern = getAdapter().getProperty(ServletMessageConverter.HTTP_URI_PATTERN, null);
        }
        if (null == uriPattern) {
            return;
        }

        UriTemplate uriTemplate = ServletMessageConverter.uriTemplateMap.get(uriPattern);
        if (null == uriTemplate) {
            uriTemplate = new UriTemplate(uriPattern);
            ServletMessageConverter.uriTemplateMap.put(uriPattern, uriTemplate);
        }

        valueObject.put("uri", uriTemplate.expand(uri.getValue()).toString()); ////$NON-NLS-1$
    }

    /**
     * Spring's match returns an empty map when the URI does not fit, leaving the uri map
     * unchanged. For example, "/users/{id}" against "/users/7" stores id=7.
     */
    protected void matchUriTemplate(PropertiedMeta meta) {
        String uriPattern = meta.getProperty(ServletMessageConverter.HTTP_URI_PATTERN, null);
        if (null == uriPattern) {
            uriPattern = getAdapter().getProperty(ServletMessageConverter.HTTP_URI_PATTERN, null);
        }
        if (null == uriPattern) {
            return;
        }

        UriTemplate uriTemplate = ServletMessageConverter.uriTemplateMap.get(uriPattern);
        if (null == uriTemplate) {
            uriTemplate = new UriTemplate(uriPattern);
            ServletMessageConverter.uriTemplateMap.put(uriPattern, uriTemplate);
        }

        for (Map.Entry<String, String> entry : uriTemplate.match((String)valueObject.get("uri")).entrySet()) { ////$NON-NLS-1$
            uri.put(entry.getKey(), entry.getValue());
        }
    }
}
