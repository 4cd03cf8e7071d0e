package com.quaredex.igate.message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 객체값
 * 
 * 객체값은 이름에 의해서만 액세스할 수 있는 값으로서 쌍(이름(도트이름)과
 * 임의형값(Object)) 들의 컬렉션이다. 이름에 들어 있는 도트(.)는 계층형태를 
 * 관리할 경우 객체의 경로를 나타내는 구성부이다. 이름은 값이 저장될 때
 * 식별자로 사용된다.
 * 
 *
 */
public class ValueObject implements IValue, Externalizable {
	
	/** 객체 */
	private Map<String, Object> map;
	
	/** 계층 형태를 관리한다. */
	private boolean hierarchical;
	
	/** 이름의 순서를 관리한다. */
	private boolean ordered;
	
	/** 배열이름을 포함한 명칭 */
	private static final Pattern pattern = Pattern.compile("(.+)\\[(\\d+)\\]");
	
	/* Constructor */
	
	/**
	 * ValueObject 생성
	 */
	public ValueObject() {
		this(true, false);
	}

	/**
	 * ValueObject 생성
	 * 
	 * @param hierarchical
	 *            계층 키 관리 여부
	 * @param ordered
	 *            순서 관리 여부
	 */
	public ValueObject(boolean hierarchical, boolean ordered) {
		this.hierarchical = hierarchical;
		this.ordered = ordered;
		// The ordered flag picks an insertion-ordered map, which dump and writeExternal then
		// follow.
		this.map = ordered ? new LinkedHashMap<String, Object>() : new HashMap<String, Object>();
	}
	
	/**
	 * ValueObject 복제생성
	 * 
	 * @param source
	 */
	public ValueObject(ValueObject source) {
		this(source.hierarchical, source.ordered);
		for (Map.Entry<String, Object> entry : source.map.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof ValueObject) {
				// Nested objects and arrays get fresh containers; other values are shared with the
				// source.
				this.map.put(entry.getKey(), new ValueObject((ValueObject)value));
			} else if (value instanceof ValueArray) {
				this.map.put(entry.getKey(), new ValueArray((ValueArray)value));
			} else {
				this.map.put(entry.getKey(), value);
			}
		}
	}

	/* Public Methods */
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.IValue#size()
	 */
	@Override
	public int size() {
		return this.map.size();
	}
	
	/**
	 * 객체안에 해당한 값 식별자가 존재하는 가를 검사한다.
	 * 
	 * @param key 값 식별자
	 * @return 값 유무
	 */
	public boolean contains(String key) {
		// Only the last dot splits the key: the prefix walks down to the parent object, the
		// remainder names the entry there. A key starting with a dot (index 0) is treated as flat.
		int index = this.hierarchical ? key.lastIndexOf('.') : -1;
		ValueObject current = index > 0 ? this.get(key.substring(0, index), false) : this;
		if (null != current) {
			Matcher m = pattern.matcher(key = index > 0 ? key.substring(index + 1) : key);
			if (m.matches()) {
				ValueArray array = (ValueArray)current.map.get(m.group(1));
				// For "name[3]" this is true only if the array holds at least 4 elements, even
				// when slot 3 is null.
				return null != array ? array.size() > Integer.parseInt(m.group(2)) : false;
			}
			return current.map.containsKey(key);
		}
		return false;
	}
	
	/**
	 * 객체로부터 해당한 값 식별자에 연관된 값을 얻는다.
	 * 
	 * @param key 값 식별자
	 * @return 값
	 */
	public Object get(String key) {
		int index = this.hierarchical ? key.lastIndexOf('.') : -1;
		ValueObject current = index > 0 ? this.get(key.substring(0, index), false) : this;
		if (null != current) {
			Matcher m = pattern.matcher(key = index > 0 ? key.substring(index + 1) : key);
			if (m.matches()) {
				ValueArray array = (ValueArray)current.map.get(m.group(1));
				// Unlike lookups through a path, an out-of-range index here is passed to the array
				// and throws.
				return null != array ? array.get(Integer.parseInt(m.group(2))) : null;
			}
			return current.map.get(key);
		}
		return null;
	}
	
	/**
	 * 객체에 지식별자(name)로서 주어진 값을 연결한다.
	 * 
	 * @param key 값 식별자
	 * @param value 값
	 * @return 객체
	 */
	public ValueObject put(String key, Object value) {
		int index = this.hierarchical ? key.lastIndexOf('.') : -1;
		// Writing creates every missing intermediate object and array along the path, so current
		// is never null here.
		ValueObject current = index > 0 ? this.get(key.substring(0, index), true) : this;
		
		Matcher m = pattern.matcher(key = index > 0 ? key.substring(index + 1) : key);
		if (m.matches()) {
			String arrayName = m.group(1);
			ValueArray array = (ValueArray)current.map.get(arrayName);
			if (null == array) {
				array = new ValueArray();
				current.map.put(arrayName, array);
			}
			// Growth pads the array with nulls, so putting "a[5]" into an empty "a" leaves slots
			// 0..4 null.
			array.set(Integer.parseInt(m.group(2)), value);
		} else {
			current.map.put(key, value);
		}
		return this;
	}
	
	/**
	 * 객체로부터 주어진 값 식별자에 연관된 값을 지운다.
	 * 
	 * @param key 값 식별자
	 * @return 값
	 */
	public Object remove(String key) {
		int index = this.hierarchical ? key.lastIndexOf('.') : -1;
		ValueObject current = index > 0 ? this.get(key.substring(0, index), false) : this;
		if (null != current) {
			Matcher m = pattern.matcher(key = index > 0 ? key.substring(index + 1) : key);
			if (m.matches()) {
				ValueArray array = (ValueArray)current.map.get(m.group(1));
				return null != array ? array.remove(Integer.parseInt(m.group(2))) : null;
			}
			return current.map.remove(key);
		}
		return null;
	}

	/**
	 * 계층 키의 중간 객체에 있는 값 식별자들을 얻는다.
	 * 
	 * @param key 계층 키
	 * @return 값 식별자들
	 */
	public Set<String> keySet(String key) {
		// Without hierarchy, or with a null key, this returns this object's own keys; an unknown
		// path gives an empty set.
		ValueObject current = this.hierarchical && null != key ? this.get(key, false) : this;
		return null != current ? current.map.keySet() : Collections.<String>emptySet();
	}
	
	/**
	 * 객체에 연관된 객체값을 얻는다.
	 * 
	 * @return 객체값
	 */
	public Map<String, Object> getValue() {
		// Returns the live map, so changes made through it bypass the dotted-name handling.
		return this.map;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Keys are always sorted here, regardless of the ordered flag, so the output is stable for
		// unordered maps.
		Set<String> keys = new TreeSet<String>(this.map.keySet());
		for (String key : keys) {
			sb.append(' ').append(key).append(":");
			Object value = this.map.get(key);
			if (value instanceof IValue) {
				sb.append(value.toString());
			} else if (null != value) {
				sb.append('(').append(value.toString()).append(')');
			} else {
				sb.append("null");
			}
		}
		return "{" + (sb.length() > 0 ? sb.substring(1) : sb.toString()) + "}";
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.IValue#dump(java.lang.String, java.lang.String)
	 */
	@Override
	public String dump(String indent, String parentIndent) {
		StringBuffer sb = new StringBuffer();

		// 키 순서유지여부에 따라 정렬하면서 읽어들인다.
		Set<String> keys = this.ordered ? this.map.keySet() : new TreeSet<String>(this.map.keySet());
		for (String key : keys) {
			sb.append("\n").append(indent).append(key).append(":");
			Object value = this.map.get(key);
			if (value instanceof IValue) {
				sb.append(((IValue)value).dump(indent + "  ", indent));
			} else if (null != value) {
				sb.append('(').append(value.toString()).append(')');
			} else {
				sb.append("null");
			}
		}
		return "{" + sb.toString() + "\n" + parentIndent + "}";
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(this.hierarchical);
		out.writeBoolean(this.ordered);
		
		// The count is written before the entries so readExternal knows how many key/value pairs
		// follow.
		int size = this.map.entrySet().size();
		out.writeInt(size);
		for (Map.Entry<String, Object> entry : this.map.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeObject(entry.getValue());
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.hierarchical = in.readBoolean();
		this.ordered = in.readBoolean();
		// 읽어들인 순서관리여부에 맞는 저장소를 사용한다.
		this.map = this.ordered ? new LinkedHashMap<String, Object>() : new HashMap<String, Object>();
		
		int size = in.readInt();
		String key;
		for (int index = 0; size > index; index ++) {
			key = in.readUTF();
			this.map.put(key, in.readObject());
		}
	}
	
	/**
	 * 객체내용을 추출한다.
	 * 
	 * @return 객체내용
	 */
	public String dump() {
		return this.dump("  ", "");
	}
	
	/* Private Methods */
	
	/**
	 * 도트로 구성되어 있는 이름을 분석해서 객체를 접근한다.
	 * 
	 * @param key
	 * @return 객체
	 */
	private ValueObject get(String key, boolean creating) {
		ValueObject current = this;
		// Each segment is either a plain name or "name[n]"; for example "a.b[2].c" goes through a,
		// then slot 2 of array b, then c.
		for (String name : key.split("\\.")) {
			Matcher m = pattern.matcher(name);
			if (m.matches()) {
				String arrayName = m.group(1);
				int arrayIndex = Integer.parseInt(m.group(2));
				
				ValueArray array = (ValueArray)current.map.get(arrayName);
				if (null == array) {
					if (!creating) return null;
					array = new ValueArray();
					current.map.put(arrayName, array);
				}
				
				// A missing slot is filled with a new child object, which pads any earlier slots
				// with nulls.
				if (array.size() <= arrayIndex) {
					if (!creating) return null;
					// New children inherit this root's hierarchical and ordered flags.
					array.set(arrayIndex, new ValueObject(this.hierarchical, this.ordered));
				}
				
				ValueObject child = (ValueObject)array.get(arrayIndex);
				// A null slot, for instance one left by padding, is treated as absent and replaced
				// when creating.
				if (null == child) {
					if (!creating) return null;
					child = new ValueObject(this.hierarchical, this.ordered);
					array.set(arrayIndex, child);
				}
				
				current = child;
			} else {
				ValueObject child = (ValueObject)current.map.get(name);
				if (null == child) {
					if (!creating) return null;
					child = new ValueObject(this.hierarchical, this.ordered);
					current.map.put(name, child);
				}
				current = child;
			}
		}
		return current;
	}
}
