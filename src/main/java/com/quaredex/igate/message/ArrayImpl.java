package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Repeated field container
 */
public class ArrayImpl extends FieldImpl implements Array {
	
	/** Serial Version UID */
	private static final long serialVersionUID = 9089067767599467338L;
	
	public static final String FIXED_SIZE = "FixedSize";

	/**
	 * Iterator of ArrayImpl 
	 */
	private class Itr implements Iterator<Field> {
		/**
		 * Starts before the first item; hasNext() advances the index, so every next() must follow
		 * a hasNext() call that returned true.
		 */
		private int index = -1;
		
		@Override
		public boolean hasNext() {
			// The pre-increment moves the cursor even when this returns false, so calling
			// hasNext() twice skips an item.
			return fields.size() > ++index;
		}
		
		@Override
		public Field next() {
			return fields.get(index);
		}
		
		@Override
		public void remove() {
			try {
				removeItem(index);
				// Stepping back after a removal makes the next hasNext() land on the item that
				// shifted into this slot.
				--index;
			} catch (IGateException e) {
				// Iterator.remove cannot throw a checked exception, so the failure (for example, a
				// fixed array) is wrapped unchecked.
				throw new RuntimeException(e);
			}
		}
	}
	
	/** While set, a variable array grows when the item just past the end is requested */
	private boolean addMode = false;
	/** Array items */
	protected List<Field> fields;

	/**
	 * Constructor
	 * @param meta Meta-data of this repeated field
	 * @param parent Parent record of this repeated field
	 * @throws IGateException
	 */
	protected ArrayImpl(final com.quaredex.igate.repository.meta.Field meta, final Record parent) throws IGateException {
		super(meta, parent, -1);

		// gen Array items
		if ('V' == field.getArrayType()) {
			// Variable size
			this.fields = new LinkedList<Field>();
			// A variable array starts empty and grows one item at a time through getField until
			// setSize or offAddMode ends add mode.
			addMode = true;
		}
		else {
			// Fixed size (the reference field ID holds the size)
			final int size = Integer.parseInt(field.getReferenceFieldId());
			// For a fixed array the reference field ID is parsed as the item count, e.g. "3"
			// creates items 0, 1 and 2 up front; a non-numeric ID throws NumberFormatException.
			this.fields = new ArrayList<Field>(size);
			for (int ix = 0; size > ix; ++ix)
				this.fields.add(createItemField(ix));
		}
	}

	/**
	 * [Copy constructor]
	 * @param source Source repeated field
	 * @param parent Parent record of this field
	 * @throws IGateException
	 */
	protected ArrayImpl(final ArrayImpl source, final Record parent) throws IGateException {
		// The copy always leaves add mode off and gives every item its own copy, re-parented to
		// this array with indexes 0..n-1.
		super(source.field, parent, -1);

		// Sub-field copy
		this.fields = new ArrayList<Field>(source.fields.size());
		int idx = 0;
		for (Iterator<Field> it = source.fields.iterator(); it.hasNext();) {
			Field fieldObj = it.next();
			
			switch (getFieldType()) {
				case Record:
					final RecordImpl fieldRecord = (RecordImpl) fieldObj;
					// Record items are copied as records with their own sub-fields; every other
					// type is copied as a plain field.
					this.fields.add(((RecordImpl) parent).createRecord(fieldRecord, fieldRecord.field, this, idx++));
					break;
				default:
					this.fields.add(((RecordImpl) parent).createField((FieldImpl) fieldObj, this, idx++));
			}
		}
	}

	@Override
	public String getPath() {
		// An array held as an item of another array carries its own index in the path.
		if (0 <= index) {
			return super.getPath() + '[' + index + ']';
		}
		return super.getPath();
	}
	
	@Override
	public int getLength() throws IGateException {
		// A record array has no single byte length.
		if (FieldType.Record == getFieldType())
			throw new UnsupportedOperationException();
		return super.getLength();
	}
	
	@Override
	public Object getValue() {
		return this;
	}
	
	@Override
	public void setValue(final Object value) throws IGateException {
		final Array src = (Array) value;
		dirty = true;
		setAttribute(src.getAttribute());
		
		// Copy all sub-fields
		int ix = src.getSize();
		// Growing to the source size first means the copy loop below never hits the range check; a
		// fixed array copies by index instead, so a longer source fails on the first index past
		// its size.
		if (addMode)
			setSize(ix);
		
		for (int idx = 0; ix > idx; ++idx)
			setFieldValue(idx, src.getFieldValue(idx));
	}
	
	@Override
	public int getSize() throws IGateException {
		// Return size of gen items
		return fields.size();
	}

	@Override
	public Field getField(final int index) throws IGateException {
		// In add mode, the index just past the end appends an item
		if (addMode && fields.size() == index) {
			// It add a new field
			Field item = createItemField(index);
			fields.add(item);
			return item;
		}

		// Check range and return
		if (0 > index || fields.size() <= index)
			throw new IGateException("EGCM0056", "[EGCM0056] Invalid index {1} at {0}", new Object[] { getPath(), Integer.toString(index) });
		return fields.get(index);
	}

	@Override
	public Object getFieldValue(final int index) throws IGateException {
		return getField(index).getValue();
	}

	public void setFieldValue(final int index, final Object value) throws IGateException {
		getField(index).setValue(value);
	}

	@Override
	public boolean isVariable() {
		return 'V' == field.getArrayType();
	}

	@Override
	public String getReferenceFieldId() {
		// For a fixed array the reference field ID holds the size, not a field ID, so it is hidden
		// here.
		return 'V' == field.getArrayType() ? field.getReferenceFieldId() : null;
	}
	
	@Override
	public String getRecordId() {
		return FieldType.Record == getFieldType() ? field.getSubRecordId() : null;
	}
	
	public void setSize(final int size) throws IGateException {
		// Only a variable array can set a size
		if ('V' != field.getArrayType())
			throw new IGateException("EGCM0057", "[EGCM0057] The array {0} is fixed", new Object[] { getPath() });

		// Already setted size
		if (!addMode)
			throw new IGateException("EGCM0058", "[EGCM0058] The array {0} is already setted a size", new Object[] { getPath() });
		
		// Set new size
		fields = new ArrayList<Field>(size);
		for (int ix = 0; size > ix; ++ix)
			fields.add(createItemField(ix));
		
		// Add mode ends here, so getField no longer appends and a second setSize is refused.
		addMode = false;
		// Writes the new item count into the reference length field of the parent record.
		updateIndexField();
	}
	
	public Field insertItem(final int index) throws IGateException {
		if ('V' != field.getArrayType())
			throw new IGateException("EGCM0057", "[EGCM0057] The array {0} is fixed", new Object[] { getPath() });

		final int oldSize = fields.size();
		
		// Check range
		if (0 > index || oldSize < index)
			throw new IGateException("EGCM0056", "[EGCM0056] Invalid index {1} at {0}", new Object[] { getPath(), Integer.toString(index) });

		// Create a new field and insert
		final Field itemField = createItemField(index);
		fields.add(index, itemField);
		
		// Re-Indexing
		if (oldSize != index)
			reArrangeFieldIndex();
		
		// Update size 
		updateIndexField();
		return itemField;
	}

	public Field removeItem(final int index) throws IGateException {
		if ('V' != field.getArrayType())
			throw new IGateException("EGCM0057", "[EGCM0057] The array {0} is fixed", new Object[] { getPath() });

		final int oldSize = fields.size();
		
		// Check range
		if (0 > index || oldSize <= index)
			throw new IGateException("EGCM0056", "[EGCM0056] Invalid index {1} at {0}", new Object[] { getPath(), Integer.toString(index) });
		
		// Remove
		final Field itemField = fields.remove(index);
		
		// Re-Indexing
		if (oldSize - 1 != index)
			reArrangeFieldIndex();
		
		// Update
		updateIndexField();
		return itemField;
	}

	@Override
	public Iterator<Field> iterator() {
		return new Itr();
	}

	@Override
	public StringBuffer dump(final StringBuffer stringBuffer, final String indent, final boolean full) {
		for (Field itemField : fields) {
			((FieldImpl) itemField).dump(stringBuffer, indent, full);
		}
		return stringBuffer;
	}
	
	public void offAddMode() throws IGateException {
		if (addMode) {
			addMode = false;
			// Copies the linked list built in add mode into an ArrayList, giving index-based get()
			// a constant cost from here on.
			fields = new ArrayList<Field>(fields);
			updateIndexField();
		}
	}

	/**
	 * Create a new item(field/record)
	 * @param idx Field index
	 * @return the new field
	 * @throws IGateException
	 */
	private Field createItemField(int idx) throws IGateException {
		switch (getFieldType()) {
			case Record:
				// A record item is built from the sub-record definition looked up by ID; the
				// array's own meta goes along as the item's field meta.
				return ((RecordImpl) parent).createRecord(MessageBeans.SINGLETON.recordManager.get(field.getSubRecordId()), field, this, idx);
			default:
				// by meta
				return ((RecordImpl) parent).createField(field, this, idx);
		}
	}

	/**
	 * Re-Indexing
	 * @throws IGateException
	 */
	protected void reArrangeFieldIndex() throws IGateException {
		int idx = 0;
		for (Field itemField : fields)
			((FieldImpl) itemField).reIndexing(idx++);
	}

	/**
	 * Update length field value
	 * @throws IGateException
	 */
	protected void updateIndexField() throws IGateException {
		String referenceFieldId = field.getReferenceFieldId();
		
		// With no reference field, the size is held only in the list itself.
		if (null != referenceFieldId)
			((Record) parent).setFieldValue(referenceFieldId, fields.size());
	}
}
