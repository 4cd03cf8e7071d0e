package com.quaredex.igate.message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 배열값
 * 
 * 배열값은 인덱스를 통해서만 액세스할 수 있는 값유형으로 순서가 있는
 * 임의형값(Object)들의 컬렉션이다. 배열값은 자동적으로 범위를 확장한다.
 * 
 *
 */
public class ValueArray implements IValue, Iterable<Object>, Externalizable {
	
	/** 값들 */
	private final List<Object> array;
	
	/**
	 * ValueArray 반복자
	 * 
	 *
	 */
	private class Itr implements Iterator<Object> {
		
		/* Fields */
		private final Iterator<Object> it;
		
		/* Constructor */
		private Itr(Iterator<Object> it) {
			this.it = it;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return this.it.hasNext();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public Object next() {
			return this.it.next();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			this.it.remove();
		}
	}
	
	/* Constructor */
	
	/**
	 * ValueArray 생성
	 */
	public ValueArray() {
		this.array = new LinkedList<Object>();
	}
	
	/**
	 * ValueArray 복제생성
	 * 	
	 * @param source
	 */
	public ValueArray(ValueArray source) {
		// Copies the list only; nested values are shared with the source, unlike ValueObject's
		// copy constructor, which clones them.
		this.array = new LinkedList<Object>(source.array);
	}

	/* Public Methods */
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.IValue#size()
	 */
	@Override
	public int size() {
		return this.array.size();
	}
	
	/**
	 * 지정한 인덱스에 해당하는 값을 얻는다.
	 * 
	 * @param index
	 * @return 값
	 */
	public Object get(int index) {
		return this.array.get(index);
	}
	
	/**
	 * 지정한 인덱스에 지정된 값을 저장한다.
	 * 
	 * @param index
	 * @param value
	 * @return 원래의 값
	 */
	public Object set(int index, Object value) {
		int size = this.array.size();
		// Setting exactly one past the end appends instead of failing, and there is no previous
		// value to return.
		if (index == size) {
			this.array.add(value);
			return null;
		}
		if (index > size) {
			// Pads with nulls up to and including the target index so the set below lands on an
			// existing slot; e.g. size 2, index 5 adds slots 2..5, then slot 5 is overwritten and
			// null is returned.
			for (int idx = size; index >= idx; idx ++) this.array.add(null);
		}
		return this.array.set(index, value);
	}
	
	/**
	 * 값을 추가한다.
	 * 
	 * @param value 값
	 */
	public void add(Object value) {
		this.array.add(value);
	}
	
	/**
	 * 선택된 값을 지운다.
	 * 
	 * @param index
	 * @return 지운 원래 값
	 */
	public Object remove(int index) {
		// An index at or past the end returns null instead of throwing; a negative index still
		// reaches the list and throws.
		return index < this.array.size() ? this.array.remove(index) : null;
	}
	
	/**
	 * 지정된 값을 지운다.
	 * 
	 * @param value 값
	 * @return 지우기 성공 여부
	 */
	public boolean remove(Object value) {
		return this.array.remove(value);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Object object : this.array) {
			sb.append(',');
			if (object instanceof IValue) {
				sb.append(object.toString());
			} else if (null != object) {
				sb.append('(').append(object.toString()).append(')');
			} else {
				sb.append("null");
			}
		}
		// Each element is prefixed with a comma, so the first character is dropped; an empty array
		// prints as [].
		return "[" + (sb.length() > 0 ? sb.substring(1) : sb.toString()) + "]";
	}

	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.IValue#dump(java.lang.String, java.lang.String)
	 */
	@Override
	public String dump(String indent, String parentIndent) {
		StringBuffer sb = new StringBuffer();
		
		for (Object object : this.array) {
			sb.append("\n").append(indent);
			if (object instanceof IValue) {
				sb.append(((IValue)object).dump(indent + "  ", indent));
			} else if (null != object) {
				sb.append('(').append(object.toString()).append(')');
			} else {
				sb.append("null");
			}
			sb.append(',');
		}
		
		int len = sb.length();
		// Strips the trailing comma after the last element, then closes on its own line at the
		// parent's indent.
		return "[" + (len > 0 ? sb.substring(0, len - 1) : sb.toString()) + "\n" + parentIndent + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<Object> iterator() {
		return new Itr(this.array.iterator());
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.array.size());
		for (Object object : this.array) out.writeObject(object);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int size = in.readInt();
		// Appends to the list the no-argument constructor created, keeping the order writeExternal
		// used.
		for (int idx = 0; size > idx; idx ++) this.array.add(in.readObject());
	}
}
