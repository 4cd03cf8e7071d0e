/*
 * Pooled session management built on DirectSessionPool: it adds an idle queue reached through the
 * abstract idle* hooks, a minimum session count, test calls, and ejection of idle sessions when
 * the pool is full. doGetSession takes the parameter's own session, else an idle one, else one
 * from the parent; doReleaseSession either queues a session as idle or hands it to the parent for
 * disposal. check is a periodic pass that drains the idle queue, closes expired sessions or tests
 * them, then may fetch a session to test or to reach sessionMin. For dynamic-listen connectors,
 * the listener closes when the pool fills and reopens when room returns.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.IListenConnector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.imanager.message.MessageLog;

import java.lang.reflect.Constructor;

public abstract class AbstractSessionPool extends DirectSessionPool {
	/**
	 * Loaded only for connectors that can create sessions; check keeps idle sessions alive while
	 * the count is at or below this value.
	 */
	protected int sessionMin = 0;
	
	/**
	 * Loaded only for connectors that cannot create sessions; while false, addSession ejects an
	 * idle session to make room when the pool is full.
	 */
	protected boolean sessionReject = false;

	/**
	 * When true, a session is tested in check once its own test call has expired, even if the
	 * pool-level test has not.
	 */
	protected boolean dedicatedTest;

	/**
	 * When true, a session is test-called each time doGetSession hands it out, and in newSession
	 * unless initialTestCall is set.
	 */
	protected boolean availableTest;

	protected boolean sessionReuse = true;
	
	/**
	 * Null unless the connector implements IListenConnector; every listener toggle below checks
	 * for null first.
	 */
	private final IListenConnector listenConnector;

	protected abstract void idleOffer(AbstractPooledSession session);
	/**
	 * idlePoll(param) takes some idle session or null; the overload with a session removes that
	 * exact one and reports whether it was idle.
	 */
	protected abstract AbstractPooledSession idlePoll(AdapterParameter param);
	protected abstract boolean idlePoll(AbstractPooledSession session);
	protected abstract int idleSize();
	
	public AbstractSessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> constructor) throws Exception {
		super(connector, constructor);
		listenConnector = (connector instanceof IListenConnector)?(IListenConnector)connector:null;
	}

	public int getSessionMin() {
		return sessionMin;
	}

	public boolean isAvailableTestCall() {
		return availableTest;
	}

	public boolean isSessionReuse() {
		return sessionReuse;
	}

	public void setSessionReuse(boolean sessionReuse) {
		this.sessionReuse = sessionReuse;
	}

	/**
	 * Gets a session from the parent, skipping the idle queue. If the availability test throws,
	 * the session is closed and null is returned instead of an exception; if getting it throws,
	 * the error is rethrown, and checked non-connector exceptions are wrapped in RuntimeException.
	 */
	public AbstractPooledSession newSession(AdapterParameter param) throws IGateConnectorException {
		AbstractPooledSession session = null;
		try {
			session = super.doGetSession(param);
			if(null != session && !initialTestCall && availableTest) {
				session.check(AbstractPooledSession.CheckMode.System, testCallTimeout, testCallInterval);
			}
		} catch (Throwable t) {
			if(null != session) {
				session.setClosing();
				session.release();
				session = null;
			} else {
				if(t instanceof IGateConnectorException) throw (IGateConnectorException)t;
				if(t instanceof RuntimeException) throw (RuntimeException)t;
				if(t instanceof Error) throw (Error)t;
				throw new RuntimeException(t);
			}
		}
		return session;
	}

	/**
	 * Returns 1 if a test call succeeded during the pass and 0 otherwise. It returns -1 when an
	 * idle-session check fails with the connector not in Error, tests not dedicated and nothing
	 * checked yet, or when the fetch phase fails with no sessions left.
	 */
	public int check() {
		boolean isChecked = false;
		boolean isCheckCalled = false;
		AbstractPooledSession session = null;
		// Snapshotting the size bounds the loop, so sessions released back into the queue during
		// the pass do not keep it running.
		int size = idleSize();
		boolean isTestWorking = connector.isTestWorking();
		for(int ix=0;size>ix;ix++) {
			session = pollFromIdle(null);
			if(null == session) break;

			try {
				if(isTestWorking) {
					// With the connector healthy and no test due, no test is run; instead a
					// session idle past the interval is closed while the count exceeds sessionMin.
					// Example: with sessionMin 2, three sessions lose one and two sessions lose
					// none.
					if(Connector.Status.Error != connector.getStatus(false)
							&& !isTestCallExpired()
							&& (!dedicatedTest || !session.isTestCallExpired(testCallInterval))) {
						if(session.isIdleExpired(testCallInterval) && getSessionMin() < getSessionCount()) {
							session.setClosing();
						}
					} else {
						if(session.check(AbstractPooledSession.CheckMode.System, testCallTimeout, testCallInterval)) {
							isChecked = true;
						}
						isCheckCalled = true;
					}
				} else if(session.isIdleExpired(testCallInterval)) {
					session.setClosing();
				}
			} catch (Throwable t) {
				if(logger.isWarnEnabled()) {
					if(t instanceof IGateException) {
						logger.warn(t.getMessage(), t);
					} else {
						MessageLog.warn(logger, t, 
								"EGRT0099", "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}",
								new Object[] {connector.getId(), null != session? session.getId() : null, t.getMessage()});
					}
				}

				if(Connector.Status.Error != connector.getStatus(false) && !dedicatedTest && !isChecked)
					return -1;
					
			} finally {
				// session is non-null here because a null poll breaks out of the loop before the
				// try, and it is released even when the check throws.
				session.release();
			}
		}

		// The fetch phase runs only while tests work, the connector can create sessions and no
		// creation is pending.
		if(isTestWorking && connector.isSessionCreatable() && !isCreationPending()) {
			// A fresh session is tested only if no idle session was tested in the loop and the
			// connector is in Error or the pool-level test has expired.
			boolean testing = !isCheckCalled 
					&& (Connector.Status.Error == connector.getStatus(false) || isTestCallExpired());
			session = null;
			if(testing || getSessionCount() < getSessionMin()) {
				try {
					session = super.doGetSession(null);
					if(null != session) {
						// With initialTestCall set, getting a session at all counts as a
						// successful check.
						if(initialTestCall) {
							isChecked = true;
						} else if(testing) {
							isChecked = session.check(AbstractPooledSession.CheckMode.System, testCallTimeout, testCallInterval);
						}
					}
				} catch (Throwable t) {
					if(logger.isWarnEnabled()) {
						if(t instanceof IGateException) {
							logger.warn(t.getMessage(), t);
						} else {
							MessageLog.warn(logger, t, 
									"EGRT0099", "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}",
									new Object[] {connector.getId(), null != session? session.getId() : null, t.getMessage()});
						}
					}
					return (0 >= getSessionCount())? -1 : (isChecked? 1 : 0);
				} finally {
					if(null != session) session.release();
					// Runs after each fetch attempt so a stopping connector can drain its idle
					// sessions.
					verifyingStoping(false);
				}
			}
		}

		return isChecked? 1 : 0;
	}

	/**
	 * Must follow super.load(); reads sessionMin or sessionReject depending on whether the
	 * connector can create sessions, then syncs a dynamic listener with the current fullness.
	 */
	public void load() {
		super.load();
		
		if(connector.isSessionCreatable()) {
			sessionMin = connector.getProperty("session.min", 0);
		} else {
			sessionReject = connector.getProperty("session.reject", false);
		}
		
		if(connector.getProperty("session.test", true)) {
			// Dedicated testing defaults to true for connectors that cannot create sessions and to
			// false otherwise.
			dedicatedTest = connector.getProperty("session.test.dedicated", !connector.isSessionCreatable());
			availableTest = connector.getProperty("session.test.available", false);
		}
		
		if(null != listenConnector && listenConnector.isDynamicListen()) {
			try {
				if(isFulled()) {
					listenConnector.closeListener();
				} else {
					listenConnector.openListener();
				}
			} catch (Throwable t){
				IGateConnectorException e = new IGateConnectorException(connector, connector.getAdapter(), t,
						"EGRT0017", "[EGRT0017] Error at listen on the connector {0} : {1}", new Object[] {connector.getId(), t.getMessage()});
				if(logger.isWarnEnabled()) logger.warn(e.getMessage(), e);
				ExceptionManager.handleException(e);
			}
		}
	}
	
	/**
	 * A session already on param is returned only if it was idle and could be claimed, otherwise
	 * null, with no fallback to other sessions. In the loop, an idle session that fails the
	 * availability test is closed and the next one is tried; a session just obtained from the
	 * parent that fails is closed and the error rethrown.
	 */
	protected AbstractPooledSession doGetSession(AdapterParameter param) throws Throwable {
		AbstractPooledSession session = (null != param)? (AbstractPooledSession)(param.getSession()) : null;
		if(null != session) {
			return getSession(session)? session : null;
		}
		
		for(;;) {
			boolean created = false;
			session = pollFromIdle(param);
			if(null == session) {
				if(!connector.isSessionCreatable()) return session;
				session = super.doGetSession(param);
				// Under initialTestCall a session from the parent is returned without an
				// availability test.
				if(null == session || initialTestCall) return session;
				created = true;
			}

			try {
				if(availableTest) {
					session.check(AbstractPooledSession.CheckMode.System, testCallTimeout, -1L);
				}
				return session;
			} catch (Throwable t) {
				session.setClosing();
				session.release();
				if(!created) {
					if(logger.isWarnEnabled()) logger.warn(t.getMessage(), t);
					continue;
				}
				throw t;
			}
		}
	}
	
	protected void doReleaseSession(AbstractPooledSession session) {
		// Disposes the session when reuse is off, the connector is missing, the connector is
		// stopping with no request in flight, the count exceeds the maximum, or the session is
		// closing or closed; otherwise it goes back on the idle queue.
		if(!sessionReuse || null == connector || (!isRequesting() && Connector.Status.Stopping == connector.getStatus(false)) 
				|| getSessionMaxCount() < getSessionCount() || session.isClosing() || !session.isOpen()) {
			try {
				super.doReleaseSession(session);
			} finally {
				// Disposal may free a slot, so a dynamic listener is reopened once the pool is no
				// longer full.
				if(null != listenConnector && listenConnector.isDynamicListen() && !isFulled()) {
					try {
						listenConnector.openListener();
					} catch (Throwable t){
						IGateConnectorException e = new IGateConnectorException(connector, connector.getAdapter(), t,
								"EGRT0017", "[EGRT0017] Error at listen on the connector {0} : {1}", new Object[] {connector.getId(), t.getMessage()});
						if(logger.isWarnEnabled()) logger.warn(e.getMessage(), e);
						ExceptionManager.handleException(e);
					}
				}
			}
		} else {
			session.setIdle(true);
			idleOffer(session);
		}
	}
	
	/**
	 * Acts only while the connector is stopping; under the pool lock it releases idle sessions as
	 * long as no request is in progress, then defers to the parent.
	 */
	protected void verifyingStoping(boolean force) {
		if(Connector.Status.Stopping != connector.getStatus(false)) return;
		
		synchronized (this) {
			while(!isRequesting()) {
				AbstractPooledSession session = pollFromIdle(null);
				if(null == session) break;
				session.release();
			}
			super.verifyingStoping(force);
		}
	}

	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);

		valueObject.put("sessionMin", getSessionMin());
		valueObject.put("sessionReuse", sessionReuse);
		valueObject.put("sessionReject", sessionReject);
		valueObject.put("dedicatedTest", dedicatedTest);
		valueObject.put("availableTest", availableTest);

		return valueObject;
	}
	
	/**
	 * Claims a specific session only if it was idle, then counts it as in use and resets its
	 * adapter to the connector's default.
	 */
	public boolean getSession(AbstractPooledSession session) {
		final boolean polled = idlePoll(session);
		if(polled) {
			session.setIdle(false);
			increaseInuse();
			session.setAdapter(connector.getAdapter());
		}
		return polled;
	}

	/**
	 * With room, the session is added and onSessionCreated called. When the pool is full and
	 * rejection is off, an idle session is ejected and swapped out for the new one, and false is
	 * returned if none is idle. With rejection on, a full pool returns false. A failing
	 * onSessionCreated marks the new session closing before the error is rethrown, and the session
	 * is released in every case.
	 */
	public boolean addSession(AbstractPooledSession session) throws IGateException {
		if(addFull(session)) {
			try {
				onSessionCreated(session);
			} catch (Throwable t) {
				session.setClosing();
				if(t instanceof IGateException)
					throw (IGateException)t;
				else
					throw new IGateConnectorException(connector, connector.getAdapter(), t, 
							"EGRT0091", "[EGRT0091] Fail to create a session at the connector {0} : {1}", new Object[]{connector.getId(), t.getMessage()});
			} finally {
				session.release();
			}
			
			if(null != listenConnector && listenConnector.isDynamicListen() && isFulled()) {
				try {
					listenConnector.closeListener();
				} catch (Throwable t){
					IGateConnectorException e = new IGateConnectorException(connector, connector.getAdapter(), t,
							"EGRT0017", "[EGRT0017] Error at listen on the connector {0} : {1}", new Object[] {connector.getId(), t.getMessage()});
					if(logger.isWarnEnabled()) logger.warn(e.getMessage(), e);
					ExceptionManager.handleException(e);
				}
			}
			return true;
		} else if(!sessionReject) {
			AbstractPooledSession oldSession = pollFromIdle(null);
			if(null == oldSession) return false;
			if(logger.isErrorEnabled()) {
				MessageLog.error(logger, 
						"EGRT0083", "[EGRT0083] Ejecting the session {1} at the connector {0}", new Object[] {connector.getId(), oldSession.getId()});
			}
			boolean ret = changeSessionOnAll(oldSession, session);
			oldSession.setClosing();
			oldSession.release();
			
			if(ret) {
				try {
					onSessionCreated(session);
				} catch (Throwable t) {
					session.setClosing();
					if(t instanceof IGateException)
						throw (IGateException)t;
					else
						throw new IGateConnectorException(connector, connector.getAdapter(), t, 
								"EGRT0091", "[EGRT0091] Fail to create a session at the connector {0} : {1}", new Object[]{connector.getId(), t.toString()});
				} finally {
					session.release();
				}
			}
			return ret;
		} else {
			return false;
		}
	}

	/**
	 * Uses the parameter's adapter when it has one, else the connector's default.
	 */
	protected AbstractPooledSession pollFromIdle(AdapterParameter adapterParameter) {
		AbstractPooledSession abstractPooledSession = idlePoll(adapterParameter);
		if(null != abstractPooledSession) {
			abstractPooledSession.setIdle(false);
			increaseInuse();
			abstractPooledSession.setAdapter((null != adapterParameter && null != adapterParameter.getAdapter())?
					adapterParameter.getAdapter() : connector.getAdapter());
		}
		return abstractPooledSession;
	}
	
	/**
	 * The size check and the add share the allSessions lock, so concurrent adds cannot exceed the
	 * maximum. Example: maximum 10 with 9 sessions adds; with 10 it returns false.
	 */
	protected boolean addFull(AbstractPooledSession session) {
		synchronized (allSessions) {
			if(allSessions.size() < getSessionMaxCount()) {
				return addSessionToAll(session);
			} else {
				return false;
			}
		}
	}

	protected boolean changeSessionOnAll(AbstractPooledSession oldSession, AbstractPooledSession newSession) {
		boolean addSessionToAll;
		// Removing and adding under one lock keeps the count from briefly dropping, which would
		// let a concurrent addFull take the freed slot.
		synchronized(allSessions) {
			removeSessionFromAll(oldSession);
			addSessionToAll = addSessionToAll(newSession);
		}
		return addSessionToAll;
	}
}
