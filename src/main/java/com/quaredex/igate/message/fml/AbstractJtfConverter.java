/*
 * Converts between message records, arrays and fields and Tmax TuxFieldBuffer field buffers, both
 * writing (compose) and reading (parse). It follows the same save-and-restore scheme of `position`
 * and `fieldValueCount` as the FML converter, but only the top-level record gets a buffer. Nested
 * records of any type write into, and read from, the enclosing buffer. Arrays become WebtField
 * entries whose elements are inserted or read by index. When parsing, each element's own type code
 * picks the Java type it is read as.
 */
package com.quaredex.igate.message.fml;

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

import tmax.jtc.io.TuxFieldBuffer;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.io.WebtFieldElementImpl;

public abstract class AbstractJtfConverter extends AbstractMessageConverter {

	public static final String MEDIA_JTF = "jtf";

	/**
	 * Maps field names to ids and back; it is also handed to any root buffer created here.
	 */
	protected final TuxFieldTable tuxFieldTable;

	protected TuxFieldBuffer root;
	protected Position position;
	/**
	 * Exactly one member is set: the buffer for a record scope, or the WebtField for an array
	 * scope.
	 */
	protected static class Position {
		public final TuxFieldBuffer tuxFieldBuffer;
		public final WebtField webtField;
		public Position(final TuxFieldBuffer tuxFieldBuffer) {
			this.tuxFieldBuffer = tuxFieldBuffer;
			this.webtField = null;
		}
		public Position(final WebtField webtField) {
			this.tuxFieldBuffer = null;
			this.webtField = webtField;
		}
	}
	protected int fieldValueCount = 0;
	protected boolean eliminateRecord = true;
	protected boolean eliminateArray = true;
	protected boolean eliminateField = true;

	public AbstractJtfConverter(final Adapter adapter, final Object data) {
		super(adapter);
		this.tuxFieldTable = getTuxFieldTable();
		this.root = (TuxFieldBuffer) data;
		if (null != root) {
			// Sets the adapter's charset as the buffer's default charset.
			root.setDefaultCharset(adapter.getCharset());
		}
	}

	@Override
	public String getMediaType() {
		return MEDIA_JTF;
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
	public void compose(final Record record, final Log log) throws IGateException {
		final Position parent = position;
		int parentFieldValueCount = fieldValueCount;
		boolean individual;
		TuxFieldBuffer current = null;
		if ('v' == record.getType()) {
			current = addIndividualPosition(record);
			individual = true;
		} else {
			// createJTF builds a buffer only at the top level; below that it returns null,
			// position is left unchanged, and the record's fields land in the enclosing buffer.
			current = createJTF(record);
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
					++parentFieldValueCount;
				} else {
					if (eliminateRecord) {
						if (null != parent) {				
							// removeIndividualPosition does nothing here; this is the place where
							// subclasses can detach an empty nested 'v' record.
							removeIndividualPosition(record, parent.tuxFieldBuffer, current);
						}
					}
				}
			} else {
				// A non-'v' record has nothing separate to remove, so only the count is carried
				// up.
				if (0 < fieldValueCount) {
					++parentFieldValueCount;
				}
			}
		} finally {
			fieldValueCount = parentFieldValueCount;
			position = parent;
		}
	}

	@Override
	public void parse(final Record record, final Log log) throws IGateException {
		final Position parent = position;
		TuxFieldBuffer current;
		if ('v' == record.getType()) {
			current = getIndividualPosition(record);
		} else if (null == position) {
			// A nested record that is not of type 'v' keeps the current position and reads its
			// fields from the enclosing buffer.
			current = getRootJTF();
		} else {
			current = null;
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
		final Position parent = position;
		int parentFieldValueCount = fieldValueCount;
		// Requires a buffer-scoped parent. The array's WebtField is created in the parent buffer
		// before any element is written.
		position = new Position(parent.tuxFieldBuffer.createField(getJtfFieldId(parent.tuxFieldBuffer, array)));
		fieldValueCount = 0;
		try {
			super.compose(array, log);
			if (0 < fieldValueCount) {
				++parentFieldValueCount;
			} else {
				if (eliminateArray) {
					if (!array.isRequired()) {
						// An optional array that wrote no non-null value is removed from the
						// parent buffer by its key.
						parent.tuxFieldBuffer.removeField(position.webtField.getFieldKey());
					}
				}
			}
		} finally {
			fieldValueCount = parentFieldValueCount;
			position = parent;
		}
	}

	@Override
	protected void parse(ArrayImpl array, Log log) throws IGateException {
		WebtField webtField = position.tuxFieldBuffer.getField(getJtfFieldId(position.tuxFieldBuffer, array));
		// A missing array is skipped, and its elements keep their current values.
		if (null == webtField) {
			return;
		}
		final Position parent = position;
		position = new Position(webtField);
		try {
			super.parse(array, log);
		} finally {
			position = parent;
		}
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {
		final int arrayIndex = field.getArrayIndex();
		// A null plain field is skipped when elimination is on and it is not required; null array
		// elements are still inserted at their index.
		if (null == value) {
			if (0 > arrayIndex) {
				if (eliminateField) {
					if (!field.isRequired()) {
						return false;
					}
				}
			}
		}
		String codecId = field.getCodecId();
		if (null != codecId) {
			value = encodingCodec(codecId, field, value);
		} else {
			switch (field.getFieldType()) {
			case Short:
			case Int:
			case Long:
			case Float:
			case Double:
			case Numeric:
				if (null != value) {
					// As in the FML converter, the numeric cases fall through to the break after
					// conversion.
					value = encodingNumeric(field, (Numeric) value);
				}
			case String:
			case Raw:
				break;
			default:
				return false;
			}
		}
		if (0 <= arrayIndex) {
			// An array element is inserted at its index in the array's field; a plain field
			// creates a field for its id and inserts at 0.
			position.webtField.insert(value, arrayIndex);
		} else {
			position.tuxFieldBuffer.createField(getJtfFieldId(position.tuxFieldBuffer, field)).insert(value, 0);
		}
		if (null != value) {
			fieldValueCount++;
		}
		return true;
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {
		Object value = null;
		WebtFieldElement webtFieldElement;
		final int arrayIndex = field.getArrayIndex();
		if (0 <= arrayIndex) {
			webtFieldElement = position.webtField.get(arrayIndex);
		} else {
			WebtField webtField = position.tuxFieldBuffer.getField(getJtfFieldId(position.tuxFieldBuffer, field));
			if ((null == webtField)
				|| (0 >= webtField.size())) {
				return false;
			}
			webtFieldElement = webtField.get(0);
		}
		// field type codes of the element
		switch (webtFieldElement.getField().getFieldType()) {
		// The Java type comes from the element's own type code rather than from the Field
		// metadata; case 7 decodes text with the adapter charset.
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
			// Unrecognised element type codes are ignored and return false.
			return false;
		}
		String codecId = field.getCodecId();
		if (null != codecId) {
			decodingCodec(codecId, field, value);
		} else {
			switch (field.getFieldType()) {
			case Short:
			case Int:
			case Long:
			case Float:
			case Double:
			case String:
			case Raw:
				break;
			case Numeric:
				// Numeric fields are decoded only from strings; numbers read from the buffer are
				// passed on unchanged.
				if (value instanceof String) {
					value = decodingNumeric(field, (String) value);
				}
				break;
			default:
				return false;
			}
			field.setValue(value);
		}
		return field.isDirty();
	}
	
	@Override
	protected Object encodingNumeric(final Field field, final Numeric source) throws IGateException {
		switch (field.getFieldType()) {
		case Numeric:
			return super.encodingNumeric(field, source);
		default:
			return source.toNumber();
		}
	}
    
	@Override
	protected boolean hasArraySize(final Array array) {
		return true;
	}

	@Override
	protected int getArraySize(final Array array) throws IGateException {
		try {
			// Relies on parse(ArrayImpl) having set position to the array's WebtField.
			return position.webtField.size();
		} catch (Throwable t) {
			throw new IGateException(t, "EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}", new Object[] { array.getPath(), t.getMessage() });
		}
	}

	protected abstract TuxFieldTable getTuxFieldTable();

	/**
	 * Buffers are flat here, so the dump does not recurse. The index is counted per field from 0,
	 * and elements are rendered as text with the adapter charset.
	 */
	protected String dump(final TuxFieldBuffer fml, final String indent, final String parentIndent) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (WebtField webtField : fml.getFields()) {
			Enumeration<WebtFieldElement> webtFieldElementEnumeration = webtField.getFieldEnumeration();
			int index = 0;
			while (webtFieldElementEnumeration.hasMoreElements()) {
				final WebtFieldElement webtFieldElement = webtFieldElementEnumeration.nextElement();
				sb.append("\n").append(indent).append(getJtfFieldName(fml, webtField.getFieldKey())).append('[').append(index).append("]:");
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

	protected int getJtfFieldId(final TuxFieldBuffer fml, final Field field) {
		return getJtfFieldId(fml, field.getId());
	}

	protected int getJtfFieldId(final TuxFieldBuffer fml, final String fieldName) {
		// The id comes only from the field table; the buffer argument is not consulted.
		return tuxFieldTable.getFieldId(fieldName);
	}

	protected String getJtfFieldName(final TuxFieldBuffer fml, final int fieldId) {
		String fieldName;
		if (null != (fieldName = tuxFieldTable.getFieldName(fieldId))) {
			return fieldName;
		}
		// Ids unknown to the table are shown as their number.
		return Integer.toString(fieldId);
	}

	protected TuxFieldBuffer getRootJTF() {
		return root;
	}

	/**
	 * Replaces root only at the top level; nested records get null and reuse the enclosing buffer.
	 */
	protected TuxFieldBuffer createJTF(final Field field) {
		if (null == position) {
			root = new TuxFieldBuffer(tuxFieldTable);
			root.setDefaultCharset(this.adapter.getCharset());
			return root;
		}
		return null;
	}

	protected TuxFieldBuffer addIndividualPosition(final Record record) {
		return (null == position) ? createJTF(record) : null;
	}

	protected TuxFieldBuffer getIndividualPosition(final Record record) {
		return (null == position) ? getRootJTF() : null;
	}

	protected void removeIndividualPosition(final Record record, final TuxFieldBuffer parent, final TuxFieldBuffer current) {}
	
}
