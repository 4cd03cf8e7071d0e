package com.quaredex.igate.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;

/**
 * 전달된 전문을 구조체(데이터 바이너리 객체)로 변경/원복하기 위한 Interface 정의
 * <br>DataSerializer를 확장하여 데이터를 암호화/복호화 하는 등의 작업을 수행
 */
public interface DataSerializer<T extends AbstractTraceLog> {
    /**
     * 전달된 Object를 serialize 하여 byte array를 반환한다.
     * 
     * @param obj 직렬화 대상 Object
     * @return byte array
     */
    byte[] serialize(Object obj, T traceLog);
    
    
    /**
     * 전달된 byte array를 deserialize 하여 Object를 반환한다.
     * 
     * @param serializedObj 원복 대상 byte array
     * @return Object
     */
    Object deserialize(byte[] serializedObj, T traceLog);
}
