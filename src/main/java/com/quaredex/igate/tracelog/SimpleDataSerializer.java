/*
 * Converts objects to bytes and back with Java object serialization. The trace log argument is
 * accepted but not read here.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.repository.log.AbstractTraceLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.SerializationException;

/**
 * Object와 byte[] 간의 변경을 수행하는 클래스
 * <br>DataSerializer를 구현하여 전달된 Object의 serialize/deserialize 작업을 수행함
 */
public class SimpleDataSerializer<T extends AbstractTraceLog> implements DataSerializer<T> {
    
    /** default buffer로 8k 사용 */
    protected int bufferSize = 8192;
    
    /**
     * The buffer size only sets the initial capacity of the output buffer, which grows as needed.
     * A negative value makes ByteArrayOutputStream throw.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] serialize(Object obj, T traceLog) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(obj);
            return baos.toByteArray();
        } catch (IOException ex) {
            // I/O failures are rethrown as commons-lang3's unchecked SerializationException, so
            // callers need no checked handling.
            throw new SerializationException(ex);
        }
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object deserialize(byte[] serializedObj, T traceLog) {
        // A missing class is wrapped the same way as an I/O error. A null array fails in
        // ByteArrayInputStream before any reading starts.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serializedObj))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new SerializationException(ex);
        }
    }
}
