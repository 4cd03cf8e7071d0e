/*
 * Database connector whose connections come from a DataSource looked up through JNDI under the
 * dataSource.jndi property. The lookup happens in doStart before super.doStart, because the
 * parent's start opens a connection to find the DBMS name.
 */
package com.quaredex.igate.connector.database;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jndi.JndiTemplate;

public class DataSourceConnector extends AbstractDatabaseConnector {
	public static final String DATASOUCE_JNDI = "dataSource.jndi";
	
	/**
	 * Taken from the application context when the connector is constructed.
	 */
	protected JndiTemplate jndiTemplate = (JndiTemplate)Context.getApplicationContext().getBean("jndiTemplate");

	protected DataSource dataSource;

	public DataSourceConnector(Connector connectorMeta, Adapter adapter) throws Throwable {
		super(connectorMeta, adapter);
	}

	@Override
	protected boolean doStart() throws Exception {
		dataSource = jndiTemplate.lookup(getProperty(DATASOUCE_JNDI, (String)null), DataSource.class);
		
		return super.doStart();
	}

	@Override
	public Connection getConnection() throws IGateException {
		try {
			return dataSource.getConnection();
		}
		catch(Throwable th) {
			// Any failure to get a connection, including a call made before doStart has set
			// dataSource, is wrapped as EGRT0091 with the connector id and the cause message.
			throw new IGateConnectorException(this, adapter, th, "EGRT0091", "[EGRT0091] Fail to create a session at the connector {0} : {1}", new Object[] { getId(), th.getMessage() } );
		}
	}
}
