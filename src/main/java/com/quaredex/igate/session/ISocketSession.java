/*
 * Extends Session with raw byte reads and writes over a buffer range, each bounded by a timeout,
 * plus a data size limit and a closing mark.
 */
package com.quaredex.igate.session;

/**
 * Socket을 이용하는 Session Interface.
 */
public interface ISocketSession extends Session {
    void setClosing();

    int getDataMax();

    void writeRaw(byte[] data, int offset, int length, long timeout) throws Exception;

    int readRaw(byte[] data, int offset, int length, boolean compareChar, long timeout) throws Exception;
}
