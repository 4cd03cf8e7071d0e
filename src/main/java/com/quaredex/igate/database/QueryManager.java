/*
 * Runs stored SQL query definitions against data sources found through JNDI, using Spring's
 * NamedParameterJdbcTemplate with named parameters. Query definitions are fetched by id through
 * the inherited get. The analysis methods prepare or run a statement to derive parameter and
 * column types or to return a sample of rows. The execution methods check the query's one-letter
 * type: 'F' reads a single row, 'S' reads many rows, 'U' runs one update and 'B' runs a batch.
 * Each type has a raw variant working on maps and parameter sources, and a Record variant working
 * on message records. Shared helpers map field type codes to java.sql.Types and copy result
 * columns by position into maps or records, logging row values only when the query's log flag is
 * 'Y' and debug logging is on.
 */
package com.quaredex.igate.database;

import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.PropertyManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.util.Numeric;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.ParsedSqlUtils;
import org.springframework.jndi.JndiTemplate;
import org.springframework.stereotype.Component;

@Component("query")
public class QueryManager extends MetaManager<String, Query> implements QueryMBean {
	public static final String BEAN = "query";
	@Autowired
	protected PropertyManager propertyManager;
	/**
	 * Supplies output record definitions; the order of their fields decides which result column
	 * each field is read from.
	 */
	@Autowired
	@Qualifier("record")
	public Meta<String, Record> recordManager;
	@Autowired
	@Qualifier("jndiTemplate")
	protected JndiTemplate jndiTemplate;
	/**
	 * Turns JDBC type, precision and scale into the one-character field type codes stored on
	 * Field.
	 */
	@Autowired
	protected DatabaseMetaDataManager databaseMetaDataManager;
	protected final Log logger = LogFactory.getLog(getClass());

	public QueryManager() throws Exception {
		// Hands Query.class to the base manager as the managed entity type.
		super(Query.class);
	}

	public DataSource getDataSource(String dataSourceName) throws NamingException, IGateException {
		// Two lookups in sequence: the property keyed by "List.Query.DataSource" and the given
		// name holds a JNDI name, and that name is then resolved to a DataSource.
		return jndiTemplate
				.lookup(((Property) propertyManager.get(new PropertyPK("List.Query.DataSource", dataSourceName)))
						.getPropertyValue(), DataSource.class);
	}

	/**
	 * Analyze a parameter list of a query.
	 */
	public List<Field> analyzeRequest(Query query) throws NamingException, SQLException, IGateException {
		// Sets the entity class's class loader as the thread context loader before any JNDI or
		// JDBC work.
		Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());
		Map<String, Field> responseFieldMap = new HashMap<String, Field>();
		// Result columns are gathered by name only to serve as a type fallback; if result analysis
		// fails for any reason, the map stays empty and unresolved parameters default to 'T'.
		try {
			for (Field field : analyzeResult(query)) {
				responseFieldMap.put(field.getFieldName(), field);
			}
		} catch (Exception e) {
			// Result columns are only used as a fallback for parameter types
		}
		ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(query.getQueryStatement());
		// The returned names keep their order of appearance and include repeats, so "a = :x or b =
		// :x" yields [x, x].
		List<String> parameterNames = ParsedSqlUtils.getParameterNames(parsedSql);
		List<Field> fieldList = new ArrayList<Field>(parameterNames.size());
		try (Connection connection = getDataSource(query.getDataSource()).getConnection();
				PreparedStatement preparedStatement = connection
						.prepareStatement(NamedParameterUtils.substituteNamedParameters(parsedSql, null))) {
			ParameterMetaData parameterMetaData = preparedStatement.getParameterMetaData();
			// idx advances on every occurrence, repeats included, so it stays aligned with the "?"
			// positions. For [x, y, x], x takes its type from position 1, y from position 2, and
			// position 3 is skipped.
			int idx = 0;
			Set<String> namedParameters = new HashSet<String>();
			for (String parameterName : parameterNames) {
				++idx;
				// Only the first occurrence of a name creates a Field, so the list holds one entry
				// per distinct name in order of first appearance.
				if (!namedParameters.contains(parameterName)) {
					Field field = new Field();
					field.setFieldName(parameterName);
					try {
						field.setFieldType(databaseMetaDataManager.translateSqlToField(
								parameterMetaData.getParameterType(idx), parameterMetaData.getPrecision(idx),
								parameterMetaData.getScale(idx)));
					} catch (Exception e) {
						// Some drivers cannot report parameter metadata. In that case the type of
						// the same-named result column is used, or 'T' when no such column exists.
						Field responseField = responseFieldMap.get(parameterName);
						field.setFieldType(null != responseField ? responseField.getFieldType() : 'T');
					}
					fieldList.add(field);
					namedParameters.add(parameterName);
				}
			}
		}
		return fieldList;
	}

	/**
	 * Analyze a result set of a query.
	 */
	public List<Field> analyzeResult(Query query) throws NamingException, SQLException, IGateException {
		Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());
		List<Field> fieldList = null;
		try (Connection connection = getDataSource(query.getDataSource()).getConnection();
				PreparedStatement preparedStatement = connection
						.prepareStatement(NamedParameterUtils.parseSqlStatementIntoString(query.getQueryStatement()))) {
			ParameterMetaData parameterMetaData = preparedStatement.getParameterMetaData();
			// Every parameter is bound to NULL so the statement can be run just to obtain its
			// result metadata. The driver-reported type is used where available, otherwise
			// Types.NULL.
			for (int size = parameterMetaData.getParameterCount(), idx = 1; size >= idx; ++idx) {
				try {
					int type = parameterMetaData.getParameterType(idx);
					preparedStatement.setNull(idx, type);
				} catch (Exception e) {
					preparedStatement.setNull(idx, Types.NULL);
				}
			}
			// The statement really executes with all-null parameters; only the metadata is read,
			// and no rows are fetched.
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
				int columnCount = resultSetMetaData.getColumnCount();
				fieldList = new ArrayList<Field>(columnCount);
				TreeSet<String> names = new TreeSet<String>();
				for (int idx = 1; columnCount >= idx; ++idx) {
					String columnName = resultSetMetaData.getColumnName(idx);
					// A column name that appears twice raises SQLException, because fields are
					// identified by name.
					if (names.contains(columnName)) {
						throw new SQLException("Duplicate column : " + columnName);
					}
					Field field = new Field();
					field.setFieldName(columnName);
					field.setFieldType(databaseMetaDataManager.translateSqlToField(resultSetMetaData.getColumnType(idx),
							resultSetMetaData.getPrecision(idx), resultSetMetaData.getScale(idx)));
					fieldList.add(field);
					names.add(columnName);
				}
			}
		}
		return fieldList;
	}

	/**
	 * Get sampled result of a query.
	 */
	public List<String[]> sampleResult(Query query) throws NamingException, SQLException, IGateException {
		Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());
		// Sample values come from the query's parameter fields, each bound with the SQL type
		// derived from its field type.
		MapSqlParameterSource paramSource = new MapSqlParameterSource();
		if (null != query.getParameterFields()) {
			for (Field param : query.getParameterFields()) {
				int type = translateFieldToSql(param);
				Object value = param.getParameterValue();
				paramSource.addValue(param.getFieldName(),
						Types.NUMERIC == type && null != value
								? NumberUtils.createBigDecimal(param.getParameterValue().toString())
								: value,
						type);
			}
		}
		return new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).query(query.getQueryStatement(),
				paramSource, new ResultSetExtractor<List<String[]>>() {
					public List<String[]> extractData(ResultSet rs) throws SQLException, DataAccessException {
						// The first entry is the row of column names, followed by at most 100 data
						// rows, so the list never exceeds 101 entries.
						ArrayList<String[]> result = new ArrayList<String[]>(101);
						ResultSetMetaData resultSetMetaData = rs.getMetaData();
						int columnCount = resultSetMetaData.getColumnCount();
						String[] fields = new String[columnCount];
						for (int idx = 1; columnCount >= idx; ++idx) {
							fields[idx - 1] = resultSetMetaData.getColumnName(idx);
						}
						result.add(fields);
						while (rs.next()) {
							fields = new String[columnCount];
							for (int idx = 1; columnCount >= idx; ++idx) {
								String value = rs.getString(idx);
								// Values are shortened by StringUtils.abbreviate to at most 100
								// characters, ellipsis included. SQL NULL becomes the literal
								// string "null".
								fields[idx - 1] = null != value ? StringUtils.abbreviate(value, 100) : "null";
							}
							result.add(fields);
							// The header already fills one slot, so the loop breaks after the
							// hundredth data row, when the size reaches 101.
							if (result.size() >= 101) {
								break;
							}
						}
						return result;
					}
				});
	}

	/**
	 * Execute F query.
	 */
	public Map<String, Object> selectSingleRaw(String queryId, MapSqlParameterSource source)
			throws NamingException, IGateException {
		Query query = get(queryId);
		// Each execution method accepts only its own type letter; any other letter throws
		// IllegalArgumentException with the query id as its message.
		if ('F' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		final boolean logging;
		// The logging flag is true only when the query's log flag is 'Y' and debug is enabled. In
		// that case the statement and its parameters are logged, and later the row values too.
		// With only info enabled, just the query id is logged and the flag stays false.
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		// The output record definition gives the ordered fields used to read columns by position.
		final Record record = recordManager.get(query.getOutputRecordId());
		return new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).query(query.getQueryStatement(),
				source, new ResultSetExtractor<Map<String, Object>>() {
					public Map<String, Object> extractData(ResultSet rs) throws SQLException, DataAccessException {
						// Only the first row is read; further rows are ignored, and an empty
						// result returns null.
						return rs.next() ? translateResultToMap(record, query.getQueryId(), logging, rs) : null;
					}
				});
	}

	/**
	 * Execute F query.
	 */
	public com.quaredex.igate.message.Record selectSingleRecord(Query query, com.quaredex.igate.message.Record request)
			throws NamingException, IGateException {
		if ('F' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		// Each field of the request becomes a named parameter keyed by the field id; a null
		// request gives an empty parameter source.
		MapSqlParameterSource source = translateToSqlParameterSource(request);
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		// One record instance is built from the output definition; it is filled from the first row
		// and returned, or null is returned when there is no row.
		final com.quaredex.igate.message.Record record = new RecordImpl(recordManager.get(query.getOutputRecordId()));
		return new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).query(query.getQueryStatement(),
				source, new ResultSetExtractor<com.quaredex.igate.message.Record>() {
					public com.quaredex.igate.message.Record extractData(ResultSet rs)
							throws SQLException, DataAccessException {
						if (rs.next()) {
							try {
								translateResultToRecord(record, query.getQueryId(), logging, rs);
							} catch (IGateException e) {
								// extractData may throw only SQLException or DataAccessException,
								// so IGateException is wrapped unchecked.
								throw new RuntimeException(e);
							}
							return record;
						}
						return null;
					}
				});
	}

	/**
	 * Execute S query.
	 */
	public List<Map<String, Object>> selectMultiRaw(String queryId, MapSqlParameterSource source)
			throws NamingException, IGateException {
		Query query = get(queryId);
		if ('S' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		final Record record = recordManager.get(query.getOutputRecordId());
		return new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).query(query.getQueryStatement(),
				source, new ResultSetExtractor<List<Map<String, Object>>>() {
					public List<Map<String, Object>> extractData(ResultSet rs) throws SQLException, DataAccessException {
						// Every row becomes one map; no rows gives an empty list rather than null.
						List<Map<String, Object>> result = new LinkedList<Map<String, Object>>();
						while (rs.next()) {
							result.add(translateResultToMap(record, query.getQueryId(), logging, rs));
						}
						return result;
					}
				});
	}

	/**
	 * Execute S query.
	 */
	public void fetchMultiRaw(String queryId, MapSqlParameterSource source, final Consumer<Map<String, Object>> consumer)
			throws NamingException, IGateException {
		Query query = get(queryId);
		if ('S' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		final Record record = recordManager.get(query.getOutputRecordId());
		// Rows go to the consumer one at a time while the result set is open, so no list of all
		// rows is built. An exception thrown by the consumer ends the iteration.
		new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).query(query.getQueryStatement(), source,
				new ResultSetExtractor<Object>() {
					public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
						while (rs.next()) {
							consumer.accept(translateResultToMap(record, query.getQueryId(), logging, rs));
						}
						return null;
					}
				});
	}

	/**
	 * Execute S query.
	 */
	public com.quaredex.igate.message.Record selectMultiRecord(Query query, com.quaredex.igate.message.Record request)
			throws NamingException, IGateException {
		if ('S' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		MapSqlParameterSource source = translateToSqlParameterSource(request);
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		final com.quaredex.igate.message.Record record = new RecordImpl(recordManager.get(query.getOutputRecordId()));
		// The output record must contain a field "body" that is an ArrayImpl; one element of it is
		// filled per row.
		final ArrayImpl body = (ArrayImpl) record.getField("body");
		new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).query(query.getQueryStatement(), source,
				new ResultSetExtractor<com.quaredex.igate.message.Record>() {
					public com.quaredex.igate.message.Record extractData(ResultSet rs)
							throws SQLException, DataAccessException {
						while (rs.next()) {
							try {
								// Each row is written into the element returned for index
								// body.getSize(), the array's size at that moment.
								translateResultToRecord((com.quaredex.igate.message.Record) body.getField(body.getSize()),
										query.getQueryId(), logging, rs);
							} catch (IGateException e) {
								throw new RuntimeException(e);
							}
						}
						return record;
					}
				});
		// Called once all rows have been read, after the extractor has finished writing body
		// elements.
		body.offAddMode();
		return record;
	}

	/**
	 * Execute U query.
	 */
	public int updateSingleRaw(String queryId, MapSqlParameterSource source) throws NamingException, IGateException {
		Query query = get(queryId);
		if ('U' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		// The update count from the template is returned unchanged and is logged at debug level
		// only when logging is on.
		int result = new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).update(query.getQueryStatement(),
				source);
		if (logging) {
			MessageLog.debug(logger, "DGRT0199", "[DGRT0199] result of the query {0} : {1}",
					new Object[] { query.getQueryId(), Integer.toString(result) });
		}
		return result;
	}

	/**
	 * Execute U query.
	 */
	public com.quaredex.igate.message.Record updateSingleRecord(Query query, com.quaredex.igate.message.Record request)
			throws NamingException, IGateException {
		if ('U' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		MapSqlParameterSource source = translateToSqlParameterSource(request);
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		final com.quaredex.igate.message.Record record = new RecordImpl(recordManager.get(query.getOutputRecordId()));
		int result = new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).update(query.getQueryStatement(),
				source);
		if (logging) {
			MessageLog.debug(logger, "DGRT0199", "[DGRT0199] result of the query {0} : {1}",
					new Object[] { query.getQueryId(), Integer.toString(result) });
		}
		// The affected-row count is stored in the output record's "count" field.
		record.setFieldValue("count", result);
		return record;
	}

	/**
	 * Execute B query.
	 */
	public int[] updateMultiRaw(String queryId, MapSqlParameterSource[] source) throws NamingException, IGateException {
		Query query = get(queryId);
		if ('B' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		// batchUpdate returns one count per parameter source, in the same order; an empty source
		// array gives an empty result.
		int[] result = new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).batchUpdate(query.getQueryStatement(),
				source);
		if (logging) {
			MessageLog.debug(logger, "DGRT0199", "[DGRT0199] result of the query {0} : {1}",
					new Object[] { query.getQueryId(), Arrays.toString(result) });
		}
		return result;
	}

	/**
	 * Execute B query.
	 */
	public com.quaredex.igate.message.Record updateMultiRecord(Query query, com.quaredex.igate.message.Record request)
			throws NamingException, IGateException {
		if ('B' != query.getQueryType()) {
			throw new IllegalArgumentException(query.getQueryId());
		}
		MapSqlParameterSource[] source;
		// A null request becomes a zero-length batch. Otherwise each element of the request's
		// "body" array becomes one parameter set, in index order.
		if (null != request) {
			ArrayImpl body = (ArrayImpl) request.getField("body");
			source = new MapSqlParameterSource[body.getSize()];
			for (int idx = 0; source.length > idx; ++idx) {
				source[idx] = translateToSqlParameterSource((com.quaredex.igate.message.Record) body.getField(idx));
			}
		} else {
			source = new MapSqlParameterSource[0];
		}
		final boolean logging;
		if ('Y' == query.getQueryLogYn()) {
			if (logger.isDebugEnabled()) {
				logging = true;
				MessageLog.info(logger, "DGRT0198", "[DGRT0198] executing the query {0}\nstatement {1}\nwith {2}",
						new Object[] { query.getQueryId(), query.getQueryStatement(), toString(source) });
			} else {
				logging = false;
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGRT0198", "[IGRT0198] executing the query {0}",
							new Object[] { query.getQueryId() });
				}
			}
		} else {
			logging = false;
		}
		com.quaredex.igate.message.Record record = new RecordImpl(recordManager.get(query.getOutputRecordId()));
		// The output record's "count" field is an array that receives one entry per batch count.
		ArrayImpl body = (ArrayImpl) record.getField("count");
		int[] result = new NamedParameterJdbcTemplate(getDataSource(query.getDataSource())).batchUpdate(query.getQueryStatement(),
				source);
		if (logging) {
			MessageLog.debug(logger, "DGRT0199", "[DGRT0199] result of the query {0} : {1}",
					new Object[] { query.getQueryId(), Arrays.toString(result) });
		}
		// Counts are copied index by index, so a result of [1, 0, 2] sets count elements 0, 1 and
		// 2 to 1, 0 and 2.
		for (int idx = 0; result.length > idx; ++idx) {
			body.getField(idx).setValue(result[idx]);
		}
		body.offAddMode();
		return record;
	}

	/**
	 * Translate {@link Field} to {@link Types}.
	 */
	protected int translateFieldToSql(Field field) {
		// Passes the field's type code and options to the overload below.
		return translateFieldToSql(field.getFieldType(), field.getOptions());
	}

	/**
	 * Translate {@link Field} to {@link Types}.
	 */
	protected int translateFieldToSql(char fieldType, Properties options) {
		// Maps each field type code to the SQL type used when binding parameters; codes that are
		// not listed are rejected.
		switch (fieldType) {
		case 'A':
			return Types.VARBINARY;
		case 'B':
			return Types.TINYINT;
		case 'D':
			return Types.DOUBLE;
		case 'F':
			return Types.FLOAT;
		case 'I':
			return Types.INTEGER;
		case 'L':
			return Types.BIGINT;
		case 'N':
			return Types.NUMERIC;
		case 'S':
			return Types.SMALLINT;
		case 'T':
			// Only the presence of the "FieldNString" key matters, not its value; for 'T', options
			// must be non-null.
			return options.containsKey("FieldNString") ? Types.NVARCHAR : Types.VARCHAR;
		case 'b':
			return Types.BOOLEAN;
		case 'p':
			return Types.TIMESTAMP;
		default:
			throw new IllegalArgumentException("FieldType=" + fieldType);
		}
	}

	/**
	 * Translate {@link com.quaredex.igate.message.Record} to {@link MapSqlParameterSource}.
	 */
	protected MapSqlParameterSource translateToSqlParameterSource(com.quaredex.igate.message.Record record)
			throws IGateException {
		MapSqlParameterSource source = new MapSqlParameterSource();
		if (null != record) {
			// Numeric values are unwrapped with toNumber so that JDBC receives a plain Number,
			// bound with the SQL type of the field's code.
			for (int size = record.getSize(), i = 0; size > i; ++i) {
				com.quaredex.igate.message.Field field = record.getField(i);
				Object value = field.getValue();
				source.addValue(field.getId(), value instanceof Numeric ? ((Numeric) value).toNumber() : value,
						translateFieldToSql(field.getType(), field.getFieldOptions()));
			}
		}
		return source;
	}

	/**
	 * Convert {@link MapSqlParameterSource} to {@link String}.
	 */
	protected String toString(MapSqlParameterSource source) {
		// Values are joined by commas in the order the source's map returns them. Strings are
		// quoted and Java-escaped, byte arrays appear as "..." and nulls as "null". For a string x
		// and then a null, the result is "x" in quotes followed by ,null.
		StringBuffer sb = new StringBuffer();
		for (Object value : source.getValues().values()) {
			if (null == value) {
				sb.append(',').append("null");
			} else if (value instanceof String) {
				sb.append(',').append('"').append(StringEscapeUtils.escapeJava((String) value)).append('"');
			} else if (value instanceof byte[]) {
				sb.append(',').append("...");
			} else {
				sb.append(',').append(value);
			}
		}
		// Each value adds at least two characters, so the leading comma is stripped whenever
		// anything was appended; an empty source gives "".
		return 1 < sb.length() ? sb.substring(1) : "";
	}

	/**
	 * Convert {@link MapSqlParameterSource} array to {@link String}.
	 */
	protected String toString(MapSqlParameterSource[] source) {
		// Each parameter source is rendered on its own line, and the leading newline is removed.
		StringBuffer sb = new StringBuffer();
		for (MapSqlParameterSource value : source) {
			sb.append('\n').append(toString(value));
		}
		return 1 < sb.length() ? sb.substring(1) : "";
	}

	/**
	 * Translate {@link ResultSet} to {@link Map}.
	 */
	protected Map<String, Object> translateResultToMap(Record record, String queryId, boolean logging, ResultSet rs)
			throws SQLException {
		// Columns are read by position: the n-th record field reads column n+1, so the field order
		// must match the SELECT column order.
		List<Field> fields = record.getFields();
		Map<String, Object> result = new HashMap<String, Object>();
		int idx = 0;
		StringBuffer sb = logging ? new StringBuffer() : null;
		for (Field field : fields) {
			switch (field.getFieldType()) {
			case 'A': {
				result.put(field.getPk().getFieldId(), rs.getBytes(idx + 1));
				break;
			}
			case 'B': {
				// Primitive getters return 0 or false for SQL NULL, so wasNull is checked to store
				// null instead of a false zero. The same pattern is used in the primitive cases
				// below.
				byte tmp = rs.getByte(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'D': {
				double tmp = rs.getDouble(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'F': {
				float tmp = rs.getFloat(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'I': {
				int tmp = rs.getInt(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'L': {
				long tmp = rs.getLong(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'N': {
				// Object getters such as getBigDecimal already return null for SQL NULL, so they
				// need no wasNull check.
				result.put(field.getPk().getFieldId(), rs.getBigDecimal(idx + 1));
				break;
			}
			case 'S': {
				short tmp = rs.getShort(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'T': {
				result.put(field.getPk().getFieldId(), rs.getString(idx + 1));
				break;
			}
			case 'b': {
				boolean tmp = rs.getBoolean(idx + 1);
				result.put(field.getPk().getFieldId(), rs.wasNull() ? null : tmp);
				break;
			}
			case 'p': {
				result.put(field.getPk().getFieldId(), rs.getTimestamp(idx + 1));
				break;
			}
			}
			// The logged value is read back from the map, so it reflects the null substitution
			// made above.
			if (logging) {
				Object value = result.get(field.getPk().getFieldId());
				if (null == value) {
					sb.append(',').append("null");
				} else if (value instanceof String) {
					sb.append(',').append('"').append(StringEscapeUtils.escapeJava((String) value)).append('"');
				} else if (value instanceof byte[]) {
					sb.append(',').append("...");
				} else {
					sb.append(',').append(value);
				}
			}
			// idx advances for every field, including codes without a case, which keeps the column
			// positions aligned.
			++idx;
		}
		if (logging) {
			MessageLog.debug(logger, "DGRT0199", "[DGRT0199] result of the query {0} : {1}",
					new Object[] { queryId, 1 < sb.length() ? sb.substring(1) : "" });
		}
		return result;
	}

	/**
	 * Translate {@link ResultSet} to {@link com.quaredex.igate.message.Record}.
	 */
	protected void translateResultToRecord(com.quaredex.igate.message.Record record, String queryId, boolean logging,
			ResultSet rs) throws IGateException, SQLException {
		StringBuffer sb = logging ? new StringBuffer() : null;
		// Uses the same positional mapping: field i is read from column i+1.
		for (int size = record.getSize(), i = 0; size > i; ++i) {
			com.quaredex.igate.message.Field field = record.getField(i);
			switch (field.getType()) {
			case 'A': {
				field.setValue(rs.getBytes(i + 1));
				break;
			}
			case 'B': {
				byte tmp = rs.getByte(i + 1);
				// For primitive types, SQL NULL leaves the field's current value as it is instead
				// of setting a value.
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'D': {
				double tmp = rs.getDouble(i + 1);
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'F': {
				float tmp = rs.getFloat(i + 1);
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'I': {
				int tmp = rs.getInt(i + 1);
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'L': {
				long tmp = rs.getLong(i + 1);
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'N': {
				field.setValue(rs.getBigDecimal(i + 1));
				break;
			}
			case 'S': {
				short tmp = rs.getShort(i + 1);
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'T': {
				field.setValue(rs.getString(i + 1));
				break;
			}
			case 'b': {
				boolean tmp = rs.getBoolean(i + 1);
				if (!rs.wasNull()) {
					field.setValue(tmp);
				}
				break;
			}
			case 'p': {
				field.setValue(rs.getTimestamp(i + 1));
				break;
			}
			}
			if (logging) {
				// wasNull refers to the column just read, so a NULL column is logged as null even
				// when the field keeps an earlier value.
				Object value = rs.wasNull() ? null : field.getValue();
				if (null == value) {
					sb.append(',').append("null");
				} else if (value instanceof String) {
					sb.append(',').append('"').append(StringEscapeUtils.escapeJava((String) value)).append('"');
				} else if (value instanceof byte[]) {
					sb.append(',').append("...");
				} else {
					sb.append(',').append(value);
				}
			}
		}
		if (logging) {
			MessageLog.debug(logger, "DGRT0199", "[DGRT0199] result of the query {0} : {1}",
					new Object[] { queryId, 1 < sb.length() ? sb.substring(1) : "" });
		}
	}
}
