/*
 * Builds the service request record for an online call from incoming records and returns it
 * through args[0]. args[1] is the AdapterParameter, args[2] the InterfaceService, and any later
 * entries are source records. A header is created and mapped from those records. When at least one
 * source record exists, a body individual is added and filled by a plain copy, or by a configured
 * mapping when a request mapping id is set. The transaction "SID" is switched to the service id
 * for the call and restored in finally.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.imanager.message.MessageLog;

public class MappingOnlineRequest extends AbstractActivity {
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();
	
	public MappingOnlineRequest(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
	
	@Override
	public int execute(Object... args) throws IGateException {
		AdapterParameter adapterParameter = (AdapterParameter)args[1];
		InterfaceService interfaceService = (InterfaceService)args[2];
		// args.length must be at least 3; with 5 args this array holds the 2 records from args[3]
		// and args[4].
		Record[] requestRecords = new Record[args.length-3];
		System.arraycopy(args, 3, requestRecords, 0, requestRecords.length);
		
		Interface interfaceMeta = adapterParameter.getInterface();
		Service serviceMeta = MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());
		MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter((Adapter)MessageBeans.SINGLETON.adapterManager.get(serviceMeta.getAdapterId()), null);

		String orgServiceId = transactionContextBean.setValue("SID", serviceMeta.getServiceId());
		try {
			transactionContextBean.setContext("-Activity-GetInterfaceProperty", interfaceMeta);
			transactionContextBean.setContext("-Activity-GetServiceProperty", serviceMeta);
			
			/* make header */
			Record target = MessageBeans.SINGLETON.messageBuilder.createServiceRequestHeader(messageConverter, requestRecords, serviceMeta, logger);
			if(null != target) {
				MessageBeans.SINGLETON.messageBuilder.mappingRequestHeader(target, requestRecords, interfaceMeta, serviceMeta, logger);
			}

			// True only when at least one source record was passed.
			if(3 < args.length) { /* option - add 1 individual */
				Individual[] sourceIndividuals = new Individual[requestRecords.length];
				// The source individual comes from the first individual of the first source
				// record.
				sourceIndividuals[0] = ((RecordImpl)requestRecords[0]).getIndividuals().iterator().next();

				// The result is stored in both the local and args[0], which is how the caller
				// receives the built record.
				args[0] = target = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(target, messageConverter, serviceMeta, logger);
				
				Individual targetIndividual = MessageBeans.SINGLETON.messageBuilder.getServiceRequestIndividual(target, messageConverter, serviceMeta);
				
				// A null mapping id selects a field copy instead of a mapping run.
				if(null == interfaceService.getRequestMappingId()) {	
					MessageBeans.SINGLETON.messageBuilder.copyServiceRequest(target, targetIndividual, requestRecords, sourceIndividuals, interfaceMeta, serviceMeta, logger);
				} else {
					MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(target, targetIndividual, requestRecords, sourceIndividuals, interfaceService.getRequestMappingId(), interfaceMeta, serviceMeta, logger);
				}
			} else {
				// With no source records, the caller gets the header-only target, which may be
				// null.
				args[0] = target;
			}
			
			// The trace dump reads args[0], so it shows the record handed back to the caller.
			if(logger.isTraceEnabled()) {
				StringBuffer stringBuffer = new StringBuffer(serviceMeta.getServiceId() + " Request");
				((RecordImpl)args[0]).dump(stringBuffer, "\n", false);
				MessageLog.trace(logger, "DGAT0012", "[DGAT0012] mapped result : {0}", new Object[] { stringBuffer.toString() });
			}
		} finally {
			transactionContextBean.setValue("SID", orgServiceId);
		}
		
		return 0;
	}
}
