/*
 * Converts between message records, arrays and fields and WebLogic WTC FML buffers, both writing
 * (compose) and reading (parse). The superclass walks the record tree and calls back into these
 * overrides. Each override saves `position` (the current buffer plus, for arrays, the field id)
 * and `fieldValueCount`, sets values for the child, and restores them in a finally block. The
 * count decides whether an empty nested record, array or field is left out when the matching
 * eliminate flag is on and the item is not required. Subclasses supply the field tables and the
 * buffer width.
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

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;

import weblogic.wtc.jatmi.FML;
import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.FmlKey;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;

public abstract class AbstractFmlConverter extends AbstractMessageConverter {

	public static final String MEDIA_FML = "fml";
	
	/**
	 * Searched in order when mapping between field names and ids; the buffer's own lookup is used
	 * only when no table knows the name or id.
	 */
	protected final FldTbl [] fldTbls;

	protected FML root;
	/**
	 * Null only at the top level; createFML and the individual-position helpers use that to
	 * recognise the root.
	 */
	protected Position position;
	protected static class Position {
		public final FML fml;
		/**
		 * Set to the array's field id when an array is entered, so elements are occurrences of
		 * that id; record positions use 0.
		 */
		public final int fieldId;
		public Position(final FML fml, final int fieldId) {
			this.fml = fml;
			this.fieldId = fieldId;
		}
	}
	/**
	 * Counts non-null values and non-empty children written in the current scope; it is reset to 0
	 * when a record or array is entered.
	 */
	protected int fieldValueCount = 0;
	protected boolean eliminateRecord = true;
	protected boolean eliminateArray = true;
	protected boolean eliminateField = true;

	public AbstractFmlConverter(final Adapter adapter, final Object data) {
		super(adapter);
		this.fldTbls = getFieldTables();
		// May be null when composing; the first top-level compose then creates the root through
		// createFML.
		this.root = (FML) data;
	}
	
	@Override
	public String getMediaType() {
		return MEDIA_FML;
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
		// Saved so the finally block restores the caller's scope even when composing the child
		// throws.
		final Position parent = position;
		int parentFieldValueCount = fieldValueCount;
		FML current = null;
		boolean individual;
		// A record of type 'v' gets a new buffer only at the top level; when nested, current is
		// null and its fields are written straight into the enclosing buffer.
		if (('v' == record.getType())) {
			current = addIndividualPosition(record);
			individual = true;
		} else {
			current = createFML(record);
			individual = false;
		}
		if (null != current) {
			position = new Position(current, 0);
		}
		fieldValueCount = 0;
		try {
			super.compose(record, log);
			if (individual) {
				if (0 < fieldValueCount) {
					++parentFieldValueCount;
				} else {
					if (eliminateRecord && null != parent) {
						removeIndividualPosition(record, parent.fml, current);
					}
				}
			} else {
				try {
					final int arrayIndex = record.getArrayIndex();
					// An array element record is stored as occurrence arrayIndex of the array's
					// field id, whether or not it wrote anything.
					if (0 <= arrayIndex) {
						parent.fml.Fchg(parent.fieldId, arrayIndex, current);
					} else if ((null != parent)
						&& ((0 < fieldValueCount) || !eliminateRecord || record.isRequired())) {
						// A plain nested record is attached as occurrence 0 of its own id only if
						// it wrote a value, elimination is off, or it is required; otherwise its
						// buffer is dropped.
						parent.fml.Fchg(getFmlFieldId(parent.fml, record), 0, current);
					}
					if (0 < fieldValueCount) {
						++parentFieldValueCount;
					}
				} catch (Throwable t) {
					throw new IGateException(t, "EGCM0072", "[EGCM0072] Fail to compose the field {0} : {1}", new Object[] { record.getPath(), t.getMessage() });
				}
			}
		} finally {
			// The parent gains one for the whole child, not the child's total: a child that wrote
			// 3 values raises the parent count from 2 to 3.
			fieldValueCount = parentFieldValueCount;
			position = parent;
		}
	}

	@Override
	public void parse(final Record record, final Log log) throws IGateException {
		final Position parent = position;
		FML current;
		if ('v' == record.getType()) {
			// Top-level 'v' records read the root; nested ones get null and read from the
			// enclosing buffer.
			current = getIndividualPosition(record);
		} else if (null != position) {
			try {
				final int arrayIndex = record.getArrayIndex();
				Object field;
				if (0 <= arrayIndex) {
					field = position.fml.Fget(position.fieldId, arrayIndex);
				} else {
					int fieldId = getFmlFieldId(position.fml, record);
					if (0 >= position.fml.Foccur(fieldId)) {
						// A missing nested record is skipped silently and none of its fields are
						// parsed.
						return;
					}
					field = position.fml.Fget(fieldId, 0);
				}
				if (!(field instanceof FML)) {
					return;
				} else {
					current = (FML) field;
				}
			} catch (Throwable t) {
				throw new IGateException(t, "EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}", new Object[] { record.getPath(), t.getMessage() });
			}
		} else {
			current = getRootFml();
		}
		if (null != current) {
			position = new Position(current, 0);
		}
		try {
			super.parse(record, log);
		} finally {
			position = parent;
		}
	}

	@Override
	protected void compose(ArrayImpl array, Log log) throws IGateException {
		try {
			final Position parent = position;
			int parentFieldValueCount = fieldValueCount;
			// An array shares the parent's buffer; only the field id changes, so its elements are
			// that id's occurrences.
			position = new Position(parent.fml, getFmlFieldId(parent.fml, array));
			fieldValueCount = 0;
			try {
				super.compose(array, log);
				if (0 < fieldValueCount) {
					++parentFieldValueCount;
				} else {
					if (eliminateArray) {
						if (!array.isRequired()) {
							final int count = position.fml.Foccur(position.fieldId);
							// Occurrences are deleted from the last down to 0, so each index
							// removed is still present when Fdel runs.
							for (int idx = count - 1; (0 <= idx); --idx) {
								position.fml.Fdel(position.fieldId, idx);
							}
						}
					}
				}
			} finally {
				fieldValueCount = parentFieldValueCount;
				position = parent;
			}
		} catch (IGateException e) {
			// Errors already wrapped by nested calls pass through unchanged; anything else is
			// wrapped once here.
			throw e;
		} catch (Throwable t) {
			throw new IGateException(t, "EGCM0072", "[EGCM0072] Fail to compose the field {0} : {1}", new Object[] { array.getPath(), t.getMessage() });
		}
	}

	@Override
	protected void parse(ArrayImpl array, Log log) throws IGateException {
		try {
			final int fieldId = getFmlFieldId(position.fml, array);
			// An array with no occurrences is not parsed, and its elements keep their current
			// values.
			if (0 >= position.fml.Foccur(fieldId)) {
				return;
			}
			final Position parent = position;
			position = new Position(position.fml, fieldId);
			try {
				super.parse(array, log);
			} finally {
				position = parent;
			}
		} catch (IGateException e) {
			throw e;
		} catch (Throwable t) {
			throw new IGateException(t, "EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}", new Object[] { array.getPath(), t.getMessage() });
		}
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {
		final int arrayIndex = field.getArrayIndex();
		// A null plain field is skipped when elimination is on and it is not required; null array
		// elements are always written, so later indexes keep their places.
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
					// After conversion the numeric cases fall through to the break, so String and
					// Raw values are written unchanged; any other field type is not written.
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
			position.fml.Fchg(position.fieldId, arrayIndex, value);
		} else {
			position.fml.Fchg(getFmlFieldId(position.fml, field), 0, value);
		}
		// Null writes are not counted, so a record whose fields are all null still counts as
		// empty.
		if (null != value) {
			fieldValueCount++;
		}
		return true;
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {
		Object value;
		final int arrayIndex = field.getArrayIndex();
		if (0 <= arrayIndex) {
			value = position.fml.Fget(position.fieldId, arrayIndex);
		} else {
			int fieldId = getFmlFieldId(position.fml, field);
			if (0 >= position.fml.Foccur(fieldId)) {
				// An absent field returns false and keeps its existing value.
				return false;
			}
			value = position.fml.Fget(fieldId, 0);
		}
		String codecId = field.getCodecId();
		if (null != codecId) {
			// With a codec, decodingCodec handles the value and setValue is not called here.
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
				if (value instanceof String) {
					value = decodingNumeric(field, (String) value);
				}
				break;
			default:
				return false;
			}
			field.setValue(value);
		}
		// Reports whether the field is now dirty, not merely whether a value was read.
		return field.isDirty();
	}

	@Override
	protected Object encodingNumeric(final Field field, final Numeric source) throws IGateException {
		// Only the Numeric type uses the superclass encoding; Short through Double are written as
		// the Number from toNumber().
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
			// Relies on parse(ArrayImpl) having set position to the array's buffer and field id.
			return position.fml.Foccur(position.fieldId);
		} catch (Throwable t) {
			throw new IGateException(t, "EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}", new Object[] { array.getPath(), t.getMessage() });
		}
	}

	protected abstract FldTbl [] getFieldTables();
	/**
	 * A result of 32 selects TypedFML32 in createFML; any other value selects TypedFML.
	 */
	protected abstract int getFMLSize();

	/**
	 * Writes one line per occurrence as name[occurrence]:(value), nesting child buffers with one
	 * more space of indent. Example: a root holding A once with value 5 gives "{\n A[0]:(5)\n}".
	 * substring(1) drops the leading newline.
	 */
	protected String dump(final FML fml, final String indent, final String parentIndent) throws Exception {
		StringBuffer sb = new StringBuffer();
		for ( Iterator<Map.Entry<FmlKey, Object>> it = fml.Fiterator(); it.hasNext(); ) {
			final Map.Entry<FmlKey, Object> entry = it.next();
			sb.append("\n").append(indent).append(getFmlFieldName(fml, entry.getKey().get_fldid())).append('[').append(entry.getKey().get_occurrence()).append("]:");
			if (null == entry.getValue()) {
				sb.append("()");
			} else {
				switch (fml.Fldtype(entry.getKey().get_fldid())) {
				case 10:
					// nested FML buffer
					sb.append(dump((FML) entry.getValue(), indent + " ", indent));
					break;
				default:
					sb.append('(').append(entry.getValue().toString()).append(')');
				}
			}
		}
		return "{" + sb.substring(1) + "\n" + parentIndent + "}";
	}

	protected int getFmlFieldId(final FML fml, final Field field) throws Ferror {
		return getFmlFieldId(fml, field.getId());
	}

	protected int getFmlFieldId(final FML fml, final String fieldName) throws Ferror {
		int fieldId;
		for (FldTbl fldTbl : fldTbls) {
			// The first table that does not return -1 wins; otherwise Fldid on the buffer is used
			// and may throw Ferror.
			if (-1 != (fieldId = fldTbl.name_to_Fldid(fieldName))) {
				return fieldId; 
			}
		}
		return fml.Fldid(fieldName);
	}

	protected String getFmlFieldName(final FML fml, final int fieldId) {
		String fieldName;
		for (FldTbl fldTbl : fldTbls) {
			if (null != (fieldName = fldTbl.Fldid_to_name(fieldId))) {
				return fieldName;
			}
		}
		try {
			return fml.Fname(fieldId);
		} catch (Ferror e) {}
		return Integer.toString(fieldId);
	}

	protected FML getRootFml() {
		return root;
	}

	/**
	 * The new buffer becomes the root only at the top level; a nested record's buffer is attached
	 * to its parent later in compose.
	 */
	protected FML createFML(final Field field) {
		Object converted;
		switch (getFMLSize()) {
		case 32:
			converted = new TypedFML32();
			break;
		default:
			converted = new TypedFML();
			break;
		}
		if (null == position) {
			root = (FML) converted;
		}
		return (FML) converted;
	}

	protected FML addIndividualPosition(final Record record) {
		return (null == position) ? createFML(record) : null;
	}

	protected FML getIndividualPosition(final Record record) {
		return (null == position) ? getRootFml() : null;
	}

	/**
	 * Does nothing here; compose calls it for an empty nested 'v' record so that subclasses can
	 * detach it.
	 */
	protected void removeIndividualPosition(final Record record, final FML parent, final FML current) {}
}
