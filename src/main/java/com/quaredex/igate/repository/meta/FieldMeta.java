/*
 * Reusable field template stored in IGT_FIELD_META and keyed by a meta domain plus a field id. It
 * holds the type, length, scale, flags, codec, options and description to give a field, along with
 * separate original type, length and scale columns. applyTo stamps these values onto an existing
 * Field, so a Field picks up a shared definition without the template becoming part of it. A new
 * template starts as TYPE_STRING with both flags at 'N'.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.ArrayList;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_FIELD_META")
@Proxy(lazy = false)
public class FieldMeta implements Serializable {
	private static final long serialVersionUID = -3970701755745847624L;
	
	@EmbeddedId
	private FieldMetaPK pk;
	
	@Column(name = "FIELD_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I', nullable = false)
	private String fieldName;
	
	@Column(name = "ORIGINAL_TYPE")
	private String originalType;
	
	@Column(name = "ORIGINAL_LENGTH")
	private int originalLength;

	@Column(name = "ORIGINAL_SCALE")
	private int originalScale;

	@Column(name = "FIELD_INDEX")
	private String fieldIndex;
	
	@Column(name = "FIELD_TYPE")
	@FieldRestriction(unformalize = 'B', where = 'E', nullable = false)
	private char fieldType = Field.TYPE_STRING;
	
	@Column(name = "FIELD_LENGTH")
	private int fieldLength;

	@Column(name = "FIELD_SCALE")
	private int fieldScale;
	
	@Column(name = "FIELD_REQUIRE_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char fieldRequireYn = 'N';
	
	@Column(name = "FIELD_HIDDEN_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char fieldHiddenYn = 'N';
	
	@Column(name = "CODEC_ID")
	private String codecId;

	@Column(name = "FIELD_OPTIONS")
    private String fieldOptions;

	@Column(name = "FIELD_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
    private String fieldDesc;
	
	public FieldMeta() {
		
	}
	
	/**
	 * Builds the composite key at once, whereas the no-argument constructor leaves pk null until
	 * setPk or setFieldId runs.
	 */
	public FieldMeta(String metaDomain, String fieldId) {
		pk = new FieldMetaPK(metaDomain, fieldId);
	}

	public FieldMetaPK getPk() {
    	return pk;
    }

	public void setPk(FieldMetaPK pk) {
    	this.pk = pk;
    }

	public String getFieldName() {
    	return fieldName;
    }

	public void setFieldName(String fieldName) {
    	this.fieldName = fieldName;
    }
	
	public String getOriginalType() {
		return originalType;
	}

	public void setOriginalType(String originalType) {
		this.originalType = originalType;
	}

	public int getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(int originalLength) {
		this.originalLength = originalLength;
	}

	public int getOriginalScale() {
		return originalScale;
	}

	public void setOriginalScale(int originalScale) {
		this.originalScale = originalScale;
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

	public String getCodecId() {
    	return codecId;
    }

	public void setCodecId(String codecId) {
    	this.codecId = codecId;
    }

	public String getFieldOptions() {
		return fieldOptions;
	}

	public void setFieldOptions(String fieldOptions) {
		this.fieldOptions = fieldOptions;
	}

	public String getFieldDesc() {
		return fieldDesc;
	}

	public void setFieldDesc(String fieldDesc) {
		this.fieldDesc = fieldDesc;
	}

	public String getFieldId() {
		return null != pk ? pk.getFieldId() : null;
	}

	/**
	 * Creates the key lazily so the id can be set before the domain; in that case metaDomain stays
	 * null.
	 */
	public void setFieldId(String fieldId) {
		if (null == pk) {
			pk = new FieldMetaPK();
		}

		pk.setFieldId(fieldId);
	}
	
	/**
	 * Overwrites the target's field id, index, name, type, length, scale, flags, codec and
	 * description, copying null values as they are, and returns the same Field instance.
	 * field.getPk() must be non-null, and only its field id is replaced, so the other key parts
	 * are kept. Members this template lacks, such as array type, order, sub-record id and default
	 * value, are left untouched.
	 */
	public Field applyTo(Field field) {
		field.getPk().setFieldId(pk.getFieldId());
		field.setFieldIndex(this.fieldIndex);
		field.setFieldName(this.fieldName);
		
		field.setFieldType(this.fieldType);
		// A record-typed field gets a fresh, empty sub-record of type 'E' that points back to the
		// field, ready for child fields. Fields of other types keep whatever recordObject they
		// already had.
		if (Field.TYPE_RECORD == field.getFieldType()) {
			Record subRecord = new Record();
			subRecord.setRecordType('E');
			subRecord.setFieldObject(field);
			subRecord.setFields(new ArrayList<Field>(0));
			field.setRecordObject(subRecord);
		}
		 
		field.setFieldLength(this.fieldLength);
		field.setFieldScale(this.fieldScale);
		field.setFieldRequireYn(this.fieldRequireYn);
		field.setFieldHiddenYn(this.fieldHiddenYn);
		field.setCodecId(this.codecId);
		
		// Blank options are skipped, so the target keeps its own. A non-blank value goes through
		// setFieldOptions, which also discards the target's cached decoded Properties.
		if (!StringUtils.isBlank(this.fieldOptions)) {
			field.setFieldOptions(this.fieldOptions);
		}
		
		field.setFieldDesc(this.fieldDesc);
	
		return field;
	}
}
