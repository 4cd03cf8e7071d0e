package com.quaredex.igate.message;

import com.quaredex.igate.exception.IGateException;

/**
 * 메시지를 나타내는 super interface이다.
 *
 */
public interface Record extends FieldCollection {

	public final static String HEADER = "header";
	
	public final static String BODY = "body";
	
	public final static String TRAILER = "trailer";
	
	public String getRecordId();
	
	public Record getRoot();

	/**
	 * 지정한 absolute field name에 해당하는 field 객체를 반환한다.
	 *
	 * <pre>
	 * 아래의 key를 가진 field를 얻는 예이다.
	 * 
	 * field1
	 * group1\group2\field1
	 * /group1/group2/field1
	 * org\\\/group1/group2\\\/field1
	 * /org\\\/group1/group2\\\/field1
	 * </pre>
	 * 
	 * @param id 문자열
	 * @return field 객체
	 * @throws IGateException
	 */
	public Field getField(String id) throws IGateException;

	/**
	 * 지정한 field name에 해당하는 field가 있는 지 여부를 반환한다.
	 * 
	 * <pre>
	 * 아래의 key를 가진 field를 얻는 예이다.
	 * 
	 * field1
	 * group1\group2\field1
	 * /group1/group2/field1
	 * org\\\/group1/group2\\\/field1
	 * /org\\\/group1/group2\\\/field1
	 * </pre>
	 * 
	 * @param id 문자열
	 * @return true / false
	 * @throws IGateException
	 */
	public boolean hasField(String id) throws IGateException;
	
	/**
	 * Looks up by an id carrying array indices, the form returned by getIndexId.
	 */
	public Field getFieldByIndexId(String id) throws IGateException;
	
	public boolean hasFieldByIndexId(String id) throws IGateException;

	/**
	 * 지정한 absolute field name에 해당하는 field의 값을 반환한다.
	 *
	 * <pre>
	 * 아래의 key를 가진 field를 얻는 예이다.
	 * 
	 * field1
	 * group1\group2\field1
	 * /group1/group2/field1
	 * org\\\/group1/group2\\\/field1
	 * /org\\\/group1/group2\\\/field1
	 * </pre>
	 * 
	 * @param id 문자열
	 * @return field 값
	 * @throws IGateException
	 */
	public Object getFieldValue(String id) throws IGateException;
	
	/**
	 * 지정한 absolute field name에 해당하는 field의 값을 설정한다.
	 *
	 * <pre>
	 * 아래의 key를 가진 field를 얻는 예이다.
	 * 
	 * field1
	 * group1\group2\field1
	 * /group1/group2/field1
	 * org\\\/group1/group2\\\/field1
	 * /org\\\/group1/group2\\\/field1
	 * </pre>
	 * 
	 * @param id 문자열
	 * @param value field 값
	 */
	public void setFieldValue(String id, Object value) throws IGateException;
	
	/**
	 * indexId supplies array indices separately from the field id, as in "[1]" or "[*]".
	 */
	public Object getFieldValue(String id, String indexId) throws IGateException;
	
	public void setFieldValue(String id, String indexId, Object value) throws IGateException;

	/**
	 * Adds a record at the position given by id and indexId and returns it.
	 */
	public Record addRecord(String id, String indexId) throws IGateException;
	
}
