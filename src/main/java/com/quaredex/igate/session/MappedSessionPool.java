/*
 * Keeps pooled sessions keyed by their session id, so a caller can ask for one particular session,
 * and rejects requests that name an id the pool does not hold. The ids map mirrors allSessions and
 * is guarded by the allSessions lock. idleSessions holds idle sessions in insertion order under
 * its own lock. When a session arrives with an id that is already registered, the older session is
 * dropped from both maps, marked closing and released if it was idle, so each id maps to at most
 * one registered session.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateSessionPoolException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MappedSessionPool extends AbstractSessionPool {
	/**
	 * Session id to session, guarded by the allSessions lock and kept in step with allSessions by
	 * addSessionToAll and removeSessionFromAll.
	 */
	private Map<String, AbstractPooledSession> ids = new HashMap<String, AbstractPooledSession>();
	/**
	 * A LinkedHashMap, so a poll with neither id nor address takes the first entry in insertion
	 * order.
	 */
	private Map<String, AbstractPooledSession> idleSessions = new LinkedHashMap<String, AbstractPooledSession>();

	public MappedSessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> constructor) throws Exception {
		super(connector, constructor);
	}

	@Override
	public AbstractPooledSession getSession(AdapterParameter adapterParameter) throws IGateConnectorException {
		// A null parameter or null id leaves isExist true, so anonymous requests go straight to
		// the base pool.
		String sessionId = null != adapterParameter ? adapterParameter.getSessionId() : null;
		boolean isExist = true;
		if (null != sessionId) {
			synchronized (allSessions) {
				isExist = ids.containsKey(sessionId);
			}
		}
		if (isExist) {
			return super.getSession(adapterParameter);
		} else {
			throw new IGateSessionPoolException(connector, connector.getAdapter().getAdapterId(),
												"EGRT0084",
												"[EGRT0084] Not exist the session {1} at the connector {0}",
												connector.getId(), sessionId);
		}
	}

	@Override
	protected void idleOffer(AbstractPooledSession session) {
		AbstractPooledSession oldSession;
		synchronized (idleSessions) {
			// put replaces any idle entry with the same id and hands back the one it displaced.
			oldSession = idleSessions.put(session.getId(), session);
		}
		// The displaced idle session is handled like a busy one: it is flagged not idle, counted
		// in use, marked closing and then released.
		if (null != oldSession) {
			oldSession.setIdle(false);
			increaseInuse();
			oldSession.setClosing();
			oldSession.release();
		}
	}

	@Override
	protected AbstractPooledSession idlePoll(AdapterParameter adapterParameter) {
		String sessionId = null != adapterParameter ? adapterParameter.getSessionId() : null;
		synchronized (idleSessions) {
			if (idleSessions.isEmpty()) {
				return null;
			}
			// With no id, take the first idle session whose remote address matches; with no
			// address either, take the oldest idle entry.
			if (null == sessionId) {
				String address = null != adapterParameter ? adapterParameter.getRemoteAddr() : null;
				if (null != address) {
					for (AbstractPooledSession session : idleSessions.values()) {
						if (address.equals(session.getRemoteAddr())) {
							sessionId = session.getId();
							break;
						}
					}
				} else {
					sessionId = idleSessions.keySet().iterator().next();
				}
				// Idle sessions exist but none matches the address, so nothing is handed out.
				if (null == sessionId) {
					return null;
				}
			}
			// Returns null when the requested id is not idle.
			return idleSessions.remove(sessionId);
		}
	}

	@Override
	protected boolean idlePoll(AbstractPooledSession session) {
		synchronized (idleSessions) {
			return null != idleSessions.remove(session.getId());
		}
	}

	@Override
	protected int idleSize() {
		synchronized (idleSessions) {
			return idleSessions.size();
		}
	}

	@Override
	protected boolean addSessionToAll(AbstractPooledSession session) {
		boolean ret;
		AbstractPooledSession oldSession;
		synchronized (allSessions) {
			// A same-id predecessor is removed from allSessions inside the same lock, so both
			// collections change together.
			oldSession = ids.put(session.getId(), session);
			if (null != oldSession) {
				allSessions.remove(oldSession);
			}
			ret = allSessions.add(session);
		}
		// The old session is always marked closing, but it is released here only if it was idle; a
		// busy one keeps running until it is returned.
		if (null != oldSession) {
			oldSession.setClosing();
			if (idlePoll(oldSession)) {
				oldSession.setIdle(false);
				increaseInuse();
				oldSession.release();
			}
		}
		if (ret) {
			increaseInuse();
		}
		return ret;
	}

	@Override
	protected void removeSessionFromAll(AbstractPooledSession session) {
		synchronized (allSessions) {
			// The ids entry is dropped only if the session was still registered, so removing an
			// already-replaced session later does not erase its successor's mapping.
			if (allSessions.remove(session)) {
				ids.remove(session.getId());
			}
		}
	}

}
