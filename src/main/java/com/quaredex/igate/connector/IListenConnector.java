package com.quaredex.igate.connector;

import java.io.IOException;

/**
 * Connector that can open and close its listening endpoint on demand.
 */
public interface IListenConnector {
    /**
     * LISTENER를 생성된다는 것을 나타냄
     */
    boolean isDynamicListen();

    /**
     * LISTENER를 생성한다.
     */
    void openListener() throws IOException;

    /**
     * LISTENER를 종료시킨다.
     */
    void closeListener() throws IOException;
}
