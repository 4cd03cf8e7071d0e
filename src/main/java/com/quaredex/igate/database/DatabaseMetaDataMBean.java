package com.quaredex.igate.database;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;
import com.quaredex.igate.repository.meta.Field;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Marker picked up by MBeanInfoAssembler, so every method declared here is exposed as a JMX
 * operation of the bean that implements it.
 */
@MBean
public interface DatabaseMetaDataMBean {

	/**
	 * Spring bean name; NamingStrategy turns it into the JMX object name
	 * "igate:name=databaseMetaData".
	 */
	public static final String BEAN = "databaseMetaData";

	List<Map<String, String>> getTables(String catalog, String tableNamePattern) throws SQLException, IGateException;
	
	/**
	 * Returns the columns of a table, asked of the database connectors of the adapter.
	 */
	List<Field> getColumns(String adapterId, String tableName) throws SQLException, IGateException;
	
	
}
