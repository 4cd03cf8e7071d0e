/*
 * Message codes and text templates for trace-log events; each template puts its code in brackets
 * and has numbered placeholders that are filled from an argument array, as TraceLogFileContext
 * does for CHANGE_FILE.
 */
package com.quaredex.igate.tracelog;

public interface TraceLogMessage {

    public static final String QUEUEING_TRACE_LOG = "WGTL0010";
    public static final String QUEUEING_TRACE_LOG_MESSAGE = "[" + QUEUEING_TRACE_LOG + "] Queueing trace logs : {0}";
    
    public static final String SAVE_TRACE_LOG = "DGTL0011";
    public static final String SAVE_TRACE_LOG_MESSAGE = "[" + SAVE_TRACE_LOG + "] Saved trace logs. Insert({0}), Commit({1}), Count({2})";

    public static final String FAIL_SAVE_TRACE_LOG = "EGTL0012";
    public static final String FAIL_SAVE_TRACE_LOG_MESSAGE = "[" + FAIL_SAVE_TRACE_LOG + "] Fail to save trace logs";
    
    public static final String CHANGE_FILE = "DGTL0013";
    public static final String CHANGE_FILE_MESSAGE = "[" + CHANGE_FILE + "] Changing to the file {0}";
}
