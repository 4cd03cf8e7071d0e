/*
 * Shared base for outbound database connectors whose JDBC connections come from getConnection,
 * which each subclass supplies. At start it resolves the DBMS name, requires a matching
 * SqlGenerator and keeps that generator's read-commit flag. It reads requests through pooled
 * sessions and exposes table and column metadata, turning column types into Field definitions with
 * encoded options.
 */
package com.quaredex.igate.connector.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.database.DatabaseMetaDataManager;
import com.quaredex.igate.database.sqlgenerator.SqlGenerator;
import com.quaredex.igate.database.sqlgenerator.SqlGeneratorFactory;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.util.PropertyUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractDatabaseConnector extends OutBoundConnector implements IDatabaseConnector {
	/**
	 * When this connector property is set, it overrides the product name the driver reports.
	 */
	public static final String DB_NAME = "db.name";
	
	/** DBMS 명칭 */
	protected String databaseName;
	
	protected boolean readCommit;

	public AbstractDatabaseConnector(Connector connectorMeta, Adapter adapter) throws Exception {
		super(connectorMeta, adapter);
	}
	
	@Override
	public String getDatabaseName() {
		return databaseName;
	}
	
	public boolean isReadCommit() {
		return readCommit;
	}
	
	@Override
	protected boolean doStart() throws Exception {
		boolean ret = super.doStart();
		
		databaseName = findDatabaseName();

		SqlGenerator sqlGenerator = SqlGeneratorFactory.getInstance(databaseName);
		// Startup fails here if SqlGeneratorFactory has no generator for the resolved name.
		if(null == sqlGenerator) throw new IGateConnectorException(this, adapter, "EGRT0310", "[EGRT0310] Unsupported DBMS {1} on the connector {0}", getId(), databaseName);
		
		readCommit = sqlGenerator.isReadCommit();
		
		return ret;
	}
	
	/**
	 * Reads the request through the parameter's pooled session and converts any failure into a
	 * connector exception that marks the session as closing.
	 */
	@Override
	public void extractData(AdapterParameter param) throws IGateConnectorException {
		AbstractPooledSession session = (AbstractPooledSession)param.getSession();
		updateLastUsed();
		try {
			session.readRequest(param);
			// On success, the pool's check time is set to the moment the request ended.
			sessionPool.setChecked(param.getRequestEndTimestamp().getTime(), false);
		}
		catch(Throwable th) {
			if(null != session) {
				session.setClosing();

				// A failure counts as a timeout only when the read timeout is positive and now has
				// reached start plus timeout. With start at 1000 ms, a timeout of 500 and now at
				// 1600, it is true; a timeout of 0 always gives false.
				long timeout = getReadTimeout();
				throw session.makeIGateConnectorException(th, true, (0 < timeout) ? System.currentTimeMillis() >= (param.getRequestStartTimestamp().getTime() + timeout) : false);
			}
			else {
				throw (RuntimeException)th;
			}
		}
	}
	
	/**
	 * Lists each object of type TABLE whose name matches the pattern, in any catalog and schema,
	 * as a map with schema, name and type; the connection and the result set are closed by
	 * try-with-resources.
	 */
	@Override
	public List<Map<String, String>> getTables(String tableNamePattern) throws SQLException, IGateException {
		List<Map<String, String>> list = new LinkedList<Map<String, String>>();

	    try(Connection connection = getConnection()) {
		    try(ResultSet rs = connection.getMetaData().getTables(null, null, tableNamePattern, new String[] { "TABLE" })) {
		        while (rs.next()) {
		        	Map<String, String> tableMeta = new HashMap<String, String>();
		        	tableMeta.put("TABLE_SCHEM", rs.getString("TABLE_SCHEM"));
		        	tableMeta.put("TABLE_NAME", rs.getString("TABLE_NAME"));
		        	tableMeta.put("TABLE_TYPE", rs.getString("TABLE_TYPE"));
		            list.add(tableMeta);
		        }
		    }
	    }

	    return list;
	}
	
	/**
	 * Builds Field definitions with the primary-key columns first, in KEY_SEQ order, followed by
	 * the other columns in the order the driver reports them.
	 */
	@Override
	public List<Field> getColumns(String tableName) throws SQLException, IGateException {
		List<Field> list = new LinkedList<Field>();
	    try(Connection connection = getConnection()) {
	    	Map<String, Field> pkColumns = new HashMap<String, Field>();
		    try(ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, tableName)) {
		        while(rs.next()) {
		        	String name = rs.getString("COLUMN_NAME");
		        	
		    		Field field = new Field();
		    		field.setPk(new FieldPK());
		    		field.getPk().setFieldId(name);
		    		field.setFieldName(name);
		    		field.setFieldOrder(rs.getShort("KEY_SEQ"));
		            list.add(field);
		            
		            // Each key column is stored by name so the column pass below fills in the same
		            // Field instead of adding a second one.
		            pkColumns.put(name, field);
		        }
		    }
		    // primary key가 먼저 정렬된 후 나머지가 뒤따라오도록 다시 한번 정렬
		    Collections.sort(list, (f1, f2) -> f1.getFieldOrder() - f2.getFieldOrder());
		    
		    try(ResultSet rs = connection.getMetaData().getColumns(null, null, tableName, null)) {
		        while (rs.next()) {
		            Properties options = new Properties();

		        	String name = rs.getString("COLUMN_NAME");
		        	
		        	Field field = pkColumns.get(name);
		        	if(null == field) {
			    		field = new Field();
			    		field.setPk(new FieldPK());
			    		field.getPk().setFieldId(name);
			    		field.setFieldName(name);
			            list.add(field);
		        	}
		        	else {
		        		// Key columns get an empty table.key option. A key ID plus a column NAME
		        		// yields ID with table.key, then NAME.
		        		options.setProperty("table.key", "");
		        	}
		        	field.setFieldLength(rs.getInt("COLUMN_SIZE"));
		        	field.setFieldScale(rs.getInt("DECIMAL_DIGITS"));
		        	int dataType = rs.getInt("DATA_TYPE");
		        	// The java.sql.Types code, together with the length and scale, is translated
		        	// to a one-character field type.
		        	field.setFieldType(DatabaseMetaDataManager.SINGLETON.translateSqlToField(dataType, field.getFieldLength(), field.getFieldScale()));

		        	// For field types A and p, the raw java.sql.Types code is also kept in the
		        	// options.
		        	switch(field.getFieldType()) {
		        	case 'A':
		        	case 'p':
		        		options.put("DATA_TYPE", dataType);
		        		break;
		        	}

		        	// Options are encoded for every column, so a plain non-key column gets an
		        	// encoding of empty properties.
		        	field.setFieldOptions(PropertyUtils.encode(options));
		        }
		    }
	    }

		return list;
	}
	
	public abstract Connection getConnection() throws IGateException;
	
	/**
	 * DBMS 명칭 조회
	 */
	protected String findDatabaseName() throws Exception {
	    try(Connection con = getConnection()) {
	    	// The driver's product name is the fallback for db.name. It is computed as an
	    	// argument, so a connection is opened even when db.name is set.
	    	return connectorMeta.getProperty(DB_NAME, con.getMetaData().getDatabaseProductName());
	    }
	}
}
