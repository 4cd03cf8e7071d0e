/*
 * Turns the first individual of an incoming online record into a single service request, either by
 * copying its fields or by running the request mapping. The composed value is stored as the
 * request data of a new AdapterParameter placed in args[0]. That parameter has no connector and is
 * marked as both the start and the end of a table, so one call forms a whole table. The SID value
 * and the interface and service properties are set for the mapping, and SID is restored in a
 * finally.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.IValue;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.imanager.message.MessageLog;

public class MappingOnlineToTable extends AbstractActivity {
	/**
	 * Context bean through which SID and the "-Activity-Get..." properties are set for the message
	 * builder.
	 */
	protected final TransactionContextBean transactionContextBean;

	public MappingOnlineToTable(Activity activity) {
		super(activity);
		transactionContextBean = TransactionContextBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		AdapterParameter adapterParameter = (AdapterParameter) args[1];
		InterfaceService requestService = (InterfaceService) args[2];
		// A new parameter built from the incoming one becomes the output in args[0].
		AdapterParameter adapterParameterTarget = new AdapterParameter(adapterParameter);
		args[0] = adapterParameterTarget;
		adapterParameterTarget.setConnector(null);
		// With both flags set, this request is the first and the last chunk at once.
		// MappingTableToFile, for example, writes both its header and its trailer in the same
		// call.
		adapterParameterTarget.setTableBegin(true);
		adapterParameterTarget.setTableEnd(true);
		Record[] records = new Record[args.length - 3];
		System.arraycopy(args, 3, records, 0, records.length);
		Interface requestInterface = adapterParameter.getInterface();
		Service requestServiceProperty = MessageBeans.SINGLETON.serviceManager.get(requestService.getPk().getServiceId());
		// The converter is bound to the request service's adapter with no data. The composed value
		// is read back from it after composeServiceRequest.
		MessageConverter messageConverter = new ValueObjectMessageConverter((Adapter) MessageBeans.SINGLETON.adapterManager.get(requestServiceProperty.getAdapterId()), null);

		// setValue returns the previous SID, which the finally puts back even if the mapping
		// throws.
		String oldServceId = (String) this.transactionContextBean.setValue("SID", requestServiceProperty.getServiceId());
		try {
			this.transactionContextBean.setContext("-Activity-GetInterfaceProperty", adapterParameter.getInterface());
			this.transactionContextBean.setContext("-Activity-GetServiceProperty", requestServiceProperty);

			Individual[] requestIndividuals = new Individual[records.length];
			// Only the first individual of records[0] is used, so records[0] must hold at least
			// one; the other slots stay null.
			requestIndividuals[0] = ((RecordImpl) records[0]).getIndividuals().iterator().next();

			// The request record is started from a null base for the request service.
			Record requestRecord = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(null, messageConverter, requestServiceProperty, logger);
			Individual requestIndividual = MessageBeans.SINGLETON.messageBuilder.getServiceRequestIndividual(requestRecord, messageConverter, requestServiceProperty);

			// With no request mapping id the fields are copied; otherwise the mapping named by
			// that id fills requestIndividual.
			if (null == requestService.getRequestMappingId()) {
				MessageBeans.SINGLETON.messageBuilder.copyServiceRequest(requestRecord, requestIndividual, records, requestIndividuals, requestInterface, requestServiceProperty, logger);
			}
			else {
				MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(requestRecord, requestIndividual, records, requestIndividuals, requestService.getRequestMappingId(), requestInterface,
												requestServiceProperty, logger);
			}

			// composeServiceRequest must run before getComposeValue, whose result becomes the
			// target's request data.
			messageConverter.composeServiceRequest(requestServiceProperty, requestRecord, logger);
			adapterParameterTarget.setRequestData(messageConverter.getComposeValue());

			if (logger.isTraceEnabled()) {
				// The trace casts the stored request data to IValue in order to dump it.
				MessageLog.trace(logger, "DGAT0012", "[DGAT0012] mapped result : {0}",
									new Object[]{requestServiceProperty.getServiceId() + " Request\n" + ((IValue) adapterParameterTarget.getRequestData()).dump(" ", "")});
			}
			
		}
		finally {
			this.transactionContextBean.setValue("SID", oldServceId);
		}

		return 0;
	}
}
