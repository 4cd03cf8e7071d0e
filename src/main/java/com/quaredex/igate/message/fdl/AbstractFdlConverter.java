/*
 * Converts between the gateway's record, array and field model and a WebT FDL field buffer, in
 * both directions. The record-level and array-level compose and parse methods save the current
 * Position and value counter, install a new one, hand off to the inherited traversal, and restore
 * both in a finally block, so nesting unwinds like a stack. doCompose and doParse then write or
 * read a single element at whatever Position is current, with FDL keys resolved through the key
 * table the subclass supplies. While composing, fieldValueCount lets empty arrays, and empty
 * individual records through a hook, be dropped.
 */
package com.quaredex.igate.message.fdl;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.AbstractMessageConverter;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.Numeric;

import java.util.Enumeration;

import org.apache.commons.logging.Log;

import tmax.webt.WebtFDLKeyTable;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtFieldElementImpl;

public abstract class AbstractFdlConverter extends AbstractMessageConverter {

	public static final String MEDIA_FDL = "fdl";

	/**
	 * Holds either a field buffer (record level) or a multi-element field (array level); the
	 * constructor used leaves the other member null.
	 */
	protected static class Position {
		public final WebtFieldBuffer webtFieldBuffer;
		public final WebtField webtField;

		public Position(WebtFieldBuffer webtFieldBuffer) {
			this.webtFieldBuffer = webtFieldBuffer;
			this.webtField = null;
		}

		public Position(WebtField webtField) {
			this.webtFieldBuffer = null;
			this.webtField = webtField;
		}
	}

	/**
	 * Supplied by the subclass once at construction and used for every name-to-key and key-to-name
	 * lookup.
	 */
	protected final WebtFDLKeyTable webtFDLKeyTable;
	/**
	 * The buffer handed in for parsing, or the one created by createFDL when composing the
	 * top-level record.
	 */
	protected WebtFieldBuffer root;
	protected Position position;
	/**
	 * Counts non-null values written at the current nesting level; each nested record or array
	 * resets it and restores the parent's count afterwards.
	 */
	protected int fieldValueCount = 0;
	protected boolean eliminateRecord = true;
	protected boolean eliminateArray = true;
	protected boolean eliminateField = true;

	/**
	 * getWebtFDLKeyTable runs from this constructor, before any subclass field initialisers; a
	 * null data object is allowed and simply skips the charset setup.
	 */
	public AbstractFdlConverter(Adapter adapter, Object data) {
		super(adapter);
		this.webtFDLKeyTable = getWebtFDLKeyTable();
		this.root = (WebtFieldBuffer) data;
		if (null != root) {
			root.setDefaultCharset(adapter.getCharset());
		}
	}

	@Override
	public String getMediaType() {
		return MEDIA_FDL;
	}

	@Override
	public Object getComposeValue() {
		return root;
	}

	@Override
	public Object getParseData() {
		return root;
	}

	@Override
	public String dump() throws IGateException {
		try {
			return dump(root, " ", "");
		} catch (Throwable t) {
			throw new IGateException(t, "EGCM0076", "[EGCM0076] Fail to dump : {0}", new Object[] { t.getMessage() });
		}
	}

	@Override
	public void compose(Record record, Log log) throws IGateException {
		// Both branches return a new buffer only when no position is set yet (top level), so in
		// this class nested records keep writing into their parent's buffer.
		Position parent = this.position;
		int parentFieldValueCount = fieldValueCount;
		WebtFieldBuffer current = null;
		boolean individual;
		// 'v' : individual record type
		if ('v' == record.getType()) {
			current = addIndividualPosition(record);
			individual = true;
		} else {
			current = createFDL(record);
			individual = false;
		}

		if (null != current) {
			this.position = new Position(current);
		}

		// Reset so the check after super.compose sees only this record's own values.
		fieldValueCount = 0;
		try {
			super.compose(record, log);
			// A non-empty child adds exactly one to its parent's count, not its total: a record
			// writing three values bumps the parent by one.
			if (individual) {
				if (0 < fieldValueCount) {
					++parentFieldValueCount;
				} else if (eliminateRecord) {
					// A top-level individual record has no parent, so nothing is removed.
					if (null != parent) {
						removeIndividualPosition(record, parent.webtFieldBuffer, current);
					}
				}
			} else {
				if (0 < fieldValueCount) {
					++parentFieldValueCount;
				}
			}
		} finally {
			// Runs even on failure, so a thrown exception never leaves the converter pointing at a
			// child position.
			fieldValueCount = parentFieldValueCount;
			this.position = parent;
		}
	}

	@Override
	public void parse(Record record, Log log) throws IGateException {
		// A non-individual record gets the root buffer only at top level; nested ones get null and
		// keep reading from the parent's position.
		Position parent = this.position;
		WebtFieldBuffer current;
		if ('v' == record.getType()) {
			current = getIndividualPosition(record);
		} else {
			if (null == position) {
				current = getRootFDL();
			} else {
				current = null;
			}
		}

		if (null != current) {
			position = new Position(current);
		}

		try {
			super.parse(record, log);
		} finally {
			this.position = parent;
		}
	}

	@Override
	protected void compose(ArrayImpl array, Log log) throws IGateException {
		Position parent = this.position;
		int parentFieldValueCount = fieldValueCount;
		// One FDL field keyed by the array's id is created under the parent buffer; each element
		// is later inserted into it by index in doCompose.
		this.position = new Position(parent.webtFieldBuffer.createField(getFdlFieldId(parent.webtFieldBuffer, array)));
		fieldValueCount = 0;
		try {
			super.compose(array, log);
			if (0 < fieldValueCount) {
				++parentFieldValueCount;
			} else if (eliminateArray) {
				// An empty array field is removed only when elimination is on and the array is not
				// required.
				if (!array.isRequired()) {
					parent.webtFieldBuffer.removeField(position.webtField.getFieldKey());
				}
			}
		} finally {
			fieldValueCount = parentFieldValueCount;
			this.position = parent;
		}
	}

	@Override
	protected void parse(ArrayImpl array, Log log) throws IGateException {
		// When the buffer has no field for this array, the whole array is skipped and its fields
		// keep their current values.
		WebtField webtField = position.webtFieldBuffer.getField(getFdlFieldId(position.webtFieldBuffer, array));
		if (null == webtField) {
			return;
		}
		Position parent = this.position;
		this.position = new Position(webtField);
		try {
			super.parse(array, log);
		} finally {
			this.position = parent;
		}
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {
		int arrayIndex = field.getArrayIndex();
		// Writes when there is a value, when the field is an array element (keeping element
		// indexes aligned), when elimination is off, or when the field is required; otherwise
		// nothing is written and false is returned.
		if (null != value || 0 <= arrayIndex || !eliminateField || field.isRequired()) {
			String codecId = field.getCodecId();
			if (null != codecId) {
				value = encodingCodec(codecId, field, value);
			} else {
				switch (field.getFieldType()) {
				case Numeric:
				case Short:
				case Int:
				case Long:
				case Float:
				case Double:
					// Null numerics are written as null without encoding.
					if (null != value) {
						value = encodingNumeric(field, (Numeric) value);
					}
					break;
				case String:
				case Raw:
					break;
				default:
					return false;
				}
			}

			// Array elements go into the current array field at their index; a scalar field gets
			// its own new FDL field with the value as element 0.
			if (0 <= arrayIndex) {
				position.webtField.insert(value, arrayIndex);
			} else {
				position.webtFieldBuffer.createField(getFdlFieldId(position.webtFieldBuffer, field)).insert(value, 0);
			}
			// Only non-null values count, so a required field written as null does not keep an
			// otherwise empty parent alive.
			if (null != value) {
				++fieldValueCount;
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {
		int arrayIndex = field.getArrayIndex();
		WebtFieldElement webtFieldElement;
		// Array elements are read by index from the current array field; scalar fields read
		// element 0 of their own FDL field.
		if (0 <= arrayIndex) {
			webtFieldElement = position.webtField.get(arrayIndex);
		} else {
			WebtField webtField = position.webtFieldBuffer.getField(getFdlFieldId(position.webtFieldBuffer, field));
			// An absent or empty field returns false and leaves the model field untouched.
			if (null == webtField || 0 >= webtField.size()) {
				return false;
			}
			webtFieldElement = webtField.get(0);
		}

		Object value = null;
		// A null element skips the type switch and goes on with a null value.
		if (null != webtFieldElement) {
			// WebT FDL field type codes
			switch (webtFieldElement.getField().getFieldType()) {
			case 2:
				value = Short.valueOf(webtFieldElement.shortValue());
				break;
			case 3:
				value = Integer.valueOf(webtFieldElement.intValue());
				break;
			case 4:
				value = Long.valueOf(webtFieldElement.longValue());
				break;
			case 5:
				value = Float.valueOf(webtFieldElement.floatValue());
				break;
			case 6:
				value = Double.valueOf(webtFieldElement.doubleValue());
				break;
			case 7:
				value = webtFieldElement.stringValue(adapter.getCharset());
				break;
			case 8:
				value = webtFieldElement.bytesValue();
				break;
			default:
				return false;
			}
		}
		String codecId = field.getCodecId();
		if (null != codecId) {
			decodingCodec(codecId, field, value);
		} else {
			switch (field.getFieldType()) {
			case Numeric:
				// Numeric model fields are decoded only when the FDL element came back as a
				// string; other values pass through unchanged.
				if (value instanceof String) {
					value = decodingNumeric(field, (String) value);
				}
				break;
			case Short:
			case Int:
			case Long:
			case Float:
			case Double:
			case String:
			case Raw:
				break;
			default:
				return false;
			}
			field.setValue(value);
		}
		// The result is the field's dirty flag rather than a plain true.
		return field.isDirty();
	}

	@Override
	protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
		// Only the Numeric type goes through the inherited encoding; Short through Double are sent
		// as the plain number from source.toNumber().
		switch (field.getFieldType()) {
		case Numeric:
			return super.encodingNumeric(field, source);
		default:
			return source.toNumber();
		}
	}

	@Override
	protected boolean hasArraySize(Array array) {
		return true;
	}

	@Override
	protected int getArraySize(Array array) throws IGateException {
		try {
			// parse(ArrayImpl) has already made the array's FDL field the current position, so its
			// element count is the array size.
			return position.webtField.size();
		} catch (Throwable t) {
			throw new IGateException(t, "EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}", new Object[] { array.getPath(), t.getMessage() });
		}
	}

	protected abstract WebtFDLKeyTable getWebtFDLKeyTable();

	/**
	 * Emits one line per element as "name[index]:(value)", using "()" for a null element; for
	 * example, field NAME holding a and b gives "{", then " NAME[0]:(a)", then " NAME[1]:(b)",
	 * then "}". substring(1) drops the leading newline, and parentIndent indents the closing
	 * brace.
	 */
	protected String dump(WebtFieldBuffer fdl, String indent, String parentIndent) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (WebtField webtField : fdl.getFields()) {
			Enumeration<WebtFieldElement> webtFieldElementEnumeration = webtField.getFieldEnumeration();
			int index = 0;
			while (webtFieldElementEnumeration.hasMoreElements()) {
				WebtFieldElement webtFieldElement = webtFieldElementEnumeration.nextElement();
				sb.append("\n").append(indent).append(getFdlFieldName(fdl, webtField.getFieldKey())).append('[').append(index).append("]:");
				if (null == webtFieldElement) {
					sb.append("()");
				} else {
					sb.append('(').append(((WebtFieldElementImpl) webtFieldElement).getAsString(adapter.getCharset())).append(')');
				}
				++index;
			}
		}
		return "{" + sb.substring(1) + "\n" + parentIndent + "}";
	}

	protected int getFdlFieldId(WebtFieldBuffer fdl, Field field) {
		return getFdlFieldId(fdl, field.getId());
	}

	protected int getFdlFieldId(WebtFieldBuffer fdl, String fieldName) {
		return webtFDLKeyTable.getKey(fieldName);
	}

	/**
	 * Keys missing from the table fall back to their decimal number, so the dump can still label
	 * them.
	 */
	protected String getFdlFieldName(WebtFieldBuffer fdl, int fieldId) {
		String fieldName;
		if (null != (fieldName = webtFDLKeyTable.getKeyName(fieldId))) {
			return fieldName;
		}
		return Integer.toString(fieldId);
	}

	protected WebtFieldBuffer getRootFDL() {
		return root;
	}

	/**
	 * Only at top level does this create a fresh buffer in the adapter's charset and replace root;
	 * nested calls return null.
	 */
	protected WebtFieldBuffer createFDL(Field field) {
		if (null == position) {
			root = new WebtFieldBuffer(adapter.getCharset());
			return root;
		}
		return null;
	}

	protected WebtFieldBuffer addIndividualPosition(Record record) {
		return (null == position) ? createFDL(record) : null;
	}

	protected WebtFieldBuffer getIndividualPosition(Record record) {
		return (null == position) ? getRootFDL() : null;
	}

	/**
	 * Default no-op; compose calls it for an individual record that wrote no values when
	 * eliminateRecord is set.
	 */
	protected void removeIndividualPosition(Record record, WebtFieldBuffer parent, WebtFieldBuffer current) {

	}

}
