/*
 * Database connector that opens a new DriverManager connection on every getConnection call, using
 * the driver class, URL, user and password properties.
 */
package com.quaredex.igate.connector.database;

import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;

import java.sql.Connection;
import java.sql.DriverManager;

public class JdbcConnector extends AbstractDatabaseConnector {
	public static final String JDBC_DRIVER = "jdbc.driver";
	public static final String JDBC_URL = "jdbc.url";
	public static final String JDBC_USER = "jdbc.user";
	public static final String JDBC_PASSWORD = "jdbc.password";
	public static final String JDBC_CHECK_QUERY = "jdbc.checkQuery";

	public JdbcConnector(Connector connectorMeta, Adapter adapter) throws Throwable {
		super(connectorMeta, adapter);
	}
	
	@Override
	public Connection getConnection() throws IGateException {
		try {
			// Loading the driver class registers it with DriverManager before connecting. Any
			// failure, including a missing class or a refused login, is wrapped as EGRT0091.
			Class.forName(getProperty(JDBC_DRIVER, (String)null));
			return DriverManager.getConnection(getProperty(JDBC_URL, (String)null), getProperty(JDBC_USER, (String)null), getProperty(JDBC_PASSWORD, (String)null));
		}
		catch(Throwable th) {
			throw new IGateConnectorException(this, adapter, th, "EGRT0091", "[EGRT0091] Fail to create a session at the connector {0} : {1}", new Object[] { getId(), th.getMessage() } );
		}
	}
}
