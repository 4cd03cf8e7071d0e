/*
 * Prepares the table context for a table-based batch run and stores it in the transaction context
 * for later activities such as LoggingBatch. When params[1] is true (extract side), it analyzes
 * the interface's table meta, resolves the fetch size and restores a saved checkpoint when
 * required. It also ensures a TID and marks the adapter as table-begun. Otherwise (load side), it
 * reuses or creates the load context for the service and records the service id as SID.
 */
package com.quaredex.igate.activity.adapter.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.repository.log.InterfaceCheckPoint;
import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.database.TableContext;
import org.springframework.util.SerializationUtils;
import com.quaredex.igate.util.TableUtils;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import java.util.UUID;

import org.springframework.orm.hibernate5.HibernateTemplate;

public class AnalyzeTableMeta extends AbstractActivity {

	/**
	 * Log-database template used here only to read the saved InterfaceCheckPoint row.
	 */
	protected final HibernateTemplate logTemplate = (ExtendedHibernateTemplate) Context.getApplicationContext().getBean("logTemplate");

	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public AnalyzeTableMeta(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	// AdapterParameter adapterParam, boolean isExtract
	@Override
	public int execute(Object... params) throws Exception {
		TableContext tableContext = new TableContext();

		AdapterParameter adapterParam = (AdapterParameter) params[0];

		if ((Boolean) params[1]) {// extract
			Interface interfaceMeta = adapterParam.getInterface();

			tableContext.tableMeta = TableUtils.SINGLETON.analyzeTableMeta(interfaceMeta, adapterParam, logger);

			// fetchSize
			tableContext.fetchSize = interfaceMeta.getProperty("table.fetch", -1);
			// A missing or non-positive interface setting falls back to the connector's
			// table.fetch, default 1000; e.g. interface -1 with no connector value gives 1000.
			if (0 >= tableContext.fetchSize) {
				tableContext.fetchSize = ((AbstractConnector) adapterParam.getConnector()).getProperty("table.fetch", 1000);
			}

			InterfaceCheckPoint dataTransactionPoint = null;
			// The checkpoint row is read only when the table meta has no result and the interface
			// is scheduled as 'D', or the request is a ReservedSchedule carrying an exception
			// time.
			if ((null == tableContext.tableMeta.result) //
				&& (('D' == interfaceMeta.getScheduleType()) //
					|| ((adapterParam.getRequestData() instanceof ReservedSchedule) && (null != ((ReservedSchedule) adapterParam.getRequestData())
						.getExceptionDateTime())))) {
				dataTransactionPoint = (InterfaceCheckPoint) logTemplate.get(InterfaceCheckPoint.class, interfaceMeta.getInterfaceId());
			}

			if (null != dataTransactionPoint) {
				tableContext.checkPoint = (Object[]) SerializationUtils.deserialize(dataTransactionPoint.getCheckPoint());
				if ('D' == interfaceMeta.getScheduleType()) {
					// For 'D' schedules the last checkpoint element is read as the deferred
					// sequence, converted to long from any Number.
					tableContext.deferredSequence = ((Number) tableContext.checkPoint[tableContext.checkPoint.length - 1]).longValue();
				}
			} else {
				// Without a checkpoint row the context is flagged wasLatency.
				tableContext.wasLatency = true;
			}

			tableContext.createdTime = System.currentTimeMillis();
			transactionContextBean.setContext("-Extract-Table-Context", tableContext);

			// An existing TID is kept; a random UUID is set only when none is present.
			if (null == TransactionContext.getValue("TID", null)) {
				transactionContextBean.setValue("TID", UUID.randomUUID().toString());
			}

			adapterParam.setTableBegin(true);
		} else {
			// A load context already stored in this transaction is reused, so the service table
			// meta is analyzed only when none exists.
			TableContext table = (TableContext) transactionContextBean.getContext("-Load-Table-Context");
			if (table != null) {
				tableContext = table;
			} else {
				tableContext.tableMeta = TableUtils.SINGLETON.analyzeTableMeta(adapterParam.getService(), adapterParam, logger);
			}

			transactionContextBean.setValue("SID", adapterParam.getService().getServiceId());
			transactionContextBean.setContext("-Load-Table-Context", tableContext);
		}

		return 0;
	}

}
