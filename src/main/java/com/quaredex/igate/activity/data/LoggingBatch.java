/*
 * Writes one batch log record to the log database when the log code matches the parameter's table
 * position. execute treats codes starting with "R" as extract codes, obtains or creates the
 * transaction id, filters on table position, builds the record with crateBatchLog, and adds the
 * table sequence and last-key string when row data is present. saveBatchLogging then stores the
 * record inside the "logTransactionTemplate" transaction through the "logTemplate" Hibernate
 * template, both fetched from the Spring context in the constructor. getBatchLog reads a record
 * back under a pessimistic read lock.
 */
package com.quaredex.igate.activity.data;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.database.sqlgenerator.TableMeta;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.database.TableContext;
import com.quaredex.igate.util.TableUtils;
import com.quaredex.igate.util.PatternUtils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class LoggingBatch extends AbstractActivity {
	protected HibernateTemplate hibernateTemplate;
	protected TransactionTemplate transactionTemplate;
	protected TransactionContextBean transactionContextBean;
	/**
	 * The default instance id for log records; crateBatchLog replaces it with the connector's
	 * instance id when a connector is present.
	 */
	protected String instanceId;

	public LoggingBatch(Activity activity) {
		super(activity);
		this.instanceId = IGateInstance.getInstance().getInstanceId();
		this.transactionContextBean = TransactionContextBean.getInstance();
		this.hibernateTemplate = (HibernateTemplate) Context.getApplicationContext().getBean("logTemplate");
		this.transactionTemplate = (TransactionTemplate) Context.getApplicationContext().getBean("logTransactionTemplate");
	}

	public boolean isSingleton() {
		return true;
	}

	public int execute(Object... args) throws Exception {

		AdapterParameter param = (AdapterParameter) args[0];
		String logCode = (String) args[1];
		Throwable throwable = (Throwable) args[2];
		boolean isExtract = true;
		// Any code not starting with "R" is handled as a non-extract code.
		if (!logCode.startsWith("R"))
			isExtract = false;

		String trancationId = (String) TransactionContextBean.getValue("TID", null);
		BatchLog batchLog = null;

		// With no TID in the context, a new UUID is generated and stored under "TID", so later
		// calls in the same transaction reuse it.
		if (trancationId == null) {
			trancationId = makeTrancationId(param.getInterface().getInterfaceId());
		}
		String tablePosition = param.getValueString("table.position");

		// An extract code runs only when the position equals the code minus its first character,
		// e.g. "R1" runs only at position "1". Every other code runs only at position "E". A
		// missing "table.position" would throw NullPointerException.
		if (isExtract) {
			if (!tablePosition.equals( logCode.substring(1))) {
				return 0;
			}
		} else {
			if (!tablePosition.equals("E"))
				return 0;
		}

		ValueArray rowList = (ValueArray) param.getRequestData();
		TableContext tableContext = TableUtils.SINGLETON.getTableMeta(param, isExtract, this.logger);
		TableMeta databaseTableValue = null;
		if (tableContext != null)
			databaseTableValue = tableContext.tableMeta;

		batchLog = crateBatchLog(logCode, trancationId, param, isExtract, throwable);

		if (rowList != null) {
			batchLog.setTableSequence(tableContext.deferredSequence);
			// The key is built from the key columns of the final row, each value prefixed with
			// "_", and the leading underscore is then cut off. For keys [ID, SEQ] with values 100
			// and 7, "_100_7" becomes "100_7".
			ValueObject lastRow = (ValueObject) rowList.get(rowList.size() - 1);
			String lastKey = "";
			if (databaseTableValue != null) {
				for (String key : databaseTableValue.keys) {
					if (this.logger.isDebugEnabled())
						this.logger.debug("Key[" + key + "] value[" + lastRow.get(key) + "]");
					lastKey = lastKey + "_" + lastRow.get(key);
				}
				batchLog.setTableLastKey(lastKey.substring(1));
				this.logger.debug("Logging TID[" + trancationId + "] lastKey[" + batchLog.getTableLastKey() + "]");
			}
		}
		saveBatchLogging(batchLog);
		return 0;
	}

	public Timestamp makeTimestamp(Date date, long current) {
		// A null date falls back to the supplied current time in milliseconds.
		return new Timestamp(null != date ? date.getTime() : current);
	}

	public BatchLog crateBatchLog(String logCode, String dataTrancationId, AdapterParameter adapterParameter, boolean isSource, Throwable t) {
		long current = System.currentTimeMillis();
		BatchLog batchLog = new BatchLog();
		// The primary key starts with a random UUID and no log date; the date is set further down
		// from the timestamps.
		batchLog.setPk(new LogPK(null, UUID.randomUUID().toString()));
		// The transaction id stored here comes from the "TID" value in TransactionContext.
		batchLog.setTransactionId((String) TransactionContext.getValue("TID", (String) null));
		batchLog.setLogCode(logCode);
		batchLog.setInstanceId(this.instanceId);
		batchLog.setAdapterId(adapterParameter.getAdapterId());
		Connector connector = adapterParameter.getConnector();
		if (null != connector) {
			batchLog.setInstanceId(connector.getIGateInstanceId());
			batchLog.setConnectorId(connector.getId());
		}
		batchLog.setSessionId(adapterParameter.getSessionId());
		batchLog.setRemoteAddr(adapterParameter.getRemoteAddr());
		// Source (extract) logs record the interface id; other logs record the service id.
		if (isSource) {
			batchLog.setInterfaceServiceId((adapterParameter.getInterface().getInterfaceId()));
		} else {
			batchLog.setInterfaceServiceId((adapterParameter.getService().getServiceId()));
		}
		// An exception already on the parameter takes precedence over the one passed in.
		// IGateException supplies its code and message, and any other throwable is recorded
		// through toString.
		Throwable throwable = (null != adapterParameter.getException()) ? adapterParameter.getException() : t;
		if (null != throwable) {
			if (throwable instanceof IGateException) {
				batchLog.setExceptionCode(((IGateException) throwable).code);
				batchLog.setExceptionMessage(throwable.getMessage());
			} else {
				batchLog.setExceptionMessage(throwable.toString());
			}
		}

		// A code whose remainder after the first character is "E" (e.g. "RE") marks an end log: it
		// is dated by the request end time and stores both timestamps. Other codes are dated by
		// the start time and store only the start.
		if (!logCode.substring(1).equals("E")) {
			batchLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(makeTimestamp(adapterParameter.getRequestStartTimestamp(), current)));
			batchLog.setStartTimestamp(makeTimestamp(adapterParameter.getRequestStartTimestamp(), current));
		} else {
			batchLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(makeTimestamp(adapterParameter.getRequestEndTimestamp(), current)));
			batchLog.setStartTimestamp(makeTimestamp(adapterParameter.getRequestStartTimestamp(), current));
			batchLog.setEndTimestamp(makeTimestamp(adapterParameter.getRequestEndTimestamp(), current));
		}
		return batchLog;
	}

	public BatchLog getBatchLog(final String currentDate, final String dataTrancationId) {
		// A null id returns null without querying; session.get also returns null when no record
		// exists.
		if (dataTrancationId == null) {
			return null;
		} else {
			final BatchLog batchLog = new BatchLog();
			batchLog.setPk(new LogPK(currentDate, dataTrancationId));

			BatchLog result = (BatchLog) hibernateTemplate.executeWithNativeSession(new HibernateCallback<BatchLog>() {
				public BatchLog doInHibernate(Session session) throws HibernateException {
					return (BatchLog) session.get(BatchLog.class, batchLog.getPk(), LockMode.PESSIMISTIC_READ);
				}
			});
			return result;
		}
	}

	public void saveBatchLogging(final BatchLog batchLog) {
		// saveOrUpdate runs inside the log transaction template, so the write commits or rolls
		// back with that transaction.
		this.transactionTemplate.execute(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				LoggingBatch.this.hibernateTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
					public Object doInHibernate(Session session) throws HibernateException {
						session.saveOrUpdate(batchLog);
						return null;
					}
				});
				return null;
			}
		});
	}

	public String makeTrancationId(String interfaceId) throws IGateException {
		// Creates a random UUID and stores it as the context's "TID" before returning it.
		String DataTransactionId = UUID.randomUUID().toString();
		transactionContextBean.setValue("TID", DataTransactionId);
		return DataTransactionId;
	}

}
