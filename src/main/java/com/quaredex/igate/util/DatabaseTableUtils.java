/*
 * Static helpers for database-table adapters: they build a value-object message converter, find
 * which columns of a message array are keys, flag and command, build a transaction id from the
 * last row's key values, and create and save transaction log entries. The static methods reach the
 * Spring-injected Hibernate template and instance id through the static instance, so it must be
 * set before the logging methods are called. The key indices from analyzeDatabaseTable are the
 * ones makeDataTrancationId reads.
 */
package com.quaredex.igate.util;

import com.quaredex.igate.connector.database.DatabaseTableValue;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.log.DataTransactionLog;
import com.quaredex.igate.repository.log.DataTransactionLogPK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;

public class DatabaseTableUtils {

	@Autowired
	@Qualifier("logTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	/**
	 * Shared handle that lets the static methods reach the injected fields;
	 * saveDataTransactionLogging and crateDataTransactionLog throw NullPointerException while it
	 * is null.
	 */
	protected static DatabaseTableUtils instance;

	public static final String KEY = "table.key";

	public static final String DATE = "table.date";

	public static final String SEQ = "table.seq";

	public static final String FLAG = "table.flag";

	public static final String COMMAND = "table.command";

	/**
	 * Builds a fresh Adapter whose only property, "converter.message", names
	 * ValueObjectMessageConverter, so the factory is asked for that converter type.
	 */
	public static MessageConverter createDatabaseTableMessageConverter() throws IGateException {
		Adapter adapter = new Adapter();
		adapter.setAdapterProperty(new HashMap<>());
		AdapterProperty adapterProperty = new AdapterProperty();
		adapterProperty.setPk(new AdapterPropertyPK(adapter.getAdapterId(), "converter.message"));
		adapterProperty.setPropertyValue(ValueObjectMessageConverter.class.getName());
		adapter.getAdapterProperty().put(adapterProperty.getPk(), adapterProperty);
		return MessageBeans.SINGLETON.createMessageConverter(adapter, null);
	}

	/**
	 * The scan makes one pass; flag and command keep the last matching index, or -1 if none
	 * matches.
	 */
	public static DatabaseTableValue analyzeDatabaseTable(Array array, char scheduleType) throws IGateException {
		int cols = array.getSize();
		List<Field> columns = new ArrayList<>();
		LinkedList<Integer> keys = new LinkedList<>();
		int flag = -1;
		int command = -1;
		for (int idx = 0; cols > idx; idx++) {
			Field field = array.getField(idx);
			Properties fieldOptions = field.getFieldOptions();
			// Date-based schedules key on date/sequence columns, others on key columns
			switch (scheduleType) {
			// With 'D', DATE or SEQ columns become keys, in column order.
			case 'D':
				if (fieldOptions.containsKey(DATE) || fieldOptions.containsKey(SEQ))
					keys.add(idx);
				break;
			// Any other schedule type uses KEY columns; for example, options {key}, {}, {flag}
			// give keys [0], flag 2 and command -1.
			default:
				if (fieldOptions.containsKey(KEY))
					keys.add(idx);
			}
			// A column marked both FLAG and COMMAND counts only as the flag.
			if (fieldOptions.containsKey(FLAG))
				flag = idx;
			else if (fieldOptions.containsKey(COMMAND))
				command = idx;
			columns.add(field);
		}
		return new DatabaseTableValue(columns, keys.stream().mapToInt(v -> v).toArray(), flag, command);
	}

	/**
	 * The status is set on the caller's object inside the session callback, then saveOrUpdate
	 * inserts or updates it by its primary key.
	 */
	public static void saveDataTransactionLogging(DataTransactionLog dataTransactionLog, String status) {
		instance.hibernateTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException {
				dataTransactionLog.setStatus(status);
				session.saveOrUpdate(dataTransactionLog);
				return null;
			}
		});
	}

	public static DataTransactionLog crateDataTransactionLog(String currentDate, String dataTrancationId, String adapterId, String interfaceId) {
		// A null id means no log entry, so callers get null and must skip saving.
		if (dataTrancationId == null)
			return null;
		DataTransactionLog dataTransactionLog = new DataTransactionLog();
		dataTransactionLog.setPk(new DataTransactionLogPK());
		dataTransactionLog.getPk().setTransactionDate(currentDate);
		dataTransactionLog.getPk().setTransactionId(dataTrancationId);
		dataTransactionLog.setAdapterId(adapterId);
		dataTransactionLog.setInterfaceId(interfaceId);
		dataTransactionLog.setInstanceId(instance.iGateInstance.getInstanceId());
		return dataTransactionLog;
	}

	/**
	 * The id is interfaceId_date followed by each key value; for example, interface "IF1", date
	 * "D" and key values "A" and "7" give "IF1_D_A_7".
	 */
	public static String makeDataTrancationId(String interfaceId, DatabaseTableValue databaseTableValue, Record lastRow, String date) throws IGateException {
		StringBuffer sb = new StringBuffer();
		sb.append(interfaceId).append("_").append(date);
		for (int idx : databaseTableValue.keys) {
			sb.append("_").append(lastRow.getFieldValue(idx).toString());
		}
		return sb.toString();
	}
}
