package com.quaredex.igate.connector;

/**
 * Receives each status change of a connector.
 */
public interface ConnectorStatusListener {
    /**
     * 콘넥터의 상태변경에 따라 호출되는 콜백 메서드
     * Callback method invoked according to status change of a connector
     *
     */
    void onStatus(Connector.Status status) throws Exception;
}
