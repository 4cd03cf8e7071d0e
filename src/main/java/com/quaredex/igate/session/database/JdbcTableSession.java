/*
 * Moves table rows between the gateway and a database over one JDBC connection that is taken from
 * the connector when the session is built and kept until close, with auto-commit off so each phase
 * ends in an explicit commit or rollback. doReadRequest, doWriteRequest and doWriteResponse pass
 * the session itself to TableUtils as the table operator, and the TableOperator methods extract,
 * load and updateResponse run the SQL for a given TableContext. Rows are bound to prepared
 * statements by walking the table metadata's key, column or merge-value lists in order, so the
 * generated SQL must list its placeholders in that same order. check probes the connection with a
 * configured query or with isValid, and marks the session for closing when the probe fails.
 */
package com.quaredex.igate.session.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.connector.database.AbstractDatabaseConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.database.DatabaseMetaDataManager;
import com.quaredex.igate.database.sqlgenerator.TableMeta;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.IValue;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.TableUtils;
import com.quaredex.imanager.message.MessageLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

public class JdbcTableSession extends AbstractPooledSession implements TableOperator {
	/**
	 * Evaluated once when the class loads; isActivated returns this cached value for every
	 * session.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.DataBase"); 

	/**
	 * Owned by this session: close closes it, check probes it, and identifyId derives part of the
	 * session id from its hash code.
	 */
	protected final Connection connection;

	public JdbcTableSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
		super(connector, sessionPool, adapterParameter);

		this.connection = ((AbstractDatabaseConnector)connector).getConnection();
		// With auto-commit off, the statements of one load or response update stay uncommitted
		// until the explicit commit, so the rollback in the catch blocks can undo every row
		// written by a failed call.
		this.connection.setAutoCommit(false);
	}
	
	@Override
	protected String identifyRemoteAddress() {
		return connector.getSocketAddress();
	}
	
	@Override
	protected String identifyId() {
		// The remote address, then "@", then the connection's hash code in base 36; for example a
		// hash code of 1295 gives the suffix "zz".
		return getRemoteAddr() + "@" + Integer.toString(connection.hashCode(), 36);
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	public void close() throws Exception {
		connection.close();
	}
	
	@Override
	public boolean hasWriteAck() {
		// No acknowledgement is read after a write, and doReadResponse throws if it is called.
		return false;
	}

	@Override
	public boolean isOpen() {
		try {
			// A failure while asking the driver is reported as a closed session, not as an error.
			return !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
	
	@Override
	public boolean check(CheckMode checkMode, long timeout, long interval) throws IGateConnectorException {
		try {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger,
					"IGRT0098",
					"[IGRT0098] checking the session {1} of the connector {0}",
					new Object[] { connector.getId(), getId() }
				);
			}
			
			// When the connector has no jdbc.checkQuery property, the isValid branch below is
			// used.
			String checkQuery = connector.getProperty("jdbc.checkQuery", (String)null);

			if (null != checkQuery) {
				try (Statement statement = connection.createStatement()) {
					// Milliseconds are rounded up to whole seconds: 1500 gives 2, 1000 gives 1,
					// and 0 gives 0, which JDBC treats as no limit.
					statement.setQueryTimeout((int)((timeout + 999) / 1000));

					if (logger.isDebugEnabled()) {
						MessageLog.debug(logger,
							"DGRT0106",
							"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
							new Object[] { connector.getId(), getId(), checkQuery }
						);
					}

					// Every row is read, so a query that only fails while rows are being fetched
					// still fails the check.
					try (ResultSet rs = statement.executeQuery(checkQuery)) {
						while (rs.next());
					}
				} catch (Throwable t) {
					// The rollback only happens when the connector reads in committed
					// transactions; the original error is rethrown whether or not the rollback
					// succeeds.
					try {
						if (((AbstractDatabaseConnector)connector).isReadCommit()) {
							connection.rollback();
						}
					} catch (Exception e2) {
						if (logger.isErrorEnabled()) logger.error(e2.getMessage(), e2);
					}
					// The rethrown error reaches the outer catch, which marks the session as
					// closing.
					throw t;
				}

				// Ends the read transaction opened by the check query when the connector commits
				// reads.
				if (((AbstractDatabaseConnector)connector).isReadCommit()) {
					connection.commit();
				}
			} else {
				// Without a check query, isValid decides. A false result or an exception it
				// throws counts as a failure.
				if (!connection.isValid((int)((timeout + 999) / 1000))) {
					throw new SQLException("the connection is not valid");
				}
			}

			// Reached only when the probe succeeded; every failure path goes through the catch
			// below.
			setChecked(checkMode);
			return true;
		} catch (Throwable t) {
			// Any failure, including one from the rollback-free isValid path, puts the session in
			// the closing state before it is wrapped and rethrown.
			setClosing();
			throw new IGateConnectorException(connector, adapter, t,
				"EGRT0099",
				"[EGRT0099] Fail to check the session {1} of the connector {0} : {2}",
				new Object[] { connector.getId(), getId(), t.getMessage() }
			);
		}
	}

	@Override
	protected void doReadResponse(AdapterParameter adapterParameter, long readTimeout) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		try {
			// The two timestamps bracket only the extraction itself, not the dump or the commit.
			adapterParameter.setRequestStartTimestamp(new Date());
			ValueArray valueArray = TableUtils.SINGLETON.extractRequest(adapterParameter, this, logger);
			adapterParameter.setRequestEndTimestamp(new Date());


			// The context is read after extraction, so it must be in the transaction context by
			// then; a missing entry makes the fetchSize read below throw, and that error is
			// wrapped by the catch like any other.
			TableContext tableContext = (TableContext)TransactionContextBean.getInstance().getContext("-Extract-Table-Context");
			adapterParameter.setRequestData(valueArray);

			// A short page marks the end of the table unless latency is needed: with fetchSize
			// 100, 37 rows set the end flag, while exactly 100 rows leave it unset.
			if ((valueArray.size() < tableContext.fetchSize) && (!tableContext.needLatency)) {
				adapterParameter.setTableEnd(true);	
			}
			
			dumpExtract(adapterParameter, valueArray);
		} catch (Throwable t) {
			try {
				// Only connectors that commit reads roll back here, matching the commit after the
				// try.
				if (((AbstractDatabaseConnector)connector).isReadCommit()) {
					connection.rollback();
				}
			} catch (Exception e2) {
				if (logger.isErrorEnabled()) logger.error(e2.getMessage(), e2);
			}
			throw new IGateConnectorException(connector, adapter, t,
				"EGTD0020",
				"[EGTD0020] [EGTD0020] Fail to ExtractTable on the connector {0} : {1}",
				new Object[] {connector.getId(), t.getMessage() }
			);
		}

		// The commit sits outside the try, so a commit failure propagates unwrapped and without a
		// rollback.
		if (((AbstractDatabaseConnector)connector).isReadCommit()) {
			connection.commit();
		}
	}

	@Override
	protected void doWriteRequest(AdapterParameter adapterParameter, long writeTimeout) throws Exception {
		// The dump runs before the timestamps and outside the try, so it is not covered by the
		// rollback.
		dumpLoad(adapterParameter, (IValue)adapterParameter.getRequestData());

		try {
			adapterParameter.setRequestStartTimestamp(new Date());
			TableUtils.SINGLETON.loadRequest(adapterParameter, this, logger);
			adapterParameter.setRequestEndTimestamp(new Date());
		} catch (Throwable t) {
			try {
				// Unlike the read path, writes roll back regardless of the read-commit setting, so
				// a failed load leaves none of its rows written.
				connection.rollback();
			} catch (Exception e2) {
				if (logger.isErrorEnabled()) logger.error(e2.getMessage(), e2);
			}
			throw new IGateConnectorException(connector, adapter, t,
				"EGTD0021",
				"[EGTD0021] [EGTD0021] Fail to LoadTable on the connector {0} : {1}",
				new Object[] {connector.getId(), t.getMessage() }
			);
		}
		// Only reached when the whole load succeeded; a commit failure propagates unwrapped.
		connection.commit();
	}

	@Override
	protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception {
		try {
			// Same pattern as doWriteRequest: any failure rolls back everything this call wrote
			// before it is wrapped.
			TableUtils.SINGLETON.updateResponse(adapterParameter, this, logger);
		} catch (Throwable t) {
			try {
				connection.rollback();
			} catch (Exception e2) {
				if (logger.isErrorEnabled()) logger.error(e2.getMessage(), e2);
			}
			throw new IGateConnectorException(connector, adapter, t,
				"EGTD0022",
				"[EGTD0022] [EGTD0022] Fail to UpdateResult on the connector {0} : {1}",
				new Object[] {connector.getId(), t.getMessage() }
			);
		}
		connection.commit();
	}

	@Override
	public ValueArray extract(TableContext tableContext, String select) throws Exception {
		if (logger.isDebugEnabled()) {
			MessageLog.debug(logger,
				"DGRT0106",
				"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
				new Object[] { connector.getId(), getId(), select }
			);
		}
		
		try (PreparedStatement preparedStatement = connection.prepareStatement(select)) {
			preparedStatement.setQueryTimeout((int)((connector.getReadTimeout() + 999) / 1000));

			// With no checkpoint nothing is bound, so the select must then have no placeholders.
			if (null != tableContext.checkPoint) {
				bindCheckPoint(preparedStatement, tableContext.tableMeta, tableContext.checkPoint);
			}

			try (ResultSet rs = preparedStatement.executeQuery()) {
				ValueArray list = new ValueArray();

				while (rs.next()) {
					list.add(TableUtils.SINGLETON.convertToValueObject(tableContext.tableMeta, rs));
				}

				return list;
			}
		}
	}

	@Override
	public void updateResponse(TableContext tableContext, String update, IValue value) throws Exception {
		if (logger.isDebugEnabled()) {
			MessageLog.debug(logger,
				"DGRT0106",
				"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
				new Object[] { connector.getId(), getId(), update }
			);
		}

		// An array is sent as one batch when the driver supports it, otherwise one statement per
		// row; any other value is treated as a single ValueObject.
		if (value instanceof ValueArray) {
			boolean supportsBatchUpdates = false;

			try {
				// A driver that fails to answer the metadata question is treated as not supporting
				// batches.
				supportsBatchUpdates = connection.getMetaData().supportsBatchUpdates();
			} catch (Throwable t2) {
				supportsBatchUpdates = false;
			}

			if (supportsBatchUpdates) {
				try (PreparedStatement preparedStatement = connection.prepareStatement(update)) {
					preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

					// Each element must be a ValueObject; any other element type fails with
					// ClassCastException.
					for (Object object : ((ValueArray)value)) {
						bindKeys(preparedStatement, tableContext.tableMeta, (ValueObject)object);
						preparedStatement.addBatch();
					}
					
					// The batch update counts are not checked, so rows that matched nothing go
					// unnoticed.
					preparedStatement.executeBatch();
				}
			} else {
				// Without batch support, a new statement is prepared, bound and executed for every
				// row.
				for (Object object : ((ValueArray)value)) {
					try (PreparedStatement preparedStatement = connection.prepareStatement(update)) {
						preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

						bindKeys(preparedStatement, tableContext.tableMeta, (ValueObject)object);
						preparedStatement.executeUpdate();
					}
				}
			}
		} else {
			try (PreparedStatement preparedStatement = connection.prepareStatement(update)) {
				preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

				bindKeys(preparedStatement, tableContext.tableMeta, (ValueObject)value);
				preparedStatement.executeUpdate();
			}
		}
	}
	
	@Override
	public int[] load(Service serviceMeta, TableContext tableContext, String insert, String update, String delete, String merge, List<String> mergeValue, IValue value) throws Exception {
		if (value instanceof ValueArray) {
			boolean supportsBatchUpdates = false;

			try {
				// When tableMeta.command is set, the command is read from each row, so rows may
				// need different statements and cannot share one batch.
				supportsBatchUpdates = (null == tableContext.tableMeta.command) ? connection.getMetaData().supportsBatchUpdates() : false;
			} catch (Throwable t2) {
				supportsBatchUpdates = false;
			}

			if (supportsBatchUpdates) {
				// Only the first character of table.command counts, and it defaults to 'M'.
				char command = serviceMeta.getProperty("table.command", Character.toString('M')).charAt(0);

				// Merge without a merge statement falls back to row-by-row doLoad, because whether
				// each row is inserted depends on its own update count.
				if ('M' == command && null == merge) {
					int[] ret = new int[((ValueArray)value).size()];
					
					int index = 0;

					for (Object object : ((ValueArray)value)) {
						ret[index++] = doLoad(serviceMeta, tableContext, insert, update, delete, merge, mergeValue, (ValueObject)object);
					}

					return ret;
				} else {
					// Any command other than 'I', 'U' or 'D', including 'M' with a merge
					// statement, takes the default merge batch.
					switch (command) {
						case 'I':
							if (logger.isDebugEnabled()) {
								MessageLog.debug(logger,
									"DGRT0106",
									"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
									new Object[] { connector.getId(), getId(), insert }
								);
							}

							try (PreparedStatement preparedStatement = connection.prepareStatement(insert)) {
								preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

								for (Object object : ((ValueArray)value)) {
									bindInsertUpdate(preparedStatement, tableContext.tableMeta, (ValueObject)object);
									preparedStatement.addBatch();
								}
								
								// executeBatch returns one count per added row; per JDBC a driver
								// may report Statement.SUCCESS_NO_INFO instead of a count.
								return preparedStatement.executeBatch();
							}
						case 'U':
							if (logger.isDebugEnabled()) {
								MessageLog.debug(logger,
									"DGRT0106",
									"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
									new Object[] { connector.getId(), getId(), update }
								);
							}
							
							try (PreparedStatement preparedStatement = connection.prepareStatement(update)) {
								preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

								for (Object object : ((ValueArray)value)) {
									// Column values are bound first, then key values, so the
									// update's SET placeholders must come before its WHERE
									// placeholders.
									bindInsertUpdate(preparedStatement, tableContext.tableMeta, (ValueObject)object);
									preparedStatement.addBatch();
								}
								
								return preparedStatement.executeBatch();
							}
						case 'D':
							if (logger.isDebugEnabled()) {
								MessageLog.debug(logger,
									"DGRT0106",
									"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
									new Object[] { connector.getId(), getId(), delete }
								);
							}
							
							try (PreparedStatement preparedStatement = connection.prepareStatement(delete)) {
								preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

								for (Object object : ((ValueArray)value)) {
									// A delete binds only the key values.
									bindDelete(preparedStatement, tableContext.tableMeta, (ValueObject)object);
									preparedStatement.addBatch();
								}
								
								return preparedStatement.executeBatch();
							}
						default:
							if (logger.isDebugEnabled()) {
								MessageLog.debug(logger,
									"DGRT0106",
									"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
									new Object[] { connector.getId(), getId(), merge }
								);
							}
							
							try (PreparedStatement preparedStatement = connection.prepareStatement(merge)) {
								preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));

								for (Object object : ((ValueArray)value)) {
									// Merge binds values in mergeValue order, not in the order of
									// the table's columns or keys.
									bindMerge(preparedStatement, tableContext.tableMeta, mergeValue, (ValueObject)object);
									preparedStatement.addBatch();
								}
								
								return preparedStatement.executeBatch();
							}
					}
				}
			} else {
				// Without batching, each row goes through doLoad, which picks its statement per
				// row.
				int[] ret = new int[((ValueArray)value).size()];
				
				int index = 0;

				for (Object object : ((ValueArray)value)) {
					ret[index++] = doLoad(serviceMeta, tableContext, insert, update, delete, merge, mergeValue, (ValueObject)object);
				}

				return ret;
			}
		} else {
			// A single value yields a one-element count array.
			return new int[] {doLoad(serviceMeta, tableContext, insert, update, delete, merge, mergeValue, (ValueObject)value) };
		}
	}

	/**
	 * For key i (counting from 0) it binds checkPoint[0] to checkPoint[i-1] and then
	 * checkPoint[i], each typed by its own key's field. With keys a, b, c, the six parameters are
	 * a; a, b; a, b, c, which is n(n+1)/2 parameters for n keys. checkPoint needs at least one
	 * entry per key.
	 */
	protected void bindCheckPoint(PreparedStatement preparedStatement, TableMeta tableMeta, Object[] checkPoint) throws SQLException {
		int index = 0, size = 0;

		for (String key1 : tableMeta.keys) {
			// bind the preceding keys as equality conditions, then the current key
			int pos = 0;
			for (String key2 : tableMeta.keys) {
				if (pos >= size) {
					break;
				}
				preparedStatement.setObject(++index, checkPoint[pos++], DatabaseMetaDataManager.SINGLETON.translateFieldToSql(tableMeta.fieldMap.get(key2)));
			}
			preparedStatement.setObject(++index, checkPoint[pos], DatabaseMetaDataManager.SINGLETON.translateFieldToSql(tableMeta.fieldMap.get(key1)));
			++size;
		}
	}
	
	/**
	 * Parameters start at 1 and follow tableMeta.keys; values are taken from the row by field id,
	 * not by column name.
	 */
	protected void bindKeys(PreparedStatement preparedStatement, TableMeta tableMeta, ValueObject row) throws SQLException {
		int index = 0;

		for (String key : tableMeta.keys) {
			Field field = tableMeta.fieldMap.get(key);
			preparedStatement.setObject(++index, row.get(field.getId()), DatabaseMetaDataManager.SINGLETON.translateFieldToSql(field));
		}
	}
	
	/**
	 * Returns the update count of the statement it ran; for merge without a merge statement this
	 * is the update's count, or the insert's count when the update matched no row.
	 */
	protected int doLoad(Service serviceMeta, TableContext tableContext, String insert, String update, String delete, String merge, List<String> mergeValue, ValueObject row) throws Exception {
		char command;

		if (null != tableContext.tableMeta.command) {
			// The row's command value is cast to String and only its first character is used; a
			// null or empty value fails here.
			command = ((String)row.get(tableContext.tableMeta.command)).charAt(0);
		} else {
			command = serviceMeta.getProperty("table.command", Character.toString('M')).charAt(0);
		}

		switch (command) {
			case 'I':
				if (logger.isDebugEnabled()) {
					MessageLog.debug(logger,
						"DGRT0106",
						"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(), insert }
					);
				}
				
				try (PreparedStatement preparedStatement = connection.prepareStatement(insert)) {
					preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));
					bindInsertUpdate(preparedStatement, tableContext.tableMeta, row);
					return preparedStatement.executeUpdate();
				}
			case 'U':
				if (logger.isDebugEnabled()) {
					MessageLog.debug(logger,
						"DGRT0106",
						"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(), update }
					);
				}

				try (PreparedStatement preparedStatement = connection.prepareStatement(update)) {
					preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));
					bindInsertUpdate(preparedStatement, tableContext.tableMeta, row);
					return preparedStatement.executeUpdate();
				}
			case 'D':
				if (logger.isDebugEnabled()) {
					MessageLog.debug(logger,
						"DGRT0106",
						"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(), delete }
					);
				}
				
				try (PreparedStatement preparedStatement = connection.prepareStatement(delete)) {
					preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));
					bindDelete(preparedStatement, tableContext.tableMeta, row);
					return preparedStatement.executeUpdate();
				}
			default:
				// Reached for 'M' and for any unrecognised command character.
				int ret = 0;

				if (null != merge) {
					if (logger.isDebugEnabled()) {
						MessageLog.debug(logger,
							"DGRT0106",
							"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
							new Object[] { connector.getId(), getId(), merge }
						);
					}
					
					try (PreparedStatement preparedStatement = connection.prepareStatement(merge)) {
						preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));
						bindMerge(preparedStatement, tableContext.tableMeta, mergeValue, row);
						ret = preparedStatement.executeUpdate();
					}
				} else {
					if (logger.isDebugEnabled()) {
						MessageLog.debug(logger,
							"DGRT0106",
							"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
							new Object[] { connector.getId(), getId(), update }
						);
					}

					// Upsert in two steps: a row whose keys match no existing row gets an update
					// count of 0 and is then inserted; a count of 2 returns 2 with no insert.
					try (PreparedStatement preparedStatement = connection.prepareStatement(update)) {
						preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));
						bindInsertUpdate(preparedStatement, tableContext.tableMeta, row);
						ret = preparedStatement.executeUpdate();
					}

					if (0 == ret) {
						if (logger.isDebugEnabled()) {
							MessageLog.debug(logger,
								"DGRT0106",
								"[DGRT0106] Execute the query at the session {1} of the connector {0}\n{2}",
								new Object[] { connector.getId(), getId(), insert }
							);
						}
						
						try (PreparedStatement preparedStatement = connection.prepareStatement(insert)) {
							preparedStatement.setQueryTimeout((int)((connector.getWriteTimeout() + 999) / 1000));
							bindInsertUpdate(preparedStatement, tableContext.tableMeta, row);
							ret = preparedStatement.executeUpdate();
						}
					}
				}

				return ret;
		}
	}

	/**
	 * Binds every column, then every key, typed by each field. With two columns and one key,
	 * parameters 1 and 2 are the columns and 3 is the key, so the insert and update statements
	 * must both take their placeholders in that order.
	 */
	protected void bindInsertUpdate(PreparedStatement preparedStatement, TableMeta tableMeta, ValueObject row) throws Exception {
		int index = 0;

		for (String column : tableMeta.columns) {
			Field field = tableMeta.fieldMap.get(column);
			preparedStatement.setObject(++index, row.get(field.getId()), DatabaseMetaDataManager.SINGLETON.translateFieldToSql(field));
		}

		for (String column : tableMeta.keys) {
			Field field = tableMeta.fieldMap.get(column);
			preparedStatement.setObject(++index, row.get(field.getId()), DatabaseMetaDataManager.SINGLETON.translateFieldToSql(field));
		}
	}

	/**
	 * Keys only, in tableMeta.keys order; the delete statement must take exactly these
	 * placeholders.
	 */
	protected void bindDelete(PreparedStatement preparedStatement, TableMeta tableMeta, ValueObject row) throws Exception {
		int index = 0;

		for (String column : tableMeta.keys) {
			Field field = tableMeta.fieldMap.get(column);
			preparedStatement.setObject(++index, row.get(field.getId()), DatabaseMetaDataManager.SINGLETON.translateFieldToSql(field));
		}
	}
	
	/**
	 * Each name in mergeValue is looked up in fieldMap; a name with no field entry fails with
	 * NullPointerException.
	 */
	protected void bindMerge(PreparedStatement preparedStatement, TableMeta tableMeta, List<String> mergeValue, ValueObject row) throws Exception {
		int index = 0;

		for (String column : mergeValue) {
			Field field = tableMeta.fieldMap.get(column);
			preparedStatement.setObject(++index, row.get(field.getId()), DatabaseMetaDataManager.SINGLETON.translateFieldToSql(field));
		}
	}

	/**
	 * At trace level every row is logged; at debug level only the first and the last: 500 rows log
	 * rows 0 and 499, one row logs that row once, and an empty array logs an empty array.
	 */
	protected void dumpExtract(AdapterParameter adapterParameter, ValueArray valueObject) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger,
					"DGRT0092",
					"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
					new Object[] { connector.getId(), getId(), valueObject.dump(" ", "") }
				);
			} else {
				ValueArray dumpArray = new ValueArray();

				if (valueObject.size() > 0) {
					dumpArray.add(valueObject.get(0));
					if (valueObject.size() > 1) {
						dumpArray.add(valueObject.get(valueObject.size() - 1));
					}
				}
				
				MessageLog.debug(logger,
						"DGRT0092",
						"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(), dumpArray.dump(" ", "") }
					);
			}
		}
	}

	/**
	 * Same trimming as dumpExtract for an array, while a single value is always logged whole.
	 */
	protected void dumpLoad(AdapterParameter adapterParameter, IValue valueObject) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger,
					"DGRT0095",
					"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
					new Object[] { connector.getId(), getId(), valueObject.dump(" ", "") }
				);
			} else {
				Object dumpable;

				if (valueObject instanceof ValueArray) {
					ValueArray dumpArray = new ValueArray();

					if (valueObject.size() > 0) {
						dumpArray.add(((ValueArray)valueObject).get(0));
						if (valueObject.size() > 1) {
							dumpArray.add(((ValueArray)valueObject).get(valueObject.size() - 1));
						}
					}
					
					dumpable = dumpArray;
				} else {
					dumpable = valueObject;
				}
				
				MessageLog.debug(logger,
					"DGRT0095",
					"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
					new Object[] { connector.getId(), getId(), ((IValue)dumpable).dump(" ", "") }
				);
			}
		}
	}
}
