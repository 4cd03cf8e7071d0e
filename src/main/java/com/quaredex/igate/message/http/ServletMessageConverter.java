/*
 * Connects HTTP servlet messages to records. A UrlEncodedMessageConverter always handles the URI,
 * query, header and status parts, and an optional body converter from the subclass handles the
 * body. The constructor builds the head converter first, then initialize decides whether a body
 * converter exists; without one, the head converter gets its own form-urlencoded body map, filled
 * from the raw body bytes. Compose methods run the body converter and then the head converter.
 * Parse methods run the body converter first and hand its record to the head converter, so both
 * write into one record. The static helpers treat a ValueObject as a multi-valued map and share
 * one LRU cache of URI templates.
 */
package com.quaredex.igate.message.http;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.hc.core5.http.ContentType;
import org.springframework.web.util.UriTemplate;

/**
 * HTTP Servlet 연계를 위한 {@code MessageConverter} 클래스입니다.
 *
 */
public abstract  class ServletMessageConverter implements MessageConverter {
    public static final String HEADER_CONTENT_TYPE = "Content-Type"; ////$NON-NLS-1$
    public static final String HEADER_CONTENT_FORM_URL = "application/x-www-form-urlencoded"; ////$NON-NLS-1$
    /**
     * Property key for the URI template pattern, looked up first on the interface or service meta
     * and then on the adapter.
     */
    public static final String HTTP_URI_PATTERN = "http.uriPattern"; ////$NON-NLS-1$

    /**
     * Characters a URI path keeps unescaped (RFC 3986 unreserved, sub-delims, ':', '@', '/'),
     * for URLCodec.encodeUrl.
     */
    public static final BitSet URI_BITSET = new BitSet(256);

    static {
        // Bits are set only for the characters in this string; every other byte value up to 255
        // stays clear.
        for (char c : "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'()*+,;=:@/".toCharArray())
            URI_BITSET.set(c);
    }

    /**
     * Shared by every converter instance and keyed by pattern text; its capacity comes from the
     * system property igate.uriTemplate.cache, default 100, and the least recently used template
     * is dropped when it is full; the synchronized wrapper serialises each get and put made from
     * concurrent requests.
     */
    public static Map<String, UriTemplate> uriTemplateMap = Collections.synchronizedMap(new LRUMap(Integer.getInteger("igate.uriTemplate.cache", 100))); ////$NON-NLS-1$

    /**
     * Always set by the constructor before initialize runs, because initialize and parseBody both
     * call into it.
     */
    protected final UrlEncodedMessageConverter headMessageConverter;
    /**
     * Stays null when createBodyMessageConverter returns null or is not called; every delegating
     * method checks for null before using it.
     */
    protected HttpBodyMessageConverter bodyMessageConverter;
    /**
     * When non-null, getComposeValue writes it as the Accept header; nothing in this class assigns
     * it.
     */
    protected String accept;

    /**
     * Collapses a multi-valued entry to its first element, e.g. a header holding ["a","b"] yields
     * "a"; the casts expect entries to be a String or a ValueArray of Strings.
     */
    public static String getHeader(ValueObject header, String key) {
        Object value = getHeaders(header, key);
        if (null == value) {
            return null;
        }
        if (value instanceof String) {
            return (String)value;
        }
        return (String)((ValueArray)value).get(0);
    }

    /**
     * Tries the exact key first and only then scans every key case-insensitively, so
     * "content-type" finds "Content-Type"; the first match in key-set order wins, and the result
     * may be a String, a ValueArray or null.
     */
    public static Object getHeaders(ValueObject header, String key) {
        Object value = header.get(key);
        if (null == value) {
            for (String k : header.keySet(null)) {
                if (0 == k.compareToIgnoreCase(key)) {
                    value = header.get(k);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Matches the key exactly, unlike getHeaders. The first value is stored plainly and a second
     * one turns the entry into a ValueArray, e.g. appending "a" then "b" gives ["a","b"]. A stored
     * null reads back as absent, so the next append replaces it.
     */
    public static void appendHeader(ValueObject header, String key, String value) {
        Object old = header.get(key);
        if (null == old) {
            header.put(key, value);
            return;
        }

        ValueArray array;
        if (old instanceof ValueArray) {
            array = (ValueArray)old;
        } else {
            array = new ValueArray();
            header.put(key, array);
            array.add(old);
        }
        array.add(value);
    }

    /**
     * Matching keys are collected before any removal so the map is not changed while its key set
     * is being streamed; every case variant of the key is removed.
     */
    public static void removeHeader(ValueObject header, String key) {
        List<String> keys = new LinkedList<String>();
        header.keySet(null).stream().filter(k -> 0 == k.compareToIgnoreCase(key)).forEach(keys::add);
        keys.forEach(header::remove);
    }

    /**
     * Splits on '&' and URL-decodes each key and value with the charset's name; repeated keys
     * accumulate through appendHeader. A part with no '=' or with '=' first is stored whole and
     * undecoded with a null value. For example, "a=1&a=2&b" gives a=["1","2"] and b=null.
     */
    public static void parseUrlEncoded(ValueObject query, Charset charset, byte[] bytes) throws UnsupportedEncodingException {
        String enc = charset.name();
        String str = new String(bytes, charset);
        for (String queryPart : str.split("&")) { ////$NON-NLS-1$
            int eq = queryPart.indexOf('=');
            String key;
            String value;
            if (0 < eq) {
                key = queryPart.substring(0, eq);
                key = URLDecoder.decode(key, enc);
                value = queryPart.substring(eq + 1);
                value = URLDecoder.decode(value, enc);
                appendHeader(query, key, value);
            } else {
                appendHeader(query, queryPart, null);
            }
        }
    }

    /**
     * Every pair is written with a leading '&', and the assembly step below drops the first one. A
     * String value gives key=value, a ValueArray gives one pair per element with null elements
     * written as the bare key, and any other value, including null, gives the bare key.
     */
    public static byte[] composeUrlEncoded(Charset charset, ValueObject valueObject) throws UnsupportedEncodingException {
        String enc = charset.name();
        List<byte[]> valueParts = new LinkedList<byte[]>();
        for (String key : valueObject.keySet(null)) {
            Object v = valueObject.get(key);
            if (v instanceof String) {
                valueParts.add(new byte[] { '&' });
                valueParts.add(URLEncoder.encode(key, enc).getBytes(charset));
                valueParts.add(new byte[] { '=' });
                valueParts.add(URLEncoder.encode((String)v, enc).getBytes(charset));
            } else if (v instanceof ValueArray) {
                for (Object s : (ValueArray)v) {
                    valueParts.add(new byte[] { '&' });
                    valueParts.add(URLEncoder.encode(key, enc).getBytes(charset));
                    if (null != s) {
                        valueParts.add(new byte[] { '=' });
                        valueParts.add(URLEncoder.encode((String)s, enc).getBytes(charset));
                    }
                }
            } else {
                valueParts.add(new byte[] { '&' });
                valueParts.add(URLEncoder.encode(key, enc).getBytes(charset));
            }
        }

        // Starts at -1 to account for the leading '&' that is skipped, e.g. parts "&","a","=","1"
        // sum to 4 bytes and yield the 3-byte "a=1"; an empty map leaves -1 and the method returns
        // null.
        int count = -1;
        for (byte[] item : valueParts) {
            count += item.length;
        }

        if (0 < count) {
            Iterator<byte[]> iter = valueParts.iterator();
            byte[] value = new byte[count];
            count = 0;
            // Discards the first '&' part, matching the -1 start of count.
            iter.next();
            while (iter.hasNext()) {
                byte[] item = iter.next();
                System.arraycopy(item, 0, value, count, item.length);
                count += item.length;
            }
            return value;

        }
        return null;
    }

    /**
     * Parses only when the Content-Type header is absent or its MIME type equals
     * application/x-www-form-urlencoded; any other type returns without touching query. The
     * charset comes from the Content-Type parameter, else from the adapter, and the "body" entry
     * must be a byte array.
     */
    public static void parseUrlEncodedBody(ValueObject query, Adapter adapter, ValueObject valueObject) throws UnsupportedEncodingException {
        Charset charset = null;
        ValueObject header = (ValueObject)valueObject.get("header"); ////$NON-NLS-1$
        if (null != header) {
            String contentType = getHeader(header, HEADER_CONTENT_TYPE);
            if (null != contentType) {
                ContentType headerContentType = ContentType.parseLenient(contentType);
                if (!HEADER_CONTENT_FORM_URL.equals(headerContentType.getMimeType())) {
                    return;
                }
                charset = headerContentType.getCharset();
            }
        }

        if (null == charset) {
            charset = Charset.forName(adapter.getCharset());
        }
        parseUrlEncoded(query, charset, (byte[])valueObject.get("body")); ////$NON-NLS-1$
    }

    /**
     * With null data an empty ValueObject is used and there is no body; otherwise the body counts
     * only when it is a non-empty byte array. Overrides of createHeadMessageConverter and
     * initialize run here, before any subclass field initializers.
     */
    public ServletMessageConverter(Adapter adapter, Object data) throws Exception {
        ValueObject valueObject;
        Object bodyValue;
        if (null == data) {
            valueObject = new ValueObject(false, false);
            bodyValue = null;
        } else {
            valueObject = (ValueObject)data;
            bodyValue = valueObject.get("body"); ////$NON-NLS-1$
            if (!(bodyValue instanceof byte[]) || 0 == ((byte[])bodyValue).length) {
                bodyValue = null;
            }
        }

        headMessageConverter = createHeadMessageConverter(adapter, valueObject);
        initialize(adapter, data, valueObject, bodyValue);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#getMediaType()
     */
    @Override
    public String getMediaType() {
        // The body converter's media type wins when one exists; otherwise the head converter
        // reports "urlEncoded".
        return null != bodyMessageConverter ? bodyMessageConverter.getMediaType() : headMessageConverter.getMediaType();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#getAdapter()
     */
    @Override
    public Adapter getAdapter() {
        return headMessageConverter.getAdapter();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#getRecord()
     */
    @Override
    public Record getRecord() {
        // The record is owned by the head converter, and the parse methods below replace it with
        // the body converter's record.
        return headMessageConverter.getRecord();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#setRecord(com.quaredex.igate.message.Record)
     */
    @Override
    public void setRecord(Record record) {
        headMessageConverter.setRecord(record);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#composeInterfaceRequest(com.quaredex.igate.repository.meta.Interface,
     * com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void composeInterfaceRequest(Interface interfaceMeta, Record record, Log log) throws IGateException {
        // The flag is true for requests and false for responses. The body converter composes
        // first, then the head converter writes its own fields and, for requests, expands the URI
        // template.
        setPropertiedMeta(interfaceMeta, true);
        if (null != bodyMessageConverter) {
            bodyMessageConverter.composeInterfaceRequest(interfaceMeta, record, log);
        }
        headMessageConverter.composeInterfaceRequest(interfaceMeta, record, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#composeInterfaceResponse(com.quaredex.igate.repository.meta.Interface,
     * com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void composeInterfaceResponse(Interface interfaceMeta, Record record, Log log) throws IGateException {
        setPropertiedMeta(interfaceMeta, false);
        if (null != bodyMessageConverter) {
            bodyMessageConverter.composeInterfaceResponse(interfaceMeta, record, log);
        }
        headMessageConverter.composeInterfaceResponse(interfaceMeta, record, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#composeServiceRequest(com.quaredex.igate.repository.meta.Service,
     * com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void composeServiceRequest(Service service, Record record, Log log) throws IGateException {
        setPropertiedMeta(service, true);
        if (null != bodyMessageConverter) {
            bodyMessageConverter.composeServiceRequest(service, record, log);
        }
        headMessageConverter.composeServiceRequest(service, record, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#composeServiceResponse(com.quaredex.igate.repository.meta.Service,
     * com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void composeServiceResponse(Service service, Record record, Log log) throws IGateException {
        setPropertiedMeta(service, false);
        if (null != bodyMessageConverter) {
            bodyMessageConverter.composeServiceResponse(service, record, log);
        }
        headMessageConverter.composeServiceResponse(service, record, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#compose(com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void compose(Record record, Log log) throws IGateException {
        // Only the four meta-specific compose methods are supported.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.MessageConverter#parseInterfaceRequest(com.quaredex.igate.repository.meta.Interface,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseInterfaceRequest(Interface interfaceMeta, Log log) throws IGateException {
        // The finally block hands the body converter's record to the head converter even if the
        // body parse throws, so getRecord reflects what was parsed. On success the head converter
        // then adds URI, query and header fields to that same record.
        setPropertiedMeta(interfaceMeta, true);
        if (null != bodyMessageConverter) {
            try {
                bodyMessageConverter.parseInterfaceRequest(interfaceMeta, log);
            } finally {
                Record record = bodyMessageConverter.getRecord();
                headMessageConverter.setRecord(record);
            }
        }
        return headMessageConverter.parseInterfaceRequest(interfaceMeta, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.MessageConverter#parseInterfaceResponse(com.quaredex.igate.repository.meta.Interface,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseInterfaceResponse(Interface interfaceMeta, Log log) throws IGateException {
        setPropertiedMeta(interfaceMeta, false);
        if (null != bodyMessageConverter) {
            try {
                bodyMessageConverter.parseInterfaceResponse(interfaceMeta, log);
            } finally {
                Record record = bodyMessageConverter.getRecord();
                headMessageConverter.setRecord(record);
            }
        }
        return headMessageConverter.parseInterfaceResponse(interfaceMeta, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.MessageConverter#parseServiceRequest(com.quaredex.igate.repository.meta.Service,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseServiceRequest(Service service, Log log) throws IGateException {
        setPropertiedMeta(service, true);
        if (null != bodyMessageConverter) {
            try {
                bodyMessageConverter.parseServiceRequest(service, log);
            } finally {
                Record record = bodyMessageConverter.getRecord();
                headMessageConverter.setRecord(record);
            }
        }
        return headMessageConverter.parseServiceRequest(service, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.MessageConverter#parseServiceResponse(com.quaredex.igate.repository.meta.Service,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseServiceResponse(Service service, Log log) throws IGateException {
        setPropertiedMeta(service, false);
        if (null != bodyMessageConverter) {
            try {
                bodyMessageConverter.parseServiceResponse(service, log);
            } finally {
                Record record = bodyMessageConverter.getRecord();
                headMessageConverter.setRecord(record);
            }
        }
        return headMessageConverter.parseServiceResponse(service, log);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.MessageConverter#parseInterfaceFileProtocol(com.quaredex.igate.repository.meta.Interface,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseInterfaceFileProtocol(Interface interfaceMeta, Log log) throws IGateException {
        // Not supported for HTTP exchanges.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.quaredex.igate.message.MessageConverter#parseServiceFileProtocol(com.quaredex.igate.repository.meta.Service,
     * org.apache.commons.logging.Log)
     */
    @Override
    public Record parseServiceFileProtocol(Service service, Log log) throws IGateException {
        throw new UnsupportedOperationException();
    }

    /**
     * Starts from the head converter's map, which always carries "query" and "header" entries, so
     * the header cast holds. When a body converter exists, the head converter has no body map of
     * its own. Its Content-Type and body bytes are therefore the only ones set.
     */
    @Override
    public Object getComposeValue() throws IGateException {
        ValueObject valueObject;
        valueObject = (ValueObject)headMessageConverter.getComposeValue();
        if (null != accept) {
            ((ValueObject)valueObject.get("header")).put("Accept", accept); ////$NON-NLS-1$ ////$NON-NLS-2$
        }
        if (null != bodyMessageConverter) {
            ((ValueObject)valueObject.get("header")).put(HEADER_CONTENT_TYPE, bodyMessageConverter.getContentType()); ////$NON-NLS-1$
            valueObject.put("body", bodyMessageConverter.getComposeValue()); ////$NON-NLS-1$
        }
        return valueObject;
    }

    @Override
    public Object getParseData() {
        // The same ValueObject that was passed to the constructor, or the empty one created for
        // null data.
        return headMessageConverter.getParseData();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#dump()
     */
    @Override
    public String dump() throws IGateException {
        // The newline is added only when the head part printed something, so a dump with no head
        // lines starts directly with "Body =>".
        String dump = headMessageConverter.dump();
        if (null != bodyMessageConverter) {
            if (!dump.isEmpty()) {
                dump += '\n';
            }
            dump += "Body => \n" + bodyMessageConverter.dump(); ////$NON-NLS-1$
        }
        return dump;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#createRecord(java.lang.String, char)
     */
    @Override
    public RecordImpl createRecord(String recordId, char type) throws IGateException {
        return headMessageConverter.createRecord(recordId, type);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.quaredex.igate.message.MessageConverter#parse(com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
     */
    @Override
    public void parse(Record record, Log log) throws IGateException {
        // Body fields are parsed before head fields, as in the meta-specific parse methods.
        if (null != bodyMessageConverter) {
            bodyMessageConverter.parse(record, log);
        }
        headMessageConverter.parse(record, log);
    }

    /**
     * {@code ServletMessageConverter} 초기화. 본문이 없거나 본문 변환기가 없으면 urlEncoded 본문을 사용합니다.
     *
     * @param adapter
     * @param data
     * @param valueObject
     * @param bodyValue
     * @throws Exception
     */
    protected void initialize(Adapter adapter, Object data, ValueObject valueObject, Object bodyValue) throws Exception {
        // A body converter is requested when data is null or body bytes exist. Data with an absent
        // or empty body skips it and falls back to the head's form body map. If the subclass
        // returns null while bytes exist, those bytes are parsed as a URL-encoded form.
        if (null == data || null != bodyValue) {
            bodyMessageConverter = createBodyMessageConverter(adapter, valueObject);
        }
        if (null == bodyMessageConverter) {
            headMessageConverter.createBody();
            if (null != bodyValue) {
                parseBody(valueObject);
            }
        }
    }

    /**
     * May return null, which makes initialize fall back to the head converter's URL-encoded body.
     */
    protected abstract HttpBodyMessageConverter createBodyMessageConverter(Adapter adapter, ValueObject valueObject) throws Exception;

    /**
     * Override to supply a subclass of the head converter; it is called from the constructor.
     */
    protected UrlEncodedMessageConverter createHeadMessageConverter(Adapter adapter, ValueObject valueObject) {
        return new UrlEncodedMessageConverter(adapter, valueObject);
    }

    /**
     * Fills the head converter's body map, so createBody must already have run, as initialize
     * ensures.
     */
    protected void parseBody(ValueObject valueObject) throws Exception {
        parseUrlEncodedBody(headMessageConverter.getBody(), getAdapter(), valueObject);
    }
}
