/*
 * Converts between the framework's Record, Array and Field message tree and a Jackson JsonNode
 * tree, building JSON on compose and reading values out of it on parse. The base class walks the
 * message definition through super.compose and super.parse. These overrides move a cursor,
 * position, into each nested object or array and restore it afterwards, so each field reads or
 * writes at the current level. While composing, fieldValueCount tracks whether a scope produced
 * any non-null value, so that empty records, arrays and null fields can be left out under the
 * eliminate flags. Object mappers are cached per concrete subclass, one compact mapper for
 * transport and one indented mapper for dumps.
 */
package com.quaredex.igate.message.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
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
import com.quaredex.igate.util.PatternUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.logging.Log;

@SuppressWarnings("all")
public class JsonMessageConverter extends AbstractMessageConverter {
	public static final String MEDIA_JSON = "json";

	public static final String REAL_AS_BIG_DECIMAL = "converter.json.realAsBigDecimal";
	public static final String INTS_AS_BIG_INTEGER = "converter.json.intsAsBigInteger";

	/**
	 * Lookup uses the value's exact runtime class, so a subclass of a listed type finds no entry.
	 * Timestamp becomes a text node formatted by PatternUtils.dateFormatConverter.
	 */
	private static final Map<Class<?>, Function<Object, ValueNode>> toValueNode;

	static {
		toValueNode = new HashMap<>();
		toValueNode.put(Byte.class, (v) -> JsonNodeFactory.instance.numberNode((Byte) v));
		toValueNode.put(Short.class, (v) -> JsonNodeFactory.instance.numberNode((Short) v));
		toValueNode.put(Integer.class, (v) -> JsonNodeFactory.instance.numberNode((Integer) v));
		toValueNode.put(Long.class, (v) -> JsonNodeFactory.instance.numberNode((Long) v));
		toValueNode.put(Float.class, (v) -> JsonNodeFactory.instance.numberNode((Float) v));
		toValueNode.put(Double.class, (v) -> JsonNodeFactory.instance.numberNode((Double) v));
		toValueNode.put(Boolean.class, (v) -> JsonNodeFactory.instance.booleanNode((Boolean) v));
		toValueNode.put(BigInteger.class, (v) -> JsonNodeFactory.instance.numberNode((BigInteger) v));
		toValueNode.put(BigDecimal.class, (v) -> JsonNodeFactory.instance.numberNode((BigDecimal) v));
		toValueNode.put(String.class, (v) -> JsonNodeFactory.instance.textNode((String) v));
		toValueNode.put(Timestamp.class, (v) -> JsonNodeFactory.instance.textNode(PatternUtils.dateFormatConverter.format((Date) v)));
	}

	/**
	 * Java null maps to null and not to a JSON null node; callers substitute nullNode themselves.
	 * A class with no entry is cast to ValueNode, so it must already be one; for example Integer 5
	 * becomes a numeric node holding 5.
	 */
	public static ValueNode toValueNode(Object value) {
		if (null == value) {
			return null;
		}
		Function<Object, ValueNode> toValueNodeInst = toValueNode.get(value.getClass());
		return (null != toValueNodeInst) ? toValueNodeInst.apply(value) : (ValueNode) value;
	}

	/**
	 * Scalars become plain Java values, and the number type follows the mapper's features
	 * (BigDecimal when REAL_AS_BIG_DECIMAL is on). Objects and arrays are returned as the node
	 * itself.
	 */
	public static Object fromValueNode(JsonNode jsonNode) {
		if (jsonNode.isNull()) {
			return null;
		} else if (jsonNode.isTextual()) {
			return jsonNode.textValue();
		} else if (jsonNode.isNumber()) {
			return jsonNode.numberValue();
		} else if (jsonNode.isBoolean()) {
			return jsonNode.booleanValue();
		}
		return jsonNode;
	}

	/**
	 * Exactly one of objectNode and arrayNode is set. For an array, each element parse takes the
	 * next item from the shared iterator, so elements are consumed strictly in order.
	 */
	protected static class Position {
		public final ObjectNode objectNode;
		public final ArrayNode arrayNode;
		public final Iterator<JsonNode> iterator;

		public Position(ObjectNode objectNode) {
			this.objectNode = objectNode;
			arrayNode = null;
			iterator = null;
		}

		public Position(ArrayNode arrayNode) {
			objectNode = null;
			this.arrayNode = arrayNode;
			iterator = arrayNode.elements();
		}
	}

	/**
	 * The first instance of a class builds the mapper from its own adapter properties, and later
	 * instances of that class reuse it.
	 */
	private static final Map<Class<? extends JsonMessageConverter>, ObjectMapper> objectMapperTranMap = new ConcurrentHashMap<>();
	private static final Map<Class<? extends JsonMessageConverter>, ObjectMapper> objectMapperDumpMap = new ConcurrentHashMap<>();

	/**
	 * Holds the parsed input, or on compose the object created for the outermost record.
	 */
	protected JsonNode root;
	/**
	 * Null means the traversal is at the top level, outside any record.
	 */
	protected Position position;

	/**
	 * Counts non-null field values written in the current scope, plus nested scopes that wrote
	 * any. It is saved and reset on entry to each nested compose and restored on exit.
	 */
	protected int fieldValueCount = 0;
	/**
	 * When true, an empty record, an empty array or a null field is omitted unless it is marked
	 * required.
	 */
	protected boolean eliminateRecord = true;
	protected boolean eliminateArray = true;
	protected boolean eliminateField = true;

	public JsonMessageConverter(Adapter adapter, Object data) throws IOException {
		super(adapter);
		this.root = parseJson(null, data);
	}

	/**
	 * The explicit charset overrides the adapter's charset, and only for byte[] input.
	 */
	public JsonMessageConverter(Adapter adapter, Object data, Charset charset) throws IOException {
		super(adapter);
		this.root = parseJson(charset, data);
	}

	@Override
	public String getMediaType() {
		return MEDIA_JSON;
	}

	@Override
	public Object getComposeValue() {
		try {
			// Serializes the root without indentation, then encodes it in the adapter's charset.
			return getObjectMapper(false).writeValueAsString(root).getBytes(adapter.getCharset());
		} catch (UnsupportedEncodingException | JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object getParseData() {
		return root;
	}

	@Override
	public String dump() throws IGateException {
		try {
			return getObjectMapper(true).writeValueAsString(root);
		} catch (Throwable th) {
			// Any failure, including unchecked ones, is reported as EGCM0076 with the cause's
			// message.
			throw new IGateException(th, "EGCM0076", "[EGCM0076] Fail to dump : {0}", new Object[] { th.getMessage() });
		}
	}

	@Override
	public void compose(Record record, Log log) throws IGateException {
		Position parent = position;
		int parentFieldValueCount = fieldValueCount;
		ObjectNode current;
		boolean individual;

		// A 'v' record gets its own object only at the top level; when nested, current is null,
		// the cursor stays on the parent and its fields land in the parent's object.
		if ('v' == record.getType()) {
			current = addIndividualPosition(record);
			individual = true;
		} else {
			current = createObjectNode(record);
			individual = false;
		}
		if (null != current) {
			position = new Position(current);
		}
		fieldValueCount = 0;
		try {
			super.compose(record, log);
			if (individual) {
				if (0 < fieldValueCount) {
					parentFieldValueCount++;
				} else if (eliminateRecord) {
					removeIndividualPosition(record, parent, current);
				}
			} else {
				// An array element record is always appended so element positions stay aligned. A
				// named record is attached only if it has content, elimination is off, or it is
				// required. A top-level record has no parent and is already root.
				if (0 <= record.getArrayIndex()) {
					parent.arrayNode.add(current);
				} else if ((null != parent) && ((0 < fieldValueCount) || !eliminateRecord || record.isRequired())) {
					parent.objectNode.set(getName(record), current);
				}
				if (0 < fieldValueCount) {
					parentFieldValueCount++;
				}
			}
		} finally {
			// Runs even when composing throws, so the caller's cursor and count are never left
			// pointing into the child.
			fieldValueCount = parentFieldValueCount;
			position = parent;
		}
	}

	@Override
	public void parse(Record record, Log log) throws IGateException {
		Position parent = position;
		ObjectNode current;

		if ('v' == record.getType()) {
			current = getIndividualPosition(record);
		} else if (null == position) {
			current = getRootNode();
		} else {
			// An array element consumes the next iterator item. If that item is not an object, the
			// record is skipped but the item stays consumed.
			JsonNode node = (0 <= record.getArrayIndex()) ? position.iterator.next() : position.objectNode.get(getName(record));
			if (!(node instanceof ObjectNode)) {
				return;
			} else {
				current = (ObjectNode) node;
			}
		}
		if (null != current) {
			position = new Position(current);
		}
		try {
			super.parse(record, log);
		} finally {
			position = parent;
		}
	}

	@Override
	protected void compose(ArrayImpl array, Log log) throws IGateException {
		Position parent = position;
		int parentFieldValueCount = fieldValueCount;
		// The size only sets the initial capacity. Elements are appended by the nested composes
		// that follow.
		position = new Position(JsonNodeFactory.instance.arrayNode(array.getSize()));
		fieldValueCount = 0;
		try {
			super.compose(array, log);
			if (0 < fieldValueCount) {
				parentFieldValueCount++;
			}
			// Assumes the enclosing position is an object, since arrays are attached by name.
			if ((0 < fieldValueCount) || !eliminateArray || array.isRequired()) {
				parent.objectNode.set(getName(array), position.arrayNode);
			}
		} finally {
			fieldValueCount = parentFieldValueCount;
			position = parent;
		}
	}

	@Override
	protected void parse(ArrayImpl array, Log log) throws IGateException {
		// A missing or non-array node leaves the array unparsed.
		JsonNode node = position.objectNode.get(getName(array));
		if (node instanceof ArrayNode) {
			Position parent = position;
			position = new Position((ArrayNode) node);
			try {
				super.parse(array, log);
			} finally {
				position = parent;
			}
		}
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {
		int arrayIndex = field.getArrayIndex();
		// Array elements are never skipped. A null element is written as JSON null so later
		// indices do not shift.
		if ((null == value) && (0 > arrayIndex) && eliminateField && !field.isRequired()) {
			return false;
		} else {
			JsonNode nodeValue;
			String codecId = field.getCodecId();
			if (null != codecId) {
				nodeValue = toValueNode(encodingCodec(codecId, field, value));
			} else {
				switch (field.getFieldType()) {
				case Byte:
				case Short:
				case Int:
				case Long:
				case Float:
				case Double:
				case Numeric:
					// For Byte through Double this yields a plain Number through the
					// encodingNumeric override below; only the Numeric type goes through the base
					// encoding.
					nodeValue = toValueNode((null != value) ? encodingNumeric(field, (Numeric) value) : null);
					break;
				case String:
				case Boolean:
					nodeValue = toValueNode(value);
					break;
				case Raw:
					// A JsonNode value is embedded as is, which allows whole subtrees.
					nodeValue = (value instanceof JsonNode) ? (JsonNode) value : toValueNode(value);
					break;
				default:
					return false;
				}
			}
			if (0 <= arrayIndex) {
				position.arrayNode.add((null != nodeValue) ? nodeValue : (JsonNode) JsonNodeFactory.instance.nullNode());
			} else {
				position.objectNode.set(getName(field), (null != nodeValue) ? nodeValue : (JsonNode) JsonNodeFactory.instance.nullNode());
			}
			// A required null field is written as JSON null but does not count as content, so it
			// alone does not keep its record from being eliminated.
			if (null != nodeValue) {
				fieldValueCount++;
			}
		}
		return true;
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {
		Object value;

		if (0 <= field.getArrayIndex()) {
			value = fromValueNode(position.iterator.next());
		} else {
			JsonNode jsonNode = position.objectNode.get(getName(field));
			if (null == jsonNode) {
				// An absent key leaves the field untouched. An explicit JSON null goes on and sets
				// the field to null.
				return false;
			}
			value = fromValueNode(jsonNode);
		}

		String codecId = field.getCodecId();
		if (null != codecId) {
			// The codec path sets the field itself, so setValue below is not reached.
			decodingCodec(codecId, field, value);
		} else {
			switch (field.getFieldType()) {
			case Byte:
			case Short:
			case Int:
			case Long:
			case Float:
			case Double:
				// Numeric text is decoded by NumericCodec, and a boolean becomes 1 or 0; for
				// example true read into an Int field gives 1.
				if (value instanceof String) {
					value = NumericCodec.decode(null, (String) value, true, false);
				} else if (value instanceof Boolean) {
					value = (Boolean) value ? 1 : 0;
				}
				break;
			case Numeric:
				if (value instanceof String) {
					value = decodingNumeric(field, (String) value);
				} else if (value instanceof Boolean) {
					value = decodingNumeric(field, (Boolean) value ? "1" : "0");
				}
				break;
			case String:
			case Boolean:
			case Raw:
				break;
			default:
				return false;
			}

			field.setValue(value);
		}
		// Reports whether the field's value changed, not just whether it was found.
		return field.isDirty();
	}

	@Override
	protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
		// Only Numeric fields use the base encoding; primitive numeric types become a plain
		// Number.
		return (Field.FieldType.Numeric == field.getFieldType()) ? super.encodingNumeric(field, source) : source.toNumber();
	}

	@Override
	protected boolean hasArraySize(Array array) {
		// JSON arrays always carry their own length, so no separate size field is needed.
		return true;
	}

	@Override
	protected int getArraySize(Array array) throws IGateException {
		// Reads the array under the cursor, so position must currently hold an array.
		return position.arrayNode.size();
	}

	protected JsonNode parseJson(Charset charset, Object value) throws IOException {
		// Null input leaves root null, which is the starting state for composing. A non-null
		// object that is neither byte[] nor String is taken as an already parsed JsonNode.
		if (null != value) {
			if (value instanceof byte[]) {
				return getObjectMapper(false).readTree(new StringReader(new String((byte[]) value, (null != charset) ? charset : Charset.forName(adapter.getCharset()))));
			} else if (value instanceof String) {
				return getObjectMapper(false).readTree(new StringReader((String) value));
			} else {
				return (JsonNode) value;
			}
		}
		return null;
	}

	protected ObjectMapper getObjectMapper(boolean isDump) {
		// Keyed by getClass(), so a subclass overriding createObjectMapper gets its own cached
		// mapper.
		ObjectMapper objectMapper = isDump ? objectMapperDumpMap.get(getClass()) : objectMapperTranMap.get(getClass());
		if (null == objectMapper) {
			objectMapper = createObjectMapper(isDump);
			if (isDump) {
				objectMapperDumpMap.put(getClass(), objectMapper);
			} else {
				objectMapperTranMap.put(getClass(), objectMapper);
			}
		}
		return objectMapper;
	}

	protected ObjectMapper createObjectMapper(boolean isDump) {
		ObjectMapper mapper = new ObjectMapper();
		// Both properties default to false. Floats then parse as BigDecimal and are written
		// without exponent notation, and integers parse as BigInteger.
		if (adapter.getProperty(REAL_AS_BIG_DECIMAL, false)) {
			mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
			mapper.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
		}
		if (adapter.getProperty(INTS_AS_BIG_INTEGER, false)) {
			mapper.enable(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS);
		}
		if (isDump) {
			mapper.enable(SerializationFeature.INDENT_OUTPUT);
		}
		return mapper;
	}

	protected ObjectNode createObjectNode(Field field) {
		ObjectNode objectNode = getObjectMapper(false).createObjectNode();
		// At the top level the new object replaces root, discarding any parsed input.
		if (null == position) {
			root = objectNode;
		}
		return objectNode;
	}

	protected ObjectNode getRootNode() {
		return (ObjectNode) root;
	}

	protected String getName(Field field) {
		// The JSON key comes from the FieldJsonName option, falling back to the field id.
		return field.getFieldOptions().getProperty("FieldJsonName", field.getId());
	}

	protected ObjectNode getIndividualPosition(Record record) {
		// Only a top-level individual record gets a position. Nested ones return null so they
		// share the parent's object.
		return (null == position) ? getRootNode() : null;
	}

	protected ObjectNode addIndividualPosition(Record record) {
		return (null == position) ? createObjectNode(record) : null;
	}

	protected void removeIndividualPosition(Record record, Position parent, ObjectNode current) {
	}
}
