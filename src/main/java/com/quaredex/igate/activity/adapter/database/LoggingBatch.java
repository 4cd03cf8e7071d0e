/*
 * Writes batch log rows to the log database for table-based transfers. execute takes a log code,
 * the adapter parameters and an optional throwable. It skips the row when the fail-log limit is
 * reached, builds a BatchLog with ids, timing, exception details and the last table key, and saves
 * it in a log transaction. For codes ending in "E" it also forwards to the LoggingTrace activity.
 * Exceptions on this path are logged at debug level and passed to ExceptionManager.
 */
package com.quaredex.igate.activity.adapter.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.rule.activity.Activity;
import com.quaredex.igate.session.database.TableContext;
import com.quaredex.igate.util.PatternUtils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class LoggingBatch extends AbstractActivity {

	protected final HibernateTemplate hibernateTemplate = (HibernateTemplate) Context.getApplicationContext().getBean("logTemplate");

	protected final TransactionTemplate transactionTemplate = (TransactionTemplate) Context.getApplicationContext().getBean("logTransactionTemplate");

	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	protected final String instanceId = IGateInstance.getInstance().getInstanceId();

	/**
	 * Looked up once in the constructor; it stays null when the lookup fails, which stops trace
	 * forwarding.
	 */
	protected Activity loggingActivity;

	public LoggingBatch(com.quaredex.igate.repository.meta.Activity activity) {
		super(activity);
		try {
			loggingActivity = MessageBeans.SINGLETON.activityManager.getActivity("LoggingTrace");
		} catch (IGateException e) {
			logger.warn("Not Found LoggingTrace Activity");
		}
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... params) throws Exception {
		// params are [0] a two-letter log code such as "RB" or "SF", [1] the adapter parameters
		// and [2] an optional throwable that may be null.
		final String logCode = (String) params[0];
		AdapterParameter adapterParam = (AdapterParameter) params[1];
		Throwable t = (Throwable) params[2];
		try {
			if (isExceededLog(logCode, adapterParam)) {
				return 0;
			}

			BatchLog batchLog = createBatchLog(logCode, adapterParam, t);

			saveBatchLogging(batchLog);

			// Only codes whose second letter is "E" are forwarded; when the row holds an exception
			// code but no throwable was given, one is rebuilt from the saved code and message.
			if (loggingActivity != null && logCode.substring(1).equals("E")) { // success & fail case
				//오류시 필요한 exception을 꺼내서 넘어간다.
				if (batchLog.getExceptionCode() != null && t == null)
					t = new IGateException(batchLog.getExceptionCode(), batchLog.getExceptionMessage());

				loggingData(logCode, adapterParam, batchLog, t);
			} else {
				if (logger.isWarnEnabled())
					logger.warn("LoggingTrace Activity Not Exist");
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}

			ExceptionManager.handleException(e);
		}

		return 0;
	}

	protected void loggingData(String logCode, AdapterParameter adapterParameter, BatchLog batchLog, Throwable exception) {
		// Codes starting with "R" map to trace code "ITE" and all others to "STL"; trace failures
		// are only logged at warn level, so they do not affect the saved batch row.
		String tranLogCode = (logCode.substring(0, 1).equals("R")) ? "ITE" : "STL";
		try {
			Object[] requestParams = new Object[] { tranLogCode, adapterParameter, exception };
			loggingActivity.execute(requestParams);
		} catch (Throwable t) {
			if (logger.isWarnEnabled())
				logger.warn(t.getMessage(), t);
		}
	}

	/**
	 * Applies only to "SF". When IgtOption.BatchLog FailLog.Limit is positive, the
	 * BatchLog.SELECT_FAIL named query counts stored rows for this TID, code and service; e.g.
	 * limit 3 with 3 rows returns true and the row is skipped, while a limit of 0 turns the check
	 * off.
	 */
	protected boolean isExceededLog(String logCode, AdapterParameter adapterParam) {
		if (logCode.equals("SF")) {
			long skipCount = PropertyContext.getValue("IgtOption.BatchLog", "FailLog.Limit", 0L);
			if ((0L < skipCount) && (skipCount <= ((Number) hibernateTemplate.findByNamedQueryAndNamedParam(BatchLog.SELECT_FAIL, new String[] { "transactionId",
				"logCode", "interfaceServiceId" }, new Object[] { TransactionContext.getValue("TID", (String) null), logCode,
				adapterParam.getService().getServiceId() }).get(0)).longValue())) {
				return true;
			}
		}

		return false;
	}

	protected BatchLog createBatchLog(String logCode, AdapterParameter adapterParam, Throwable t) throws Exception {
		long current = System.currentTimeMillis();

		BatchLog batchLog = new BatchLog();
		// Each row gets a fresh UUID key, and the log date part of the key is filled in further
		// down from the timing branch.
		batchLog.setPk(new LogPK(null, UUID.randomUUID().toString()));

		batchLog.setTransactionId((String) TransactionContext.getValue("TID", (String) null));

		batchLog.setLogCode(logCode);

		batchLog.setInstanceId(instanceId);
		batchLog.setAdapterId(adapterParam.getAdapterId());
		Connector connector = adapterParam.getConnector();
		if (null != connector) {
			// A present connector overrides the local instance id with the connector's own.
			batchLog.setInstanceId(connector.getIGateInstanceId());
			batchLog.setConnectorId(connector.getId());
		}
		batchLog.setSessionId(adapterParam.getSessionId());
		batchLog.setRemoteAddr(adapterParam.getRemoteAddr());

		// The first letter picks the id: "R" stores the interface id and "S" the service id; any
		// other letter leaves it unset.
		switch (logCode.substring(0, 1)) {
			case "R":
				batchLog.setInterfaceServiceId(adapterParam.getInterface().getInterfaceId());
				break;
			case "S":
				batchLog.setInterfaceServiceId(adapterParam.getService().getServiceId());
				break;
		}

		setTableLastKey(batchLog, adapterParam);

		// An exception already on the adapter parameters wins over the passed throwable; an
		// IGateException keeps its code and message, any other throwable only its toString text.
		Throwable throwable = ((null != adapterParam.getException()) ? adapterParam.getException() : t);
		if (null != throwable) {
			if (throwable instanceof IGateException) {
				batchLog.setExceptionCode(((IGateException) throwable).code);
				batchLog.setExceptionMessage(throwable.getMessage());
			} else {
				batchLog.setExceptionMessage(throwable.toString());
			}
		} else if (logCode.equals("SE")) {
			// An "SE" row without a throwable copies code and message from an "SF" row of the same
			// TID and service, if one exists.
			setLoadingException(batchLog);
		}

		if (null != adapterParam.getScheduledTimestamp()) {
			batchLog.setScheduledTimestamp(new Timestamp(adapterParam.getScheduledTimestamp().getTime()));
		}

		// "B" uses the request start time, or now if absent, as start timestamp; "F" and "E" use
		// now as end timestamp. The same instant, formatted by PatternUtils.dateFormatConverter,
		// becomes the key's log date; other letters leave both unset.
		switch (logCode.substring(1)) {
			case "B":
				Timestamp timestamp = makeTimestamp(adapterParam.getRequestStartTimestamp(), current);
				batchLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timestamp));
				batchLog.setStartTimestamp(timestamp);
				break;
			case "F":
			case "E":
				timestamp = makeTimestamp(null, current);
				batchLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timestamp));
				batchLog.setEndTimestamp(timestamp);
				break;
		}

		return batchLog;
	}

	protected void setLoadingException(BatchLog batchLog) {
		DetachedCriteria criteria = DetachedCriteria.forClass(BatchLog.class);
		criteria.add(Restrictions.eq("transactionId", TransactionContext.getValue("TID", (String) null)));
		criteria.add(Restrictions.eq("logCode", "SF"));
		criteria.add(Restrictions.eq("interfaceServiceId", batchLog.getInterfaceServiceId()));

		// At most one matching row is fetched.
		List<BatchLog> list = (List<BatchLog>) hibernateTemplate.findByCriteria(criteria, -1, 1);
		if (!list.isEmpty()) {
			BatchLog exceptionLog = list.get(0);
			batchLog.setExceptionCode(exceptionLog.getExceptionCode());
			batchLog.setExceptionMessage(exceptionLog.getExceptionMessage());
		}
	}

	protected void setTableLastKey(BatchLog batchLog, AdapterParameter adapterParam) throws Exception {
		// Codes starting with "R" read the extract context and all others the load context, the
		// names AnalyzeTableMeta stores them under.
		TableContext tableContext = (TableContext) transactionContextBean.getContext(batchLog.getLogCode().substring(0, 1).equals("R") ? "-Extract-Table-Context" : "-Load-Table-Context");

		if ((null != tableContext) && (null != tableContext.tableMeta)) {
			ValueObject lastRow = null;
			// A ValueArray request contributes its last row, and an empty array leaves the key
			// unset; any other request data is cast to a single ValueObject.
			if (adapterParam.getRequestData() instanceof ValueArray) {
				ValueArray rowList = (ValueArray) adapterParam.getRequestData();
				if (rowList.size() > 0) {
					lastRow = (ValueObject) rowList.get(rowList.size() - 1);
				}
			} else {
				lastRow = (ValueObject) adapterParam.getRequestData();
			}

			if (lastRow != null) {
				StringBuffer lastKey = new StringBuffer();

				// Values are joined in table key order with a leading underscore that substring(1)
				// removes; e.g. keys [ID, SEQ] with values 7 and 3 give "7_3".
				for (String key : tableContext.tableMeta.keys) {
					lastKey.append('_').append(lastRow.get(key));
				}

				batchLog.setTableLastKey(lastKey.substring(1)); // lastKey
			}
		}
	}

	protected Timestamp makeTimestamp(Date date, long current) {
		// Falls back to the current time captured at the start of createBatchLog when no date is
		// given.
		return new Timestamp((null != date) ? date.getTime() : current);
	}

	protected void saveBatchLogging(final BatchLog batchLog) {
		// saveOrUpdate runs on the log template's native session inside a transaction opened by
		// logTransactionTemplate.
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
					@Override
					public Object doInHibernate(Session session) throws HibernateException {
						session.saveOrUpdate(batchLog);

						return null;
					}
				});

				return null;
			}
		});
	}

}
