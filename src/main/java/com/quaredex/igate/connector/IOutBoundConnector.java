package com.quaredex.igate.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateConnectorException;

/**
 * Outbound side of a connector; priority, last-use timestamp and sequence, and block state are
 * exposed for choosing among connectors.
 */
public interface IOutBoundConnector extends Connector {
    /**
     * 콘넥터의 상태정보를 반환한다.
     *
     * @param isTest 테스트 여부
     */
    Status getStatus(boolean isTest);

    /**
     * 현재의 Priority를 리턴한다.
     */
    int getPriority();

    /**
     * 마지막 사용 타임스탬프를 리턴한다.
     */
    long getLastUsedTimestamp();

    /**
     * 마지막 사용 타임 시퀀스를 리턴한다.
     */
    int getLastUsedSequence();

    /**
     * 해당 커넥터의 block 여부를 리턴한다.
     */
    boolean isBlocked();

    /**
     * 해당 Outbound 커넥터를 block 시킨다.
     */
    void block() throws IGateConnectorException;

    /**
     * blocked된 커넥터의 block를 해제한다.
     */
    void unblock() throws IGateConnectorException;

    /**
     * 해당 커넥션을 중지시킨다.
     */
    void interrupt() throws IGateConnectorException;

    /**
     * 해당 커넥터에 대한 세션 정보를 가져온다.
     *
     * @param param 어댑터 파라미터
     */
    void getSession(AdapterParameter param) throws IGateConnectorException;

    /**
     * 신규 세션을 생성한다.
     *
     * @param param 어댑터 파라미터
     */
    void newSession(AdapterParameter param) throws IGateConnectorException;

    /**
     * Outgoing Message를 전송한다.
     */
    void callService(AdapterParameter param) throws IGateConnectorException;

    /**
     * 외부 시스템으로부터 전송 받은 response message를 수신한다.
     *
     * @param param 어댑터 파라미터
     */
    void getReply(AdapterParameter param);

    /**
     * Async 응답을 처리한다.
     *
     * @param param 어댑터 파라미터
     */
    void asyncReply(AdapterParameter param) throws IGateConnectorException;

    /**
     * 해당 어댑터 파라미터에 대한 전문 헤더/데이터를 파싱한다.
     *
     * @param param 어댑터 파라미터
     */
    void extractData(AdapterParameter param) throws IGateConnectorException;
}
