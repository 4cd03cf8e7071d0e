/*
 * Persistent definition of one field inside a record, stored in IGT_FIELD under a composite key.
 * Single-character codes hold its data type, array kind and required and hidden flags. The raw
 * fieldOptions string is decoded into Properties on demand and cached, and setFieldOptions drops
 * that cache so the next getOptions call decodes again. Transient members hold runtime state that
 * never reaches the table, such as an attached sub-record, a read-only flag, a validation message
 * and a parameter value. isAssignableType decides whether another field's value type is
 * compatible, and compareTo orders fields by key.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.igate.util.PropertyUtils;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.Properties;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_FIELD")
@Proxy(lazy = false)
public class Field implements Serializable, Comparable<Field> {
	private static final long serialVersionUID = -966070488001978714L;

	/**
	 * Type codes stored in FIELD_TYPE and checked by isAssignableType. Case matters:
	 * TYPE_PACKED_DECIMAL 'P' and TYPE_TIMESTAMP 'p' are distinct codes, as are TYPE_BYTE 'B' and
	 * TYPE_BOOLEAN 'b'.
	 */
	public static final char TYPE_BYTE = 'B';
	public static final char TYPE_SHORT = 'S';
	public static final char TYPE_INT = 'I';
	public static final char TYPE_LONG = 'L';
	public static final char TYPE_FLOAT = 'F';
	public static final char TYPE_DOUBLE = 'D';
	public static final char TYPE_STRING = 'T';
	public static final char TYPE_NUMERIC = 'N';
	public static final char TYPE_PACKED_DECIMAL = 'P';
	public static final char TYPE_RAW = 'A';
	public static final char TYPE_TIMESTAMP = 'p';
	public static final char TYPE_BOOLEAN = 'b';
	public static final char TYPE_RECORD = 'R';
	public static final char TYPE_INDIVIDUAL = 'v';
	
	/**
	 * Array kind codes stored in ARRAY_TYPE; TYPE_NUMERIC and ARRAY_NOT share 'N' but belong to
	 * different columns.
	 */
	public static final char ARRAY_NOT = 'N';
	public static final char ARRAY_FIXED = 'F';
	public static final char ARRAY_VARIABLE = 'V';
	
	public static final String OPT_FIELD_TRIM = "FieldTrim";
	public static final String OPT_FIELD_NSTRING = "FieldNString";
	public static final String OPT_FIELD_FULLWIDTH = "FieldFullWidth";
	public static final String OPT_FIELD_HTTP_TYPE = "FieldHttpType";
	public static final String OPT_FIELD_HTTP_NAME = "FieldHttpName";
	public static final String OPT_FIELD_JSON_NAME = "FieldJsonName";
	
	@EmbeddedId
	private FieldPK pk;

	@Column(name = "FIELD_NAME")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String fieldName;

	@Column(name = "FIELD_ORDER")
	private int fieldOrder;
	
	@Column(name = "FIELD_INDEX")
	@FieldRestriction(unformalize = 'B')
	private String fieldIndex;
	
	@Column(name = "FIELD_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char fieldType;
	
	/**
	 * Defaults to ARRAY_NOT, so a new field is scalar unless set otherwise.
	 */
	@Column(name = "ARRAY_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char arrayType = ARRAY_NOT;
	
	@Column(name = "FIELD_LENGTH")
	private int fieldLength;
	
	@Column(name = "FIELD_SCALE")
	private int fieldScale;

	/**
	 * The 'N' defaults make a new field not required and not hidden without an explicit set.
	 */
	@Column(name = "FIELD_REQUIRE_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char fieldRequireYn = 'N';
	
	@Column(name = "FIELD_HIDDEN_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char fieldHiddenYn = 'N';

	@Column(name = "SUB_RECORD_ID")
	@FieldRestriction(unformalize = 'B')
	private String subRecordId;

	@Column(name = "CODEC_ID")
	@FieldRestriction(unformalize = 'B')
	private String codecId;

	@Column(name = "REFERENCE_FIELD_ID")
	@FieldRestriction(unformalize = 'B')
	private String referenceFieldId;

	@Column(name = "FIELD_DEFAULT_VALUE")
	@FieldRestriction(unformalize = 'E')
	private String fieldDefaultValue;

	@Column(name = "FIELD_VALID_VALUE")
	@FieldRestriction(unformalize = 'E')
	private String fieldValidValue;
	
	@Column(name = "FIELD_OPTIONS")
	@FieldRestriction(unformalize = 'B')
	private String fieldOptions;

	@Column(name = "FIELD_DESC")
	@FieldRestriction(unformalize = 'E')
	private String fieldDesc;

	/**
	 * The join column is neither insertable nor updatable, so assigning record here never writes
	 * RECORD_ID; this association is only read from that column.
	 */
	@ManyToOne
	@JoinColumn(name = "RECORD_ID", nullable = false, insertable = false, updatable = false)
	private Record record;

	/**
	 * Caches the decoded fieldOptions: getOptions fills it and setFieldOptions clears it. It is
	 * not persisted.
	 */
	@Transient
	private Properties options;
	
	@Transient
	private Record recordObject;
	
	@Transient
	private boolean readOnly;
	
	@Transient
	private String validateMessage;
	
	@Transient
	private Object parameterValue;
	
	@Transient
	private String virtualProperty;

	public FieldPK getPk() {
		return pk;
	}

	public void setPk(FieldPK pk) {
		this.pk = pk;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldOrder() {
		return fieldOrder;
	}

	public void setFieldOrder(int fieldOrder) {
		this.fieldOrder = fieldOrder;
	}
	
	public String getFieldIndex() {
		return fieldIndex;
	}

	public void setFieldIndex(String fieldIndex) {
		this.fieldIndex = fieldIndex;
	}

	public char getFieldType() {
		return fieldType;
	}

	public void setFieldType(char fieldType) {
		this.fieldType = fieldType;
	}

	public char getArrayType() {
		return arrayType;
	}

	public void setArrayType(char arrayType) {
		this.arrayType = arrayType;
	}

	public int getFieldLength() {
		return fieldLength;
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	
	public int getFieldScale() {
		return fieldScale;
	}

	public void setFieldScale(int fieldScale) {
		this.fieldScale = fieldScale;
	}

	public char getFieldRequireYn() {
		return fieldRequireYn;
	}

	public void setFieldRequireYn(char fieldRequireYn) {
		this.fieldRequireYn = fieldRequireYn;
	}

	public char getFieldHiddenYn() {
		return fieldHiddenYn;
	}

	public void setFieldHiddenYn(char fieldHiddenYn) {
		this.fieldHiddenYn = fieldHiddenYn;
	}

	public String getSubRecordId() {
		return subRecordId;
	}

	public void setSubRecordId(String subRecordId) {
		this.subRecordId = subRecordId;
	}

	public String getCodecId() {
		return codecId;
	}

	public void setCodecId(String codecId) {
		this.codecId = codecId;
	}

	public String getReferenceFieldId() {
		return referenceFieldId;
	}

	public void setReferenceFieldId(String referenceFieldId) {
		this.referenceFieldId = referenceFieldId;
	}
	
	public String getFieldDefaultValue() {
		return fieldDefaultValue;
	}

	public void setFieldDefaultValue(String fieldDefaultValue) {
		this.fieldDefaultValue = fieldDefaultValue;
	}
	
	public String getFieldValidValue() {
		return fieldValidValue;
	}

	public void setFieldValidValue(String fieldValidValue) {
		this.fieldValidValue = fieldValidValue;
	}

	public String getFieldOptions() {
		return fieldOptions;
	}

	public void setFieldOptions(String fieldOptions) {
		this.fieldOptions = fieldOptions;
		// Clearing the cache forces getOptions to decode the new string instead of returning
		// Properties built from the old one.
		this.options = null;
	}

	public String getFieldDesc() {
		return fieldDesc;
	}

	public void setFieldDesc(String fieldDesc) {
		this.fieldDesc = fieldDesc;
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	public String getFieldId() {
		// Returns null instead of throwing while no key exists.
		return null != pk ? pk.getFieldId() : null;
	}

	public void setFieldId(String fieldId) {
		// Creates an empty key on demand so the id can be set first; the other key parts keep
		// whatever FieldPK gives them by default.
		if (null == pk) {
			pk = new FieldPK();
		}

		pk.setFieldId(fieldId);
	}

	/**
	 * Decodes fieldOptions through PropertyUtils on the first call and returns the same Properties
	 * object afterwards. The synchronized block checks for null again so concurrent first calls on
	 * one instance decode only once.
	 */
	public Properties getOptions() {
		if (null == options) {
			synchronized (this) {
				if (null == options) {
					options = PropertyUtils.decode(fieldOptions);
				}
			}
		}

		return options;
	}

	/**
	 * Sets the cache directly without touching fieldOptions, so the stored string and the returned
	 * Properties can differ until setFieldOptions runs again.
	 */
	public void setOptions(Properties options) {
		this.options = options;
	}

	public Record getRecordObject() {
    	return recordObject;
    }

	public void setRecordObject(Record recordObject) {
    	this.recordObject = recordObject;
    }

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getValidateMessage() {
		return validateMessage;
	}

	public void setValidateMessage(String validateMessage) {
		this.validateMessage = validateMessage;
	}

	public Object getParameterValue() {
    	return parameterValue;
    }

	public void setParameterValue(Object parameterValue) {
    	this.parameterValue = parameterValue;
    }

	public String getVirtualProperty() {
		return virtualProperty;
	}

	public void setVirtualProperty(String virtualProperty) {
		this.virtualProperty = virtualProperty;
	}

	@Override
    public int compareTo(Field o) {
	    // Ordering is delegated entirely to the key, so pk must be set on both fields.
	    return pk.compareTo(o.pk);
    }
	
	/**
	 * Record and raw fields match only the same code. Any of the eight numeric codes accepts any
	 * other numeric code, so an INT field is assignable from a DOUBLE field but not from a STRING
	 * one. String, timestamp and boolean fields again require the identical code. Every other
	 * code, including TYPE_INDIVIDUAL compared with itself, reaches the final return and yields
	 * false.
	 */
	public boolean isAssignableType(Field o) {
		switch (this.fieldType) {
		case Field.TYPE_RECORD:
		case Field.TYPE_RAW:
			return this.fieldType == o.fieldType;
		case Field.TYPE_NUMERIC:
		case Field.TYPE_PACKED_DECIMAL:
		case Field.TYPE_BYTE:
		case Field.TYPE_SHORT:
		case Field.TYPE_INT:
		case Field.TYPE_LONG:
		case Field.TYPE_FLOAT:
		case Field.TYPE_DOUBLE:
			switch (o.fieldType) {
			case Field.TYPE_NUMERIC:
			case Field.TYPE_PACKED_DECIMAL:
			case Field.TYPE_BYTE:
			case Field.TYPE_SHORT:
			case Field.TYPE_INT:
			case Field.TYPE_LONG:
			case Field.TYPE_FLOAT:
			case Field.TYPE_DOUBLE:
				return true;
			default:
				return false;
			}
		case Field.TYPE_STRING:
		case Field.TYPE_TIMESTAMP:
		case Field.TYPE_BOOLEAN:
			return this.fieldType == o.fieldType;
		}
		
		return false;
	}
}
