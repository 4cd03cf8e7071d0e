/*
 * Contract for turning a record into a trace-log message string and reporting its message version.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.message.Record;

public interface TraceLogRecord {
    int getMessageVersion();

    String toMessage(Record record) throws Exception;
}
