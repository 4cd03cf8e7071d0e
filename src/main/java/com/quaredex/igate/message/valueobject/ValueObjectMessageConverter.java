package com.quaredex.igate.message.valueobject;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.AbstractMessageConverter;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.Numeric;

import java.util.Iterator;

import org.apache.commons.logging.Log;

/**
 * 메모리에 바인딩된 객체를 미디어처리하기 위한 Converter 기본 클래스, 
 * 이 Converter가 처리할 수 있는 타입은 아래와 같이 정의되며
 * 기본적으로 특정 도메인에 restrict 컴포넌트에서 정의될 수 있는 여집합에 대한 처리기능을 수행한다.
 * <ol>
 * <li>any primitive(single/array)
 * <li>any primitive wrapper(single/array)
 * <li>any {@link Numeric}(single/array)
 * <li>String(single/array)
 * <li>Timestamp(single/array)
 * <li>com.quaredex.igate.message.ValueObject(single)
 * <li>com.quaredex.igate.message.ValueArray(single)
 * </ol>
 * 
 *
 * @see ValueObject
 * @see ValueArray
 */
public class ValueObjectMessageConverter extends AbstractMessageConverter {
	public static final String MEDIA_VALUE = "value";

	/*
	 * value가 null인 필드를 전송하지 않기위한 판단 로직을 적용하기 위함, recursive한 구조이므로 child에서 얻어야 하는 필드는 아니다.
	 */
	protected int fieldValueCount = 0;

	/*
	 * 현재는 부합하는 필드가 하나도 없는 record도 제거하는 특성 
	 */
	protected boolean eliminateRecord = true;
	protected boolean eliminateArray = true;
	protected boolean eliminateField = true;

	/**
	 * 이전 위치의 정보가 필요하므로 메시지 구조상 관계가 depth만큼 유지
	 * 
	 * 구조 + 순서 + 값을 가진다, 구조의 타입에 따라 valueObject와 valueArray의 변수중 하나만 사용하게 되며 
	 * iterator는 valueArray 필요시에만 사용된다.
	 */
	protected static class Position {
		public final ValueObject valueObject;
		public final ValueArray valueArray;
		public final Iterator<Object> iterator;

		public Position(ValueObject valueObject) {
			this.valueObject = valueObject;
			this.valueArray = null;
			this.iterator = null;
		}

		public Position(ValueArray valueArray) {
			this.valueObject = null;
			this.valueArray = valueArray;
			this.iterator = valueArray.iterator();
		}
	}

	/**
	 * current convert message.
	 */
	protected ValueObject value;

	public ValueObjectMessageConverter(Adapter adapter, Object data) {
		super(adapter);
		this.value = (ValueObject) data;
	}

	protected Position position;

	@Override
	public String getMediaType() {
		return MEDIA_VALUE;
	}

	@Override
	public Object getComposeValue() {
		return this.value;
	}

	@Override
	public Object getParseData() {
		return this.value;
	}

	@Override
	public String dump() throws IGateException {
		return this.value.dump();
	}

	/**
	 * Compose the value object with an instance record defined by the interface or service definition information.
	 * 
	 * @param record instance record
	 * @param log message log
	 * @exception IGateException by the inappropriate data
	 */
	@Override
	public void compose(Record record, Log log) throws IGateException {
		final Position previous = this.position;
		// The parent's count is saved so the finally block can restore it, plus one if this record
		// wrote any value.
		int parents_valuecount = this.fieldValueCount;

		final ValueObject current;
		final boolean is_v;

		if ('v' == record.getType()) { //'v' 인 경우만 최상위 record 단위로 위치처리
			current = addIndividualPosition(record);
			is_v = true;
		} else {
			current = createValueObject(record);
			is_v = false;
		}

		// A null current keeps the parent position, so the record's fields are written straight
		// into the enclosing object.
		if (null != current) {
			this.position = new Position(current);
		}

		this.fieldValueCount = 0;
		try {
			super.compose(record, log);

			if (is_v) {
				if (0 < this.fieldValueCount) {
					parents_valuecount++;
				} else {
					if (this.eliminateRecord) {
						removeIndividualPosition(record, previous, current);
					}
				}
			} else {
				// An array element is always appended, even when empty, so element positions stay
				// aligned with the array index.
				if (0 <= record.getArrayIndex()) {
					previous.valueArray.add(current);
				} else {
					// A named child record is attached only if it holds a value, elimination is
					// off, or it is required; previous is null for the root, which
					// createValueObject already set as this.value.
					if ((null != previous) && (0 < this.fieldValueCount || (this.eliminateRecord == false) || record.isRequired())) { //제거 전략에 부합하거나 required 인 경우에만 마크(전송)한다.
						previous.valueObject.put(getName(record), current);
					}
				}

				if (0 < this.fieldValueCount) {
					parents_valuecount++;
				}
			}
		} finally {
			this.fieldValueCount = parents_valuecount;
			// Position and count are restored in finally so an exception in a child leaves the
			// parent state intact.
			this.position = previous;
		}
	}

	/**
	 * Parse the value object with an instance record defined by the interface or service definition information.
	 * 
	 * @param record instance record
	 * @param log message log
	 * @exception IGateException by the inappropriate data
	 */
	@Override
	public void parse(Record record, Log log) throws IGateException {
		final Position previous = this.position;
		final ValueObject current;

		if ('v' == record.getType()) { //'v' 인 경우만 최상위 record 단위로 위치처리
			current = getIndividualPosition(record);
		} else if (null == this.position) {
			current = getRootValue();
		} else {
			final Object value;

			if (0 <= record.getArrayIndex()) {
				// Array elements are consumed in order, so each call advances the shared iterator
				// by one.
				value = this.position.iterator.next();
			} else {
				value = this.position.valueObject.get(getName(record));
			}

			// A missing or non-object value skips the whole record without error.
			if (false == value instanceof ValueObject) {
				return;
			}

			current = (ValueObject) value;
		}

		if (null != current) {
			this.position = new Position(current);
		}

		try {
			super.parse(record, log);
		} finally {
			this.position = previous;
		}
	}

	/**
	 * array 필드 처리, EBCIDC 이스케이프 등의 unique한 테크닉은 고려하지 않는다.
	 * 
	 * @param arrayObject Array meta object
	 * @param log message log
	 * @exception IGateException by the inappropriate data
	 */
	@Override
	protected void compose(ArrayImpl arrayObject, Log log) throws IGateException {
		final Position previous = this.position;
		int parents_valuecount = this.fieldValueCount;

		this.position = new Position(new ValueArray());
		this.fieldValueCount = 0;

		try {
			super.compose(arrayObject, log);

			if (0 < this.fieldValueCount) {
				parents_valuecount++;
			}
			// The new array is put under the field name only if an element held a value,
			// elimination is off, or it is required.
			if ((0 < this.fieldValueCount) || (this.eliminateArray == false) || arrayObject.isRequired()) {
				previous.valueObject.put(getName(arrayObject), this.position.valueArray);
			}
		} finally {
			this.fieldValueCount = parents_valuecount;
			this.position = previous;
		}
	}

	/**
	 * array 필드 처리
	 * 
	 * @param arrayObject Array meta object
	 * @param log message log
	 * @exception IGateException by the inappropriate data
	 */
	@Override
	protected void parse(ArrayImpl arrayObject, Log log) throws IGateException {
		// A missing or non-array value skips the array, leaving its fields unset.
		final Object value = this.position.valueObject.get(getName(arrayObject));

		if (false == value instanceof ValueArray) {
			return;
		}
		final Position previous = this.position;
		this.position = new Position((ValueArray) value);

		try {
			super.parse(arrayObject, log);
		} finally {
			this.position = previous;
		}
	}

	/**
	 * 필드 처리
	 * 
	 * @param fieldObject Field meta object
	 * @exception IGateException by the inappropriate data
	 */
	@Override
	protected boolean doCompose(FieldImpl fieldObject, Object value) throws Exception {
		final int arrayIndex = fieldObject.getArrayIndex();

		// A null, optional, non-array field is dropped entirely; array elements are always kept,
		// even when null, to preserve their index.
		if ((null == value) && (0 > arrayIndex) && (this.eliminateField) && (false == fieldObject.isRequired())) {
			return false;
		}

		/*
		 * codec 우선적 실행을 위해 case에서 생략
		 */
		final String codec = fieldObject.getCodecId();
		if (null != codec) {
			// A codec takes precedence over the field type.
			value = encodingCodec(codec, fieldObject, value);
		} else {
			switch (fieldObject.getFieldType()) {
			default:
				return false;

			case Short:
			case Byte:
			case Int:
			case Long:
			case Float:
			case Double:
			case PackedDecimal:
			case Numeric:
				if (null == value) {
					break;
				}
				value = encodingNumeric(fieldObject, (Numeric) value);
				break;

			case String:
			case Raw:
			case Timestamp:
			case Boolean:
				break;
			}
		}

		if (0 <= arrayIndex) { //array인 경우 주소가 필요없으므로 push한다.
			this.position.valueArray.add(value);
		} else {
			this.position.valueObject.put(getName(fieldObject), value);
		}

		if (null != value) {
			// Only non-null values count toward keeping the enclosing record or array.
			this.fieldValueCount++;
		}

		return true;
	}

	/**
	 * 필드 처리
	 * 
	 * @param fieldObject Field meta object
	 * @exception IGateException by the inappropriate data
	 */
	@Override
	protected boolean doParse(FieldImpl fieldObject) throws Exception {
		Object value;
		final int array_index = fieldObject.getArrayIndex();

		if (0 <= array_index) {
			value = this.position.iterator.next();
		} else {
			final String name = getName(fieldObject);

			// An absent key leaves the field untouched, unlike a key present with a null value,
			// which is set.
			if (false == this.position.valueObject.contains(name)) {
				return false;
			}

			value = this.position.valueObject.get(name);
		}
		/*
		 * codec 우선적 실행을 위해 case에서 생략
		 */
		final String codec = fieldObject.getCodecId();
		if (null != codec) {
			decodingCodec(codec, fieldObject, value);
		} else {
			switch (fieldObject.getFieldType()) {
			default:
				return false;

			case Short:
			case Byte:
			case Int:
			case Long:
			case Float:
			case Double:
			case PackedDecimal:
			case Numeric:
			case String:
			case Raw:
			case Timestamp:
			case Boolean:
				fieldObject.setValue(value);
				break;
			}
		}

		return fieldObject.isDirty();
	}

	/**
	 * Converts a Numeric value; only Numeric and PackedDecimal fields use the default encoding.
	 */
	@Override
	protected Object encodingNumeric(Field fieldObject, Numeric value) throws IGateException {
		switch (fieldObject.getFieldType()) {
		default:
			return value.toNumber();

		case PackedDecimal:
		case Numeric:
			return super.encodingNumeric(fieldObject, value);
		}
	}

	/**
	 * array size 처리
	 */
	@Override
	protected boolean hasArraySize(Array arrayObject) {
		// Array size always comes from the actual value array, not from a size field in the
		// message.
		return true;
	}

	/**
	 * get array size
	 */
	@Override
	protected int getArraySize(Array arrayObject) throws IGateException {
		// On parse this is the number of elements in the current ValueArray; position must already
		// point at an array.
		return this.position.valueArray.size();
	}

	protected ValueObject createValueObject(Field object) {
		ValueObject valueObject = new ValueObject();

		// With no position the record is the root, so it replaces the converter's value.
		if (null == this.position) { //null인 경우에는 루트로 이해 업데이트
			this.value = valueObject;
		}

		return valueObject;
	}

	/**
	 * 필드 이름 추출
	 * 
	 * @param field
	 */
	protected String getName(Field field) {
		return field.getId();
	}

	/**
	 * 루트 노드 추출
	 */
	protected ValueObject getRootValue() {
		return this.value;
	}

	/*
	 * 개별 위치정보 관련 프로세스, 필요 없으면 오버라이드하지 않으면 된다.
	 */
	protected ValueObject getIndividualPosition(Record recordObject) {
		// Only a top-level 'v' record gets the root object; nested ones return null and reuse the
		// current position.
		return (null == this.position) ? getRootValue() : null;
	}

	protected ValueObject addIndividualPosition(Record recordObject) {
		return (null == this.position) ? createValueObject(recordObject) : null;
	}

	protected void removeIndividualPosition(Record recordObject, Position previous, ValueObject current) {
	}
}
