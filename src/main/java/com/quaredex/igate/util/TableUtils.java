/*
 * Spring component that derives table layouts from record metadata and drives table extract, load
 * and result updates through TableOperator and a database-specific SqlGenerator. The extract-side
 * methods share a TableContext fetched from TransactionContextBean under "-Extract-Table-Context",
 * and loadRequest uses "-Load-Table-Context". That context carries the TableMeta, fetch size,
 * checkpoint and sequence-gap flags between calls. For 'D' schedules with no success-flag column,
 * extractRequest keeps only gap-free sequence runs. updateCheckPoint then stores the last row's
 * keys in a separate log transaction and waits once after a gap. SINGLETON is set when the
 * container calls initialize.
 */
package com.quaredex.igate.util;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.connector.database.IDatabaseConnector;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.database.sqlgenerator.SqlGenerator;
import com.quaredex.igate.database.sqlgenerator.SqlGeneratorFactory;
import com.quaredex.igate.database.sqlgenerator.TableMeta;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.IValue;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.log.InterfaceCheckPoint;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.database.TableContext;
import com.quaredex.igate.session.database.TableOperator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.SerializationUtils;

@Component
public class TableUtils {

	/**
	 * Field option names; the analyzeTableMeta methods test only whether an option is present,
	 * never its value.
	 */
	public static final String KEY = "table.key";
	public static final String SEQ = "table.seq";
	public static final String DATE = "table.date";
	public static final String FLAG_SUCCESS = "table.flag.success";
	public static final String FLAG_FAIL = "table.flag.fail";
	public static final String EXCLUDE = "table.exclude";
	public static final String COMMAND = "table.command";

	public static final char COMMAND_INSERT = 'I';
	public static final char COMMAND_UPDATE = 'U';
	public static final char COMMAND_DELETE = 'D';
	public static final char COMMAND_MERGE = 'M';

	/**
	 * Stays null until the container has built this bean and called initialize.
	 */
	public static TableUtils SINGLETON;

	@PostConstruct
	public void initialize() {
		SINGLETON = this;
	}

	@Autowired
	@Qualifier("logTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	@Qualifier("logTransactionTemplate")
	protected TransactionTemplate transactionTemplate;

	@Autowired
	protected TransactionContextBean transactionContextBean;

	/**
	 * Maps every field to its column name in fieldMap. 'B' and 'T' schedules split fields into KEY
	 * keys and other columns. 'D' also pulls out one DATE and one SEQ column, and the last such
	 * field wins.
	 */
	public TableMeta analyzeTableMeta(Interface interfaceMeta, final AdapterParameter adapterParameter, @SuppressWarnings("unused") 
			final Log logger) throws IGateException {
		ValueObjectMessageConverter messageConverter = new ValueObjectMessageConverter(adapterParameter.getAdapter(), null);
		RecordImpl record = messageConverter.createRecord(interfaceMeta.getRequestRecordId(), 'v');
		int cols = record.getSize();
		Map<String, Field> fieldMap = new HashMap<String, Field>();
		List<String> keys = new LinkedList<String>();
		List<String> columns = new LinkedList<String>();
		String result = null, command = null, keyDate = null, keySeq = null;
		char scheduleType = interfaceMeta.getScheduleType();
		for (int i = 0; cols > i; i ++) {
			Field field = record.getField(i);
			Properties fieldOptions = field.getFieldOptions();
			String columnName = getColumnName(field);
			fieldMap.put(columnName, field);
			// A schedule other than B, T or D leaves both lists empty; its fields are reachable
			// only through fieldMap.
			switch (scheduleType) {
			case 'B' :
			case 'T' :
				if (fieldOptions.containsKey(KEY)) {
					keys.add(columnName);
				} else {
					columns.add(columnName);
				};
				break;
			case 'D' :
				if (fieldOptions.containsKey(KEY)) {
					keys.add(columnName);
				} else if (fieldOptions.containsKey(DATE)) {
					keyDate = columnName;
				} else if (fieldOptions.containsKey(SEQ)) {
					keySeq = columnName;
				} else {
					columns.add(columnName);
				};
				break;
			}
			// A field marked both FLAG_SUCCESS and COMMAND counts only as the result column. When
			// several fields carry the same option, the last one wins.
			if (fieldOptions.containsKey(FLAG_SUCCESS)) {
				result = columnName;
			} else if (fieldOptions.containsKey(COMMAND)) {
				command = columnName;
			}
		}
		// Without a success column, a 'D' layout switches to sequence tracking. The declared keys
		// become columns, and keys become exactly [date, seq] in that order, which extractRequest
		// relies on when it takes the last key as the sequence. For example, ID(KEY), DT(DATE),
		// SQ(SEQ), V give keys [DT, SQ] and columns [V, ID].
		if ('D' == scheduleType && null == result) {
			columns.addAll(keys);
			keys.clear();
			keys.add(keyDate);
			keys.add(keySeq);
		}
		return new TableMeta(fieldMap, keys, columns, result, command);
	}

	public ValueArray extractRequest(AdapterParameter adapterParameter, TableOperator tableOperator, 
			@SuppressWarnings("unused") Log logger) throws Exception {
		Interface interfaceMeta = adapterParameter.getInterface();
		SqlGenerator sqlGenerator = SqlGeneratorFactory.getInstance(((IDatabaseConnector)(adapterParameter.getConnector())).getDatabaseName());
		TableContext tableContext = (TableContext)(transactionContextBean.getContext("-Extract-Table-Context"));
		// The select is limited to fetchSize and resumes after the stored position whenever
		// tableContext.checkPoint is set.
		ValueArray valueArray = tableOperator.extract(tableContext, sqlGenerator.generateSelect(interfaceMeta, adapterParameter, 
				tableContext.tableMeta, tableContext.fetchSize, null != tableContext.checkPoint));
		/* SEQUENCE */ if ('D' == interfaceMeta.getScheduleType() && null == tableContext.tableMeta.result) {
			String seqName = tableContext.tableMeta.keys.get(tableContext.tableMeta.keys.size() - 1);
			ValueArray valueArray2 = new ValueArray();
			for (Object object : valueArray) {
				ValueObject row = (ValueObject)object;
				// The sequence value must be a Number. It is looked up by column name in a row
				// keyed by field id, which works because getColumnName returns the id.
				long curr = ((Number)row.get(seqName)).longValue();
				if (tableContext.deferredSequence + 1 != curr && !tableContext.wasLatency) {
					tableContext.needLatency = true;
					break;
				} else {
					valueArray2.add(object);
					tableContext.deferredSequence = curr;
					tableContext.wasLatency = false;
				}
			}
			valueArray = valueArray2;
		}
		return valueArray;
	}

	/**
	 * Reads keys and then other columns from the current result-set row by column name and stores
	 * each value under its field id.
	 */
	public ValueObject convertToValueObject(TableMeta tableMeta, ResultSet rs) throws SQLException {
		ValueObject row = new ValueObject();
		for (String name : tableMeta.keys) {
			row.put(tableMeta.fieldMap.get(name).getId(), rs.getObject(name));
		}
		for (String name : tableMeta.columns) {
			row.put(tableMeta.fieldMap.get(name).getId(), rs.getObject(name));
		}
		return row;
	}

	public void updateCheckPoint(final AdapterParameter adapterParameter, @SuppressWarnings("unused") Log logger) throws Exception {
		final TableContext tableContext = (TableContext)(TransactionContextBean.getInstance().getContext("-Extract-Table-Context"));
		// Checkpoints are kept only for layouts without a success-flag column; otherwise the
		// method returns at once.
		if (null != tableContext.tableMeta.result) {
			return;
		}
		final ValueArray rowList = (ValueArray)(adapterParameter.getRequestData());
		// At table end a 'D' schedule saves the last row's keys when any rows came back. Any other
		// schedule deletes the interface's stored checkpoint row.
		if (adapterParameter.isTableEnd()) {
			if ('D' == adapterParameter.getInterface().getScheduleType()) {
				int size = rowList.size();
				if (size > 0) {
					ValueObject row = (ValueObject)(rowList.get(size - 1));
					// The checkpoint is the last row's key values in key order, e.g. [date, seq].
					// It is serialized and saved under the interface id with saveOrUpdate in its
					// own log transaction, separate from the data transaction.
					tableContext.checkPoint = new Object[tableContext.tableMeta.keys.size()];
					int i = 0;
					for (String key : tableContext.tableMeta.keys) {
						tableContext.checkPoint[i ++] = row.get(key);
					}
					final byte[] checkPoint = SerializationUtils.serialize(tableContext.checkPoint);
					transactionTemplate.execute(new TransactionCallback<Object>() {
						@Override
						public Object doInTransaction(TransactionStatus status) {
							InterfaceCheckPoint dataTransactionPoint = new InterfaceCheckPoint();
							dataTransactionPoint.setInterfaceId(adapterParameter.getInterface().getInterfaceId());
							dataTransactionPoint.setCheckPoint(checkPoint);
							hibernateTemplate.saveOrUpdate(dataTransactionPoint);
							return null;
						}
					});
				}
			} else {
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						InterfaceCheckPoint dataTransactionPoint = new InterfaceCheckPoint();
						dataTransactionPoint.setInterfaceId(adapterParameter.getInterface().getInterfaceId());
						hibernateTemplate.delete(dataTransactionPoint);
						return null;
					}
				});
			}
		} else {
			// A batch cut empty by a sequence gap leaves the stored checkpoint unchanged.
			if (0 < rowList.size()) {
				ValueObject row = (ValueObject)(rowList.get(rowList.size() - 1));
				tableContext.checkPoint = new Object[tableContext.tableMeta.keys.size()];
				int i = 0;
				for (String key : tableContext.tableMeta.keys) {
					tableContext.checkPoint[i ++] = row.get(key);
				}
				final byte[] checkPoint = SerializationUtils.serialize(tableContext.checkPoint);
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						InterfaceCheckPoint dataTransactionPoint = new InterfaceCheckPoint();
						dataTransactionPoint.setInterfaceId(adapterParameter.getInterface().getInterfaceId());
						dataTransactionPoint.setCheckPoint(checkPoint);
						hibernateTemplate.saveOrUpdate(dataTransactionPoint);
						return null;
					}
				});
			}
			// Waits once after a sequence gap for the interface's "table.latency" property,
			// defaulting to the connector read timeout in milliseconds. wasLatency then makes the
			// next extract accept the row after the gap.
			if (tableContext.needLatency) {
				Thread.sleep(adapterParameter.getInterface().getProperty("table.latency", 
						((AbstractConnector)(adapterParameter.getConnector())).getReadTimeout()));
				tableContext.needLatency = false;
				tableContext.wasLatency = true;
			}
		}
	}

	/**
	 * Ignores the schedule type. KEY fields become keys, and every other field not marked EXCLUDE
	 * becomes a column. The result and command columns are chosen as in the interface overload.
	 */
	public TableMeta analyzeTableMeta(Service serviceMeta, AdapterParameter adapterParameter, @SuppressWarnings("unused") Log logger) throws IGateException {
		ValueObjectMessageConverter messageConverter = new ValueObjectMessageConverter(adapterParameter.getAdapter(), null);
		RecordImpl record = messageConverter.createRecord(serviceMeta.getRequestRecordId(), 'v');
		int cols = record.getSize();
		Map<String, Field> fieldMap = new HashMap<String, Field>();
		List<String> keys = new LinkedList<String>();
		List<String> columns = new LinkedList<String>();
		String result = null, command = null;
		for (int i = 0; cols > i; i ++) {
			Field field = record.getField(i);
			Properties fieldOptions = field.getFieldOptions();
			String columnName = getColumnName(field);
			fieldMap.put(columnName, field);
			if (fieldOptions.containsKey(KEY)) {
				keys.add(columnName);
			} else if (!fieldOptions.containsKey(EXCLUDE)) {
				columns.add(columnName);
			}
			if (fieldOptions.containsKey(FLAG_SUCCESS)) {
				result = columnName;
			} else if (fieldOptions.containsKey(COMMAND)) {
				command = columnName;
			}
		}
		return new TableMeta(fieldMap, keys, columns, result, command);
	}

	/**
	 * Generates all four statements up front, with merge and its values left null when the
	 * generator has no merge support. TableOperator.load gets them with the request value, and
	 * whatever it returns becomes the response data.
	 */
	@SuppressWarnings("unused")
	public void loadRequest(AdapterParameter adapterParameter, TableOperator tableOperator, Log logger) throws Exception {
		Service serviceMeta = adapterParameter.getService();
		SqlGenerator sqlGenerator = SqlGeneratorFactory.getInstance(((IDatabaseConnector)(adapterParameter.getConnector())).getDatabaseName());
		TableContext tableContext = (TableContext)(transactionContextBean.getContext("-Load-Table-Context"));
		String insert = sqlGenerator.generateInsert(serviceMeta, tableContext.tableMeta);
		String update = sqlGenerator.generateUpdate(serviceMeta, tableContext.tableMeta);
		String delete = sqlGenerator.generateDelete(serviceMeta, tableContext.tableMeta);
		String merge;
		List<String> mergeValue;
		if (sqlGenerator.supportsMerge()) {
			merge = sqlGenerator.generateMergeSql(serviceMeta, tableContext.tableMeta);
			mergeValue = sqlGenerator.generateMergeValues(serviceMeta, tableContext.tableMeta);
		} else {
			merge = null;
			mergeValue = null;
		}
		adapterParameter.setResponseData(tableOperator.load(serviceMeta, tableContext, insert, update, delete, merge, 
				mergeValue, (IValue)(adapterParameter.getRequestData())));
	}

	/**
	 * Whether the adapter parameter carries an exception decides which result statement is
	 * generated; that statement is then applied to the response data.
	 */
	@SuppressWarnings("unused")
	public void updateResponse(AdapterParameter adapterParameter, TableOperator tableOperator, Log logger) throws Exception {
		Interface interfaceMeta = adapterParameter.getInterface();
		SqlGenerator sqlGenerator = SqlGeneratorFactory.getInstance(((IDatabaseConnector)(adapterParameter.getConnector())).getDatabaseName());
		TableContext tableContext = (TableContext)(transactionContextBean.getContext("-Extract-Table-Context"));
		tableOperator.updateResponse(tableContext, sqlGenerator.generateResult(interfaceMeta, tableContext.tableMeta, 
				null == adapterParameter.getException()), (IValue)adapterParameter.getResponseData());
	}

	/**
	 * Whether the extract has more rows: the table session marks the end when a fetch comes back
	 * short without a pending sequence gap.
	 */
	public boolean moreRequest(AdapterParameter adapterParameter, @SuppressWarnings("unused") Log logger) {
		return !adapterParameter.isTableEnd();
	}

	/**
	 * Returns the whole shared TableContext, not just its TableMeta; isExtract picks the extract
	 * or the load context.
	 */
	@SuppressWarnings("unused")
	public TableContext getTableMeta(AdapterParameter adapterParameter, boolean isExtract, Log logger) throws Exception {
		return (TableContext)(transactionContextBean.getContext(isExtract ? "-Extract-Table-Context" : 
			"-Load-Table-Context"));
	}

	/**
	 * Column names equal field ids. extractRequest and updateCheckPoint look up rows keyed by id
	 * using column names, so an override returning anything else breaks those lookups.
	 */
	protected String getColumnName(Field field) {
		return field.getId();
	}
}
