/*
 * Prepares a TableContext for a table activity and stores it in the shared TransactionContextBean,
 * under "-Extract-Table-Context" when the call is for an interface and "-Load-Table-Context"
 * otherwise. On the extract side it analyzes the interface's table metadata, settles the fetch
 * size and, where a saved checkpoint exists in the log store, restores it so extraction can pick
 * up where it left off. The load side only analyzes the service's table metadata.
 */
package com.quaredex.igate.activity.data.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.repository.log.InterfaceCheckPoint;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.database.TableContext;
import com.quaredex.igate.util.TableUtils;
import org.springframework.util.SerializationUtils;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import org.springframework.orm.hibernate5.HibernateTemplate;

public class AnalyzeTableData extends AbstractActivity {
	
	protected TransactionContextBean transactionContextBean;
	
	protected HibernateTemplate logTemplate;

    public AnalyzeTableData(Activity meta) {
        super(meta);

		if (null == transactionContextBean) {
			transactionContextBean = TransactionContextBean.getInstance();
			// The log store template is looked up by the bean name "logTemplate" and must be an
			// ExtendedHibernateTemplate, or the cast fails.
			logTemplate = (ExtendedHibernateTemplate) Context.getApplicationContext().getBean("logTemplate");
		}
    }
    
    @Override
    public boolean isSingleton() {
    	return true;
    }

    @Override
    public int execute(Object... objData) throws Exception {
        // Callers pass the AdapterParameter at index 0 and a Boolean at index 1; a null Boolean
        // fails when unboxed below.
        AdapterParameter interfaceParameter = (AdapterParameter) objData[0];
        Boolean isInterface = (Boolean) objData[1];
        AbstractConnector connector = (AbstractConnector) interfaceParameter.getConnector();
        TableContext tableContext = new TableContext();
        
        if (isInterface) {
        	interfaceParameter.setValue("table.position", "B");
			Interface interfaceMeta = interfaceParameter.getInterface();
        	tableContext.tableMeta = TableUtils.SINGLETON.analyzeTableMeta(interfaceMeta, interfaceParameter, logger);
        	tableContext.fetchSize = interfaceMeta.getProperty("table.fetch", -1);
        	// Falls back to the connector when the interface value is missing (-1) or
        	// non-positive; for example, 0 on the interface and nothing on the connector gives
        	// 1000.
        	if (0 >= tableContext.fetchSize)
        		tableContext.fetchSize = connector.getProperty("table.fetch", 1000);
			// A checkpoint keyed by interface id is read for 'D' schedules, or when
			// "table.continue" is unset or true.
			InterfaceCheckPoint dataTransactionPoint =
					'D' == interfaceMeta.getScheduleType()
				||	interfaceMeta.getProperty("table.continue", true)
						? (InterfaceCheckPoint) logTemplate.get(InterfaceCheckPoint.class, interfaceMeta.getInterfaceId())
						: null;
			if (null != dataTransactionPoint) {
	        	tableContext.checkPoint = (Object[]) SerializationUtils.deserialize(dataTransactionPoint.getCheckPoint());
				if ('D' == interfaceMeta.getScheduleType())
		        	tableContext.deferredSequence = ((Number) tableContext.checkPoint[tableContext.checkPoint.length - 1]).longValue();
			} else {
				// No saved checkpoint means a fresh start, flagged as wasLatency.
				tableContext.wasLatency = true;
			}
			transactionContextBean.setContext("-Extract-Table-Context", tableContext);
        } else {
        	tableContext.tableMeta = TableUtils.SINGLETON.analyzeTableMeta(interfaceParameter.getService(), interfaceParameter, logger);
			transactionContextBean.setContext("-Load-Table-Context", tableContext);
        }
        
        return 0;
    }

}
