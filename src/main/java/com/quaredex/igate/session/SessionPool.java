/*
 * Contract for a connector's session pool: counters and limits, wait and test-call settings,
 * getting, creating and returning sessions, periodic checks, loading and stopping, and export of
 * its state into a ValueObject.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueObject;

public interface SessionPool {
	public int getSessionMin();
	public int getSessionInuse();
	public int getSessionCount();
	public int getSessionMaxCount();
	public int getSessionWait();
	public int getSessionWaitMax();

	public long getSessionWaitTimeout();
	public long getWriteInterval();

	public boolean isInitialTestCall();
	public boolean isAvailableTestCall();
	public long getTestCallInterval();
	public boolean isTestIntervalForce();
	public long getTestCallTimeout();

	public boolean isSessionReuse();

	/**
	 * In MappedSessionPool this throws when the parameter names a session id that the pool does
	 * not hold.
	 */
	public AbstractPooledSession getSession(AdapterParameter adapterParameter) throws IGateConnectorException;
	public AbstractPooledSession newSession(AdapterParameter adapterParameter) throws IGateConnectorException;
	public void releaseSession(AbstractPooledSession session);

	public int check();
	public void setChecked(long timeMillis, boolean success);
	public void load();
	public void stop(boolean immediately);
	public void interrupt();

	public ValueObject toValueObject(ValueObject holder);
}
