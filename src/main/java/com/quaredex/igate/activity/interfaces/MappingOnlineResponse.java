/*
 * Builds the online response record for a request, turning each individual of the first incoming
 * record into one response individual. Each response individual is either copied across or filled
 * by the response mapping rules of its service. execute reads the adapter parameter from args[1],
 * the request interface service from args[2] and the records from args[3] onward, and leaves the
 * response in args[0]. While an individual is handled, the SID value and the interface and service
 * properties in the transaction context point at that individual's service, and SID is restored
 * after each one. A response header is created once, before any individual is added.
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.MappingEngine;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetail;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.imanager.message.MessageLog;

public class MappingOnlineResponse extends AbstractActivity {
	/**
	 * Context bean used to set the SID value and the "-Activity-Get..." properties read by the
	 * message builder and mapping calls; the activity reports itself as a singleton, and all
	 * per-call data in execute is held in locals.
	 */
	protected final TransactionContextBean transactionContextBean;

	public MappingOnlineResponse(Activity activity) {
		super(activity);
		transactionContextBean = TransactionContextBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {
		// args[0] is the output slot and args[1] and args[2] are fixed inputs. Everything from
		// args[3] on is copied into records, so five args give records[0] = args[3] and records[1]
		// = args[4].
		AdapterParameter adapterParameter = (AdapterParameter) args[1];
		InterfaceService requestService = (InterfaceService) args[2];
		Record[] records = new Record[args.length - 3];
		System.arraycopy(args, 3, records, 0, records.length);
		Interface requestInterface = adapterParameter.getInterface();
		Service requestServiceProperty = MessageBeans.SINGLETON.serviceManager.get(requestService.getPk().getServiceId());
		// The converter is built with the adapter and no data. It is only handed to the message
		// builder to find interfaces and to build the header and individuals.
		MessageConverter messageConverter = MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(), null);

		// isArray turns true once any mapping rule call returns true, and then triggers
		// fixingArraySize at the end. responseRecordCount is the 1-based position of the current
		// individual and stays 0 when there is none.
		boolean isArray = false;
		Record responseRecord = null;
		int responseRecordCount = 0;
		// Only the individuals of records[0] drive the loop; all records are still passed to the
		// builder as mapping sources.
		if (3 < args.length) {
			// The array is as long as records, but only slot 0 is filled, with the current
			// individual, so each mapping pass sees just that one individual of records[0].
			Individual[] responseIndividuals = new Individual[records.length];
			for (Individual responseIndividual : ((RecordImpl) records[0]).getIndividuals()) {
				responseRecordCount++;
				responseIndividuals[0] = responseIndividual;

				InterfaceService responseService;
				Service responseServiceProperty;
				Interface responseInterface;

				// An individual that names its own serviceId is answered through that service's
				// interface and interface service; otherwise the request's interface and service
				// are reused.
				if (null != responseIndividual.serviceId) {
					responseServiceProperty = MessageBeans.SINGLETON.serviceManager.get(responseIndividual.serviceId);
					responseInterface = MessageBeans.SINGLETON.messageBuilder.findInterface(messageConverter, requestInterface, responseServiceProperty);
					responseService = responseInterface.getInterfaceService(responseIndividual.serviceId);
				}
				else {
					responseInterface = requestInterface;
					responseServiceProperty = requestServiceProperty;
					responseService = requestService;
				}

				// The previous SID is read here and put back in the finally, so one individual's
				// service switch does not carry over to the next individual or to the caller.
				String oldServceId = TransactionContext.getValue("SID", (String) null);
				try {
					// The header is built only on the first individual, under the request
					// service's context, before that individual's own context is set below.
					if (1 == responseRecordCount) {
						this.transactionContextBean.setValue("SID", requestServiceProperty.getServiceId());
						this.transactionContextBean.setContext("-Activity-GetInterfaceProperty", requestInterface);
						this.transactionContextBean.setContext("-Activity-GetServiceProperty", requestServiceProperty);
						// args[0] is set to each record the builder returns, so the caller always
						// finds the latest response there.
						args[0] = responseRecord = MessageBeans.SINGLETON.messageBuilder.createInterfaceResponseHeader(messageConverter, records, requestInterface, logger);
						if (null != responseRecord) {
							MessageBeans.SINGLETON.messageBuilder.mappingResponseHeader(responseRecord, records, requestInterface, requestServiceProperty, logger);
						}
					}

					this.transactionContextBean.setValue("SID", responseServiceProperty.getServiceId());
					this.transactionContextBean.setContext("-Activity-GetInterfaceProperty", responseInterface);
					this.transactionContextBean.setContext("-Activity-GetServiceProperty", responseServiceProperty);

					// Each target form gets its own response individual and its own copy or
					// mapping pass; with no target forms a single pass runs with a null form.
					if (null != responseIndividual.targetForms) {
						for (String targetForm : responseIndividual.targetForms) {
							args[0] = responseRecord = MessageBeans.SINGLETON.messageBuilder.addInterfaceResponseIndividual(responseRecord, messageConverter, responseInterface, responseServiceProperty,
															responseRecordCount, targetForm, logger);
							Individual targetIndividual = MessageBeans.SINGLETON.messageBuilder.getInterfaceResponseIndividual(responseRecord, messageConverter, responseInterface, responseServiceProperty,
															responseRecordCount, targetForm);

							// With no response mapping id, or no mapping found for it, the
							// individual is copied as is.
							Mapping mapping = (null != responseService.getResponseMappingId() ? MappingEngine.getMapping(responseService.getResponseMappingId()) : null);
							if (null == mapping) {
								MessageBeans.SINGLETON.messageBuilder.copyInterfaceResponse(responseRecord, targetIndividual, records, responseIndividuals, responseInterface, responseServiceProperty,
															responseRecordCount, targetForm, logger);
								// Skips the rule loop and moves on to the next target form.
								continue;
							}

							// Each mapping detail of this form is applied through its rule; a true
							// result marks the response as holding arrays.
							for (MappingDetail mappingDetail : MessageBeans.SINGLETON.messageBuilder.findMappingDetails(responseInterface, mapping, targetForm)) {
								if (MessageBeans.SINGLETON.messageBuilder.mappingInterfaceResponse(responseRecord, targetIndividual, records, responseIndividuals,
																MappingEngine.getMappingRule(mappingDetail.getPk()), responseInterface, responseServiceProperty,
																responseRecordCount, targetForm, logger)) {
									if (!isArray) {
										isArray = true;
									}
								}
							}
						}
					}
					else {
						// Same steps as the target-form branch, run once with a null form.
						args[0] = responseRecord = MessageBeans.SINGLETON.messageBuilder.addInterfaceResponseIndividual(responseRecord, messageConverter, responseInterface, responseServiceProperty,
														responseRecordCount, null, logger);
						Individual targetIndividual = MessageBeans.SINGLETON.messageBuilder.getInterfaceResponseIndividual(responseRecord, messageConverter, responseInterface, responseServiceProperty,
														responseRecordCount, null);

						Mapping mapping = (null != responseService.getResponseMappingId() ? MappingEngine.getMapping(responseService.getResponseMappingId()) : null);
						if (null == mapping) {
							MessageBeans.SINGLETON.messageBuilder.copyInterfaceResponse(responseRecord, targetIndividual, records, responseIndividuals, responseInterface, responseServiceProperty,
														responseRecordCount, null, logger);
						}
						else {
							for (MappingDetail mappingDetail : MessageBeans.SINGLETON.messageBuilder.findMappingDetails(responseInterface, mapping, null)) {
								if (MessageBeans.SINGLETON.messageBuilder.mappingInterfaceResponse(responseRecord, targetIndividual, records, responseIndividuals,
																MappingEngine.getMappingRule(mappingDetail.getPk()), responseInterface, responseServiceProperty,
																responseRecordCount, null, logger)) {
									if (!isArray) {
										isArray = true;
									}
								}
							}
						}
					}
				}
				finally {
					this.transactionContextBean.setValue("SID", oldServceId);
				}
			}
		}

		// Reached when no records were passed or records[0] had no individuals, so a bare header
		// is still built and mapped. Unlike on the first individual, args[0] here takes the value
		// returned by mappingResponseHeader.
		if (0 == responseRecordCount) {
			this.transactionContextBean.setValue("SID", requestServiceProperty.getServiceId());
			this.transactionContextBean.setContext("-Activity-GetInterfaceProperty", requestInterface);
			this.transactionContextBean.setContext("-Activity-GetServiceProperty", requestServiceProperty);
			args[0] = responseRecord = MessageBeans.SINGLETON.messageBuilder.createInterfaceResponseHeader(messageConverter, records, requestInterface, logger);
			if (null != responseRecord) {
				args[0] = MessageBeans.SINGLETON.messageBuilder.mappingResponseHeader(responseRecord, records, requestInterface, requestServiceProperty, logger);
			}
		}

		// Called once, after every individual has been mapped, on the final record in args[0].
		if (isArray) {
			MappingEngine.fixingArraySize((Record) args[0]);
		}

		// Traces the finished response, prefixed with the request interface id.
		if (logger.isTraceEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(requestInterface.getInterfaceId() + " Response");
			((RecordImpl) args[0]).dump(buffer, "\n", false);
			MessageLog.trace(logger, "DGAT0012", "[DGAT0012] mapped result : {0}", new Object[]{buffer.toString()});
		}

		return 0;
	}
}
