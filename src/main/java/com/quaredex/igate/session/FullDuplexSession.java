package com.quaredex.igate.session;

/**
 * 송수신용 Thread가 별도일때의 Session Interface.
 */
public interface FullDuplexSession {
    /**
     * Called after a session is created so its reader thread starts unassigned.
     */
    void clearReadThread();
}
