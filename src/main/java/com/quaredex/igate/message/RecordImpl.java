/*
 * Models one record node of a message tree, built from repository record metadata. One child is
 * created per field definition: a nested record, an array or a plain field. Children are kept in
 * declaration order and are also looked up by id and by index id. A copy constructor rebuilds the
 * same tree shape from another RecordImpl. Path strings are resolved by getField and hasField,
 * which walk down through child records or up to the parent record or root. Only a record created
 * without a parent holds the individual registry, which supplies path prefixes for the
 * recordId-based value accessors.
 */
package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.util.PropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class RecordImpl extends FieldImpl implements Record {

	private static final long serialVersionUID = 2683575019276985935L;
	/**
	 * Column widths for dump output, read from system properties, with defaults of 20, 30 and 30.
	 */
	public static final int lenID = Integer.getInteger("igate.message.dump.id.length", 20);
	public static final int lenName = Integer.getInteger("igate.message.dump.name.length", 30);
	public static final int lenValue = Integer.getInteger("igate.message.dump.value.length", 30);

	/**
	 * Repository definition of this record; copies made by the copy constructor share the same
	 * instance.
	 */
	private final com.quaredex.igate.repository.meta.Record record;
	private transient Properties properties;
	protected final List<Field> fields;
	protected final Map<String, Field> fieldMap;
	/**
	 * Holds only children whose getIndexId is non-null, keyed by that index id.
	 */
	protected final Map<String, Field> fieldIndexMap;
	protected String adapterId;
	/**
	 * These three individual collections are allocated only when the record has no parent and stay
	 * null on nested records.
	 */
	protected List<Individual> individuals;
	protected Map<String, Individual> individualMapIndividualId;
	protected Map<String, Individual> individualMapRecordId;

	/**
	 * Synthesizes the field definition a top-level record uses for itself: the field id is the
	 * record id and the field name is the record description.
	 */
	protected static com.quaredex.igate.repository.meta.Field createFieldMeta(
			com.quaredex.igate.repository.meta.Record record, char type) {
		com.quaredex.igate.repository.meta.Field fieldMeta = new com.quaredex.igate.repository.meta.Field();
		fieldMeta.setPk(new FieldPK());
		fieldMeta.getPk().setFieldId(record.getRecordId());
		fieldMeta.setFieldName(record.getRecordDesc());
		fieldMeta.setFieldType(type);
		return fieldMeta;
	}

	public RecordImpl(com.quaredex.igate.repository.meta.Record record) throws IGateException {
		// A record built from metadata alone defaults to type 'R'.
		this(record, createFieldMeta(record, 'R'), null, -1);
	}

	public RecordImpl(com.quaredex.igate.repository.meta.Record record, char type) throws IGateException {
		this(record, createFieldMeta(record, type), null, -1);
	}

	protected RecordImpl(com.quaredex.igate.repository.meta.Record record, com.quaredex.igate.repository.meta.Field field,
			FieldCollection parent, int index) throws IGateException {
		super(field, parent, index);
		// The definition's field count is used only to presize the list and both maps.
		int size = record.getFields().size();
		this.record = record;
		this.fields = new ArrayList<Field>(size);
		this.fieldMap = new HashMap<String, Field>(size);
		this.fieldIndexMap = new HashMap<String, Field>(size);
		if (null == parent) {
			this.individuals = new LinkedList<Individual>();
			this.individualMapIndividualId = new HashMap<String, Individual>();
			this.individualMapRecordId = new HashMap<String, Individual>();
		}
		// Children are added in definition order; a repeated field id stops construction with
		// EGCM0052.
		for (com.quaredex.igate.repository.meta.Field fieldMeta : this.record.getFields()) {
			this.addField(fieldMeta);
		}
	}

	protected RecordImpl(RecordImpl source, com.quaredex.igate.repository.meta.Field field, FieldCollection parent,
			int index) throws IGateException {
		super(field, parent, index);
		int size = source.getSize();
		this.record = source.record;
		this.fields = new ArrayList<Field>(size);
		this.fieldMap = new HashMap<String, Field>(size);
		this.fieldIndexMap = new HashMap<String, Field>(size);
		if (null == parent) {
			this.individuals = new LinkedList<Individual>();
			this.individualMapIndividualId = new HashMap<String, Individual>();
			this.individualMapRecordId = new HashMap<String, Individual>();
		}
		// Arrays are tested before the type switch, so an array is always copied as an ArrayImpl
		// whatever its element type is.
		for (Field fieldSrc : source.fields) {
			if (fieldSrc.isArray()) {
				this.addFieldObject(this.createArray((ArrayImpl) fieldSrc, this));
				continue;
			}
			switch (fieldSrc.getFieldType()) {
			case Record:
				// The nested copy keeps the source child's own field definition, so its id and
				// type match the source.
				this.addFieldObject(this.createRecord((RecordImpl) fieldSrc, ((RecordImpl) fieldSrc).field, this, -1));
				break;
			default:
				this.addFieldObject(this.createField((FieldImpl) fieldSrc, this, -1));
				break;
			}
		}
	}

	public String getAdapterId() {
		return this.adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void setValue(Object value) throws IGateException {
		this.dirty = true;
		this.setAttribute(((Record) value).getAttribute());
		int size = ((Record) value).getSize();
		for (int idx = 0; size > idx; idx++) {
			this.setFieldValue(idx, ((Record) value).getFieldValue(idx));
		}
	}

	@Override
	public Properties getFieldOptions() {
		// Built lazily and cached: record options are decoded first and field-level options are
		// then laid over them, so a key present in both takes the field's value. The cache is
		// transient and is rebuilt after deserialization.
		if (null == this.properties) {
			this.properties = PropertyUtils.decode(this.record.getRecordOptions());
			this.properties.putAll(super.getFieldOptions());
		}
		return this.properties;
	}

	@Override
	public int getSize() {
		return this.fields.size();
	}

	@Override
	public Field getField(int index) throws IGateException {
		// Valid indexes run from 0 to size minus 1; anything else, including negatives, throws
		// EGCM0056.
		if ((0 <= index) && (this.fields.size() > index))
			return this.fields.get(index);
		throw new IGateException("EGCM0056", "[EGCM0056] Invalid index {1} at {0}", new Object[] { this.getPath(), Integer.toString(index) });
	}

	@Override
	public Object getFieldValue(int index) throws IGateException {
		Field field = this.getField(index);
		return (field.getValue());
	}

	public void setFieldValue(int index, Object value) throws IGateException {
		Field field = this.getField(index);
		field.setValue(value);
	}

	@Override
	public String getRecordId() {
		return (this.record.getRecordId());
	}

	public Record getRoot() {
		// Climbs the parent chain to the topmost node and casts it to Record; a record with no
		// parent is its own root.
		Field parent = this.getParent();
		if (null != parent) {
			while (null != parent.getParent())
				parent = parent.getParent();
			return ((Record) parent);
		}
		return (this);
	}

	@Override
	public Field getField(String path) throws IGateException {
		int idx = path.length();
		boolean isArray = false;
		Field fieldObj;
		String id;
		if (0 >= idx)
			return this;
		switch (path.charAt(0)) {
		case '.':
			if (1 == idx)
				return this;
			if ((2 == idx) && ('.' == path.charAt(1)))
				return this.getParentRecord();
			// Requires a third character that is not a backslash, so ".\\" followed by nothing
			// else falls through to the EGCM0050 error below.
			if ((2 < idx) && ('\\' == path.charAt(1)) && ('\\' != path.charAt(2))) {
				path = path.substring(2);
				break;
			}
			if ((3 < idx) && ('.' == path.charAt(1)) && ('\\' == path.charAt(2)) && ('\\' != path.charAt(3)))
				return (this.getParentRecord().getField(path.substring(3)));
			// Any other form that starts with a dot, such as "...", is rejected.
			throw new IGateException("EGCM0050", "[EGCM0050] Invalid field id {1} at {0}", new Object[] { this.getPath(), path });
		case '\\':
			if (1 == idx)
				return (this.getRoot());
			// At the root the leading backslash is dropped and resolution continues locally;
			// elsewhere the whole path goes to the root to avoid a second climb.
			if (null == this.parent) {
				path = path.substring(1);
				break;
			}
			return (this.getRoot().getField(path));
		default:
			break;
		}
		// Splits off the first segment: "a\b\c" gives id "a" and the remainder "b\c".
		idx = path.indexOf('\\');
		if (0 > idx) {
			id = path;
			path = null;
		} else {
			id = path.substring(0, idx);
			path = path.substring(idx + 1);
		}
		idx = id.indexOf('[');
		// Brackets count only when they follow at least one character and close the segment. "a[]"
		// strips the brackets and returns the whole array. A non-numeric index is swallowed and
		// leaves the id unchanged, so the lookup below fails with EGCM0050.
		if ((0 < idx) && (']' == id.charAt(id.length() - 1)))
			try {
				String strIdx = id.substring(idx + 1, id.length() - 1);
				if (0 < strIdx.length()) {
					int value = Integer.parseInt(strIdx);
					id = id.substring(0, idx);
					idx = value;
					isArray = true;
				} else {
					id = id.substring(0, idx);
				}
			} catch (Throwable t) {
			}
		fieldObj = this.fieldMap.get(id);
		if (null == fieldObj)
			throw new IGateException("EGCM0050", "[EGCM0050] Invalid field id {1} at {0}", new Object[] { this.getPath(), id });
		if (isArray) {
			if (false == (fieldObj instanceof Array))
				throw new IGateException("EGCM0054", "[EGCM0054] The field {0} is not array", new Object[] { fieldObj.getPath() });
			fieldObj = ((Array) fieldObj).getField(idx);
		}
		// A remaining path is passed recursively to the child, which must be a Record.
		if (null != path) {
			if (false == (fieldObj instanceof Record))
				throw new IGateException("EGCM0055", "[EGCM0055] Invalid sub-field id {1} at {0}", new Object[] { fieldObj.getPath(), path });
			return (((Record) fieldObj).getField(path));
		}
		return (fieldObj);
	}

	@Override
	public boolean hasField(String path) throws IGateException {
		int idx = path.length();
		boolean isArray = false;
		Field fieldObj;
		String id;
		if (0 < idx) {
			switch (path.charAt(0)) {
			case '.':
				if (1 == idx)
					return true;
				if ((2 == idx) && ('.' == path.charAt(1)))
					return null != this.getParentRecord();
				if ((2 < idx) && ('\\' == path.charAt(1)) && ('\\' != path.charAt(2))) {
					path = path.substring(2);
					break;
				}
				if ((3 < idx) && ('.' == path.charAt(1)) && ('\\' == path.charAt(2)) && ('\\' != path.charAt(3)))
					return (null != this.getParentRecord()) && (this.getParentRecord().hasField(path.substring(3)));
				throw new IGateException("EGCM0050", "[EGCM0050] Invalid field id {1} at {0}", new Object[] { this.getPath(), path });
			case '\\':
				if (1 == idx)
					return true;
				if (null == this.parent) {
					path = path.substring(1);
					break;
				}
				return (this.getRoot().hasField(path));
			default:
				break;
			}
			idx = path.indexOf('\\');
			if (0 > idx) {
				id = path;
				path = null;
			} else {
				id = path.substring(0, idx);
				path = path.substring(idx + 1);
			}
			idx = id.indexOf('[');
			if ((0 < idx) && (']' == id.charAt(id.length() - 1)))
				try {
					String strIdx = id.substring(idx + 1, id.length() - 1);
					if (0 < strIdx.length()) {
						int idxVal = Integer.parseInt(strIdx);
						id = id.substring(0, idx);
						idx = idxVal;
						isArray = true;
					} else {
						id = id.substring(0, idx);
					}
				} catch (Throwable t) {
				}
			fieldObj = this.fieldMap.get(id);
			if (null == fieldObj)
				return false;
			if (isArray) {
				if (false == (fieldObj instanceof ArrayImpl))
					throw new IGateException("EGCM0054", "[EGCM0054] The field {0} is not array", new Object[] { fieldObj.getPath() });
				fieldObj = ((ArrayImpl) fieldObj).getField(idx);
			}
			if (null != path) {
				if (false == (fieldObj instanceof Record))
					throw new IGateException("EGCM0055", "[EGCM0055] Invalid sub-field id {1} at {0}", new Object[] { fieldObj.getPath(), path });
				return ((Record) fieldObj).hasField(path);
			}
			return null != fieldObj;
		}
		throw new IGateException("EGCM0050", "[EGCM0050] Invalid field id {1} at {0}", new Object[] { this.getPath(), path });
	}

	/**
	 * Looks up only children that declared an index id; unknown keys throw EGCM0051.
	 */
	public Field getFieldByIndexId(String indexId) throws IGateException {
		Field fieldObj = this.fieldIndexMap.get(indexId);
		if (null == fieldObj)
			throw new IGateException("EGCM0051", "[EGCM0051] Invalid field index {1} at {0}", new Object[] { this.getPath(), indexId });
		return (fieldObj);
	}

	public boolean hasFieldByIndexId(String indexId) throws IGateException {
		return null != this.fieldIndexMap.get(indexId);
	}

	@Override
	public Object getFieldValue(String path) throws IGateException {
		return this.getField(path).getValue();
	}
	@Override
	public void setFieldValue(String path, Object value) throws IGateException {
		this.getField(path).setValue(value);
	}

	public Object getFieldValue(String path, String recordId) throws IGateException {
		// Except on records of type 'v', the individual registered for recordId has its
		// individualPath prepended by plain concatenation, so any separator must be part of that
		// prefix. For example, the prefix "\body\" with "name" becomes "\body\name". When no
		// individual is registered, the path is used unchanged.
		if('v' != this.getType()){
			Individual individual = this.getIndividualByRecord(recordId);
			if (null != individual)
				path = individual.individualPath + path;
		}
		return getFieldValue(path);
	}

	public void setFieldValue(String path, String recordId, Object value) throws IGateException {
		if('v' != this.getType()){
			Individual individual = this.getIndividualByRecord(recordId);
			if (null != individual)
				path = individual.individualPath + path;
		}
		setFieldValue(path,value);
	}

	@Override
	public Record addRecord(String recordId, String fieldId) throws IGateException {
		return (this.addRecord(recordId, fieldId, 'R'));
	}

	public Collection<Individual> getIndividuals() {
		return this.individuals;
	}

	public Individual getIndividualById(String individualId) {
		return this.individualMapIndividualId.get(individualId);
	}

	public Individual getIndividualByRecord(String recordId) {
		return this.individualMapRecordId.get(recordId);
	}

	public Individual addIndividual(String individualId, String individualPath, String recordId, String serviceId, Collection<String> targetForms) {
		// The list keeps every individual, but a repeated individualId or recordId replaces the
		// earlier map entry. Individuals with a null recordId cannot be found by record.
		Individual individual = new Individual(individualId, individualPath, recordId, serviceId, targetForms);
		this.individuals.add(individual);
		this.individualMapIndividualId.put(individualId, individual);
		if (null != individual.recordId)
			this.individualMapRecordId.put(individual.recordId, individual);
		return individual;
	}

	public Record addIndividualRecord(String recordId, String individualId) throws IGateException {
		// Adds a child record of type 'v' whose field id is the individual id.
		return (this.addRecord(recordId, individualId, 'v'));
	}

	private Field addField(com.quaredex.igate.repository.meta.Field fieldMeta) throws IGateException {
		Field fieldObj;
		// Field ids must be unique within one record.
		if (this.fieldMap.containsKey(fieldMeta.getPk().getFieldId()))
			throw new IGateException("EGCM0052", "[EGCM0052] Duplicate field id {1} at {0}", new Object[] { this.getPath(), fieldMeta.getPk().getFieldId() });
		// Only array type 'N' builds a single node. Types 'R' and 'v' load the sub-record
		// definition by subRecordId and recurse through the metadata constructor; every other
		// array type becomes an ArrayImpl.
		if ('N' == fieldMeta.getArrayType())
			switch (fieldMeta.getFieldType()) {
			case 'R':
			case 'v':
				fieldObj = this.createRecord(MessageBeans.SINGLETON.recordManager.get(fieldMeta.getSubRecordId()), fieldMeta, this, -1);
				break;
			default:
				fieldObj = this.createField(fieldMeta, this, -1);
				break;
			}
		else
			fieldObj = this.createArray(fieldMeta, this);
		this.addFieldObject(fieldObj);
		return fieldObj;
	}

	private void addFieldObject(Field fieldObj) {
		// Registers the child in all lookups. This method does no duplicate check of its own: the
		// copy constructor relies on the source's ids already being unique.
		this.fields.add(fieldObj);
		this.fieldMap.put(fieldObj.getId(), fieldObj);
		if (null != fieldObj.getIndexId())
			this.fieldIndexMap.put(fieldObj.getIndexId(), fieldObj);
	}

	private Record addRecord(String recordId, String fieldId, char typeRecord) throws IGateException {
		// Builds a field definition at run time: its key pairs this record's id with the new field
		// id, and its subRecordId names the record definition to instantiate.
		if (this.fieldMap.containsKey(fieldId))
			throw new IGateException("EGCM0052", "[EGCM0052] Duplicate field id {1} at {0}", new Object[] { this.getPath(), fieldId });
		com.quaredex.igate.repository.meta.Field fieldMeta = new com.quaredex.igate.repository.meta.Field();
		fieldMeta.setPk(new FieldPK());
		fieldMeta.getPk().setRecordId(this.record.getRecordId());
		fieldMeta.getPk().setFieldId(fieldId);
		fieldMeta.setFieldType(typeRecord);
		fieldMeta.setSubRecordId(recordId);
		return ((Record) this.addField(fieldMeta));
	}

	@Override
	public StringBuffer dump(StringBuffer stringBuffer, String indent, boolean full) {
		stringBuffer.append(indent);
		stringBuffer.append(MessageConverter.formatting(this.getId(), lenID)).append('[').append(MessageConverter.formatting(StringUtils.defaultString(this.getName()), lenName)).append("] (")
				.append(this.getPath()).append(')');
		indent = indent + " ";
		for (Field itemField : this.fields) {
			((FieldImpl) itemField).dump(stringBuffer, indent, full);
		}
		return (stringBuffer);
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer("Record@");
		stringBuffer.append(Integer.toHexString(this.hashCode()));
		// Passing "\n" as the indent starts each dumped node on its own line.
		this.dump(stringBuffer, "\n", true);
		return (stringBuffer.toString());
	}

	/**
	 * All six factory methods are called by the constructors and by addField, so a subclass can
	 * override them to build its own node types throughout the tree.
	 */
	protected RecordImpl createRecord(com.quaredex.igate.repository.meta.Record record,
			com.quaredex.igate.repository.meta.Field field, FieldCollection parent, int index) throws IGateException {
		return new RecordImpl(record, field, parent, index);
	}

	protected RecordImpl createRecord(RecordImpl source, com.quaredex.igate.repository.meta.Field field,
			FieldCollection parent, int index) throws IGateException {
		return new RecordImpl(source, field, parent, index);
	}

	protected ArrayImpl createArray(com.quaredex.igate.repository.meta.Field meta, Record parent) throws IGateException {
		return new ArrayImpl(meta, parent);
	}

	protected ArrayImpl createArray(ArrayImpl source, Record parent) throws IGateException {
		return new ArrayImpl(source, parent);
	}

	protected FieldImpl createField(com.quaredex.igate.repository.meta.Field meta, FieldCollection parent, int index) {
		return new FieldImpl(meta, parent, index);
	}

	protected FieldImpl createField(FieldImpl source, FieldCollection parent, int index) {
		return new FieldImpl(source, parent, index);
	}

}
