package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 로컬 연결별 미리 생성된/재사용이 가능한 Session Pool.
 */
public class FastestSessionPool extends AbstractSessionPool {
    /**
     * Lock-free queue: idle sessions are handed out in the order they were returned, first in
     * first out.
     */
    protected ConcurrentLinkedQueue<AbstractPooledSession> idleSessions = new ConcurrentLinkedQueue<>();

    /**
     * Constructs a instance.
     * 
     * @param connector 연결 객체
     * @param constructor Session Class의 빠른 생성을 위해 사용하는 Constructor
     * @throws Exception constructor init error
     */
    public FastestSessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> constructor)
            throws Exception {
        super(connector, constructor);
    }

    @Override
    protected void idleOffer(AbstractPooledSession session) {
        idleSessions.offer(session);
    }

    @Override
    protected AbstractPooledSession idlePoll(AdapterParameter param) {
        // Returns null when no idle session is queued.
        AbstractPooledSession poll = idleSessions.poll();
        return poll;
    }

    @Override
    protected boolean idlePoll(AbstractPooledSession session) {
        // Removal by identity scans the queue, so it costs time proportional to the idle count.
        return idleSessions.remove(session);
    }

    @Override
    protected int idleSize() {
        // ConcurrentLinkedQueue.size walks the queue and may be stale under concurrent use.
        return idleSessions.size();
    }
}
