/*
 * Wraps the plain serializer so that bytes are encrypted with Crypto after serialization.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.util.Crypto;

/**
 * 전달된 전문을 Crypto 이용하여 암호화/복호화 작업을 수행하는 클래스 정의
 */
public class CryptoDataSerializer<T extends AbstractTraceLog> extends SimpleDataSerializer<T> {

    @Override
    public byte[] serialize(Object obj, T traceLog) {
        return Crypto.encrypto(super.serialize(obj, traceLog));
    }

    @Override
    public Object deserialize(byte[] serializedObj, T traceLog) {
        // This mirrors serialize, so bytes are decrypted first and only then deserialized.
        return super.deserialize(Crypto.decrypto(serializedObj), traceLog);
    }
    
}
