/*
 * Wraps one message field: its meta-data, parent collection, type, length, current value,
 * attribute, raw text and dirty flag. The constructor maps the meta type character to a FieldType
 * and a byte length, and parses any default value. setValue normalises each incoming value for
 * that type, through Numeric or the shared value caster. getPath and getParentRecord walk up the
 * parent chain, stepping over an enclosing array. getLength can read its size lazily from a
 * sibling length field in the parent record.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.PropertyUtils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 *  Message field implement
 */
public class FieldImpl implements Field, Serializable {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 6083614093219820818L;
	
	/** Meta-data */
	protected final com.quaredex.igate.repository.meta.Field field;
	/** Parent collection */
	protected final FieldCollection parent;
	/** Field type */
	protected final FieldType type;
	/** Length */
	private int length;
	/** Properties */
	private transient Properties properties;
	/** Field index*/
	protected int index;
	/** Value */
	protected Object value;
	/** Attribute */
	protected Object attribute;
	/** Raw value */
	protected transient String rawValue;
	/** Dirty field */
	protected boolean dirty = false;

	/**
	 * Constructor
	 * @param meta Meta-data
	 * @param parent Parent field collection
	 * @param index Array item index (negative if not an array item)
	 */
	protected FieldImpl(final com.quaredex.igate.repository.meta.Field meta, final FieldCollection parent, final int index) {
		// Meta is assigned first because every branch of the switch reads it.
		field = meta;

		// Setup ...
		switch (field.getFieldType()) {
		// A raw field takes its length from meta; its default is hex text decoded to bytes, and a
		// decode failure aborts construction with IllegalArgumentException.
		case 'A':
			length = field.getFieldLength();
			type = FieldType.Raw;
			if (null != field.getFieldDefaultValue()) {
				try {
					value = Hex.decodeHex(field.getFieldDefaultValue().toCharArray());
				} catch (DecoderException e) {
					throw new IllegalArgumentException(e);
				}
			}
			break;
		// Fixed-width numeric types ignore the meta length: byte 1, short 2, int and float 4, long
		// and double 8.
		case 'B':
			type = FieldType.Byte;
			length = 1;
			if (null != field.getFieldDefaultValue())
				value = new Numeric(Byte.valueOf(field.getFieldDefaultValue()));
			break;
		case 'D':
			type = FieldType.Double;
			length = 8;
			if (null != field.getFieldDefaultValue())
				value = new Numeric(Double.valueOf(field.getFieldDefaultValue()));
			break;
		case 'F':
			type = FieldType.Float;
			length = 4;
			if (null != field.getFieldDefaultValue())
				value = new Numeric(Float.valueOf(field.getFieldDefaultValue()));
			break;
		case 'I':
			type = FieldType.Int;
			length = 4;
			if (null != field.getFieldDefaultValue())
				value = new Numeric(Integer.valueOf(field.getFieldDefaultValue()));
			break;
		case 'L':
			type = FieldType.Long;
			length = 8;
			if (null != field.getFieldDefaultValue())
				value = new Numeric(Long.valueOf(field.getFieldDefaultValue()));
			break;
		// Numeric and packed fields take length and scale from meta, so their default Numeric is
		// built to that precision.
		case 'N':
			type = FieldType.Numeric;
			length = field.getFieldLength();
			if (null != field.getFieldDefaultValue())
				value = new Numeric(field.getFieldDefaultValue(), null, length, getScale());
			break;
		case 'P':
			type = FieldType.PackedDecimal;
			length = field.getFieldLength();
			if (null != field.getFieldDefaultValue())
				value = new Numeric(field.getFieldDefaultValue(), null, length, getScale());
			break;
		// Records keep length 0 and no value; boolean and timestamp fields below also leave length
		// at 0.
		case 'R':
		case 'v':
			type = FieldType.Record;
			break;
		case 'S':
			type = FieldType.Short;
			length = 2;
			if (null != field.getFieldDefaultValue())
				value = new Numeric(Short.valueOf(field.getFieldDefaultValue()));
			break;
		case 'T':
			type = FieldType.String;
			length = field.getFieldLength();
			if (null != field.getFieldDefaultValue())
				value = field.getFieldDefaultValue();
			break;
		case 'b':
			type = FieldType.Boolean;
			if (null != field.getFieldDefaultValue())
				value = Boolean.valueOf(field.getFieldDefaultValue());
			break;
		case 'p':
			type = FieldType.Timestamp;
			break;
		// Any other type character fails construction, with the character as the message.
		default:
			throw new IllegalArgumentException(String.valueOf(field.getFieldType()));
		}

		// A negative index marks a field that is not an array item; getPath and dump then omit the
		// "[n]" suffix.
		this.parent = parent;
		this.index = index;
	}

	/**
	 * [Copy constructor]
	 * @param source Source field
	 * @param parent Parent of this field
	 * @param index Array item index (negative if not an array item)
	 */
	protected FieldImpl(final FieldImpl source, final FieldCollection parent, final int index) {
		// Shares the meta and the value reference with the source; attribute, raw value and
		// options are not carried over, and dirty starts false.
		field = source.field;

		length = source.length;
		type = source.type;
		value = source.value;

		this.parent = parent;
		this.index = index;
	}

	@Override
	public String getId() {
		return field.getPk().getFieldId();
	}

	public int getArrayIndex() {
		return index;
	}
	
	@Override
	public String getIndexId() {
		return field.getFieldIndex();
	}
	
	@Override
	public String getName() {
		return field.getFieldName();
	}

	/**
	 * The path is the parent's path plus "\" and this ID, with "[index]" for array items: field B
	 * in record A yields "\A\B", and item 2 yields "\A\B[2]". An ArrayImpl parent is skipped so
	 * its ID is not repeated, and a parent with no parent of its own contributes "".
	 */
	@Override
	public String getPath() {
		if (null != parent) {
			// Not include array index
			Field parentObj = parent;
			if (parentObj instanceof ArrayImpl)
				parentObj = parentObj.getParent();
			
			final String parentPath = null != parentObj.getParent() ? parentObj.getPath() : "";

			if (0 <= index)
				return new StringBuffer(parentPath).append('\\').append(getId()).append('[').append(index).append(']').toString();

			// Add self ID
			return new StringBuffer(parentPath).append('\\').append(getId()).toString();
		}

		// A field with no parent is the root, whose path is "\".
		return "\\";
	}

	@Override
	public FieldType getFieldType() {
		return type;
	}

	@Override
	public char getType() {
		return field.getFieldType();
	}

	/**
	 * Only a negative meta length triggers the lookup; the result is cached, so later changes to
	 * the length field are not seen.
	 */
	@Override
	public int getLength() throws IGateException {
		if (0 > length && null != field.getReferenceFieldId())
			length = getLengthFieldValue();
		
		return length;
	}

	public boolean hasLengthField() {
		return null != field.getReferenceFieldId();
	}

	/**
	 * The length field in the parent record must hold a non-negative Number; otherwise EGCM0060
	 * reports its value quoted, or "null".
	 */
	public int getLengthFieldValue() throws IGateException {
		final Object val = getParentRecord().getFieldValue(field.getReferenceFieldId());
		if (val instanceof Number) {
			final int size = ((Number) val).intValue();
			if (0 > size)
				throw new IGateException("EGCM0060", "[EGCM0060] Invalid reference length field {1} at {0} : {2}", new Object[] { getPath(), field.getReferenceFieldId(), Integer.toString(size) });
			return size;
		}
		throw new IGateException("EGCM0060", "[EGCM0060] Invalid reference length field {1} at {0} : {2}", new Object[] { getPath(), field.getReferenceFieldId(), null != val ? '"' + val.toString() + '"' : "null" });
	}

	@Override
	public int getScale() {
		return field.getFieldScale();
	}

	@Override
	public boolean isArray() {
		// Any array type other than 'N' counts as an array, so both fixed and variable arrays
		// qualify.
		return 'N' != field.getArrayType();
	}

	@Override
	public boolean isHidden() {
		return 'Y' == field.getFieldHiddenYn();
	}

	public boolean isRequired() {
		return 'Y' == field.getFieldRequireYn();
	}

	public String getFieldValidValue() {
		return field.getFieldValidValue();
	}

	/**
	 * Options are decoded on first use and cached; the cache is transient, so it is rebuilt after
	 * deserialisation.
	 */
	@Override
	public Properties getFieldOptions() {
		if (null == properties)
			properties = PropertyUtils.decode(field.getFieldOptions());
		return properties;
	}

	@Override
	public FieldCollection getParent() {
		return parent;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Passing another Field copies its attribute and then uses its value; null clears the value
	 * for every type.
	 */
	@Override
	public void setValue(Object value) throws IGateException {
		dirty = true;
		if (value instanceof Field) {
			final Field fieldValue = (Field) value;
			
			// Copy attribute
			setAttribute(fieldValue.getAttribute());
			
			value = fieldValue.getValue();
		}

		if (null == value)
			this.value = null;
		else
			switch (getFieldType()) {
			case Byte:
			case Short:
			case Int:
			case Long:
			case Float:
			case Double:
				// A Numeric is copied, another Number is wrapped, and anything else goes to the
				// value caster.
				if (value instanceof Numeric)
					this.value = new Numeric((Numeric) value, 0, 0);
				else
					if (value instanceof Number)
						this.value = new Numeric((Number) value);
					else
						this.value = MessageBeans.SINGLETON.valueCaster.casting(this, value);
				break;
			case String:
				this.value = value instanceof String ? (String) value : MessageBeans.SINGLETON.valueCaster.casting(this, value);
				// The FieldTrim option, when present, trims the stored string after any casting.
				if (null != field.getOptions().getProperty("FieldTrim"))
					this.value = StringUtils.trim((String) this.value);
				break;
			case Numeric:
			case PackedDecimal:
				// Length and scale come from getLength, which may read the length field and throw
				// EGCM0060.
				if (value instanceof Numeric)
					this.value = new Numeric((Numeric) value, getLength(), getScale());
				else
					if (value instanceof Number)
						this.value = new Numeric(null, (Number) value, getLength(), getScale());
					else
						this.value = MessageBeans.SINGLETON.valueCaster.casting(this, value);
				break;
			case Boolean:
				this.value = value instanceof Boolean ? (Boolean) value : MessageBeans.SINGLETON.valueCaster.casting(this, value);
				break;
			case Timestamp:
				this.value = value instanceof Timestamp ? (Timestamp) value : MessageBeans.SINGLETON.valueCaster.casting(this, value);
				break;
			default:
				this.value = MessageBeans.SINGLETON.valueCaster.casting(this, value);
			}
	}

	@Override
	public Object getAttribute() {
		return attribute;
	}
	
	public void setAttribute(final Object attribute) {
		this.attribute = attribute;
	}
	
	public String getRawValue() {
		return this.rawValue;
	}

	public void setRawValue(String rawValue) {
		this.rawValue = rawValue;
	}

	public String getCodecId() {
		return field.getCodecId();
	}

	public String getSubRecordId() {
		return field.getSubRecordId();
	}

	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Get the record that holds this field (skipping an enclosing array)
	 * @return Parent record
	 */
	protected Record getParentRecord() {
		// For an array item the parent is the array, so the record is one level further up.
		return parent instanceof Record ? (Record) parent : (Record) parent.getParent();
	}

	/**
	 * Reset array index
	 * @param idx New index
	 */
	protected void reIndexing(final int idx) {
		// Called when array items are renumbered after an insert or removal, so paths and dumps
		// show the new position.
		this.index = idx;
	}

	/**
	 * Dump
	 * @param full Full info, not abbreviation (BYTES data dump)
	 */
	public StringBuffer dump(final StringBuffer stringBuffer, final String indent, final boolean full) {
		// Indent
		stringBuffer.append(indent);
		
		// Print ID
		String id;
		// Array items show their position, so item 3 of F prints as "F[3]".
		if (0 <= index)
			id = getId() + '[' + Integer.toString(index) + ']';
		else
			id = getId();
		// The ID and name are laid out to the widths given by RecordImpl.lenID and lenName,
		// keeping dump lines aligned.
		stringBuffer.append(MessageConverter.formatting(id, RecordImpl.lenID)).append("[").append(MessageConverter.formatting(StringUtils.defaultString(getName()), RecordImpl.lenName)).append("] (");
		
		// Print HIDDEN
		if (isHidden() && null != value)
			stringBuffer.append("*...");
		
		// Print Value
		else if (value instanceof byte[]) {
			// Unless full, byte values longer than lenValue print only their first lenValue bytes
			// in hex, followed by the total byte count.
			if (!full && RecordImpl.lenValue < ((byte[]) value).length) {
				// Abbreviation
				final byte[] tmp = new byte[RecordImpl.lenValue];
				System.arraycopy(value, 0, tmp, 0, tmp.length);
				stringBuffer.append(Hex.encodeHex(tmp)).append("... ").append(((byte[]) value).length).append("bytes");
			}
			else
				// Full
				stringBuffer.append(Hex.encodeHex((byte[]) value));
		}
		else if (value instanceof String) {
			// Unless full, strings are shortened in the middle to lenValue characters with "...".
			stringBuffer.append(full ? (String) value : StringUtils.abbreviateMiddle((String) value, "...", RecordImpl.lenValue));
		}
		else
			if (null != value)
				stringBuffer.append(value);
			else
				stringBuffer.append("");
			
		// Hidden fields with a value print "*..." instead of the value, while the raw text in
		// braces is still appended.
		stringBuffer.append(')');
		
		// Print Raw
		if (null != rawValue)
			stringBuffer.append(" {").append(rawValue).append('}');

		return stringBuffer;
	}
}
