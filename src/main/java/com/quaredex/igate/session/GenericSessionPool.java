/*
 * Keeps the idle sessions of an AbstractSessionPool in an insertion-ordered set, so returned
 * sessions are handed out again oldest first and the same session is never queued twice. Every
 * access synchronizes on the set itself, since LinkedHashSet is not thread-safe.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * 로컬 연결별 미리 생성된/재사용이 가능한 Session Pool.
 */
public class GenericSessionPool extends AbstractSessionPool {
    protected Collection<AbstractPooledSession> idleSessions = new LinkedHashSet<>();

    /**
     * Constructs a instance.
     * 
     * @param connector 연결 객체
     * @param constructor Session Class의 빠른 생성을 위해 사용하는 Constructor
     * @throws Exception constructor init error
     */
    public GenericSessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> constructor)
            throws Exception {
        super(connector, constructor);
    }

    @Override
    protected void idleOffer(AbstractPooledSession session) {
        synchronized (idleSessions) {
            idleSessions.add(session);
        }
    }

    @Override
    protected AbstractPooledSession idlePoll(AdapterParameter param) {
        AbstractPooledSession poll;
        synchronized (idleSessions) {
            // Takes the first element, the earliest-offered idle session, and removes it in the
            // same locked step so that two callers cannot get the same session; an empty set
            // yields null.
            Iterator<AbstractPooledSession> iterator = idleSessions.iterator();
            if (iterator.hasNext()) {
                poll = iterator.next();
                iterator.remove();
            } else poll = null;
        }
        return poll;
    }

    @Override
    protected boolean idlePoll(AbstractPooledSession session) {
        synchronized (idleSessions) {
            return idleSessions.remove(session);
        }
    }

    @Override
    protected int idleSize() {
        synchronized (idleSessions) {
            return idleSessions.size();
        }
    }
}
