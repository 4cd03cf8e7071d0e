/*
 * JDBC table session whose health check never touches the connection: it is marked closing as soon
 * as it is built, and each check is only recorded.
 */
package com.quaredex.igate.session.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;

public class DataSourceTableSession extends JdbcTableSession {
	public DataSourceTableSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);
		setClosing();
	}

	@Override
	public boolean check(AbstractPooledSession.CheckMode checkMode, long timeout, long interval) throws IGateConnectorException {
		setChecked(checkMode);
		return true;
	}
}
