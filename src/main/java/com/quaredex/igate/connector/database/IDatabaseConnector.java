/*
 * Metadata operations a database connector offers: listing tables by name pattern, describing a
 * table's columns as Field definitions and reporting the DBMS name.
 */
package com.quaredex.igate.connector.database;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Field;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDatabaseConnector {
	
	public List<Map<String, String>> getTables(String tableNamePattern) throws SQLException, IGateException;
	
	public List<Field> getColumns(String tableName) throws SQLException, IGateException;

	/**
	 * DBMS 명칭 조회
	 */
	public String getDatabaseName();
}
