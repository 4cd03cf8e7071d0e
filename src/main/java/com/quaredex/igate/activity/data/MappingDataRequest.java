/*
 * Converts each incoming request row into the mapped service request format and returns the result
 * through args[0]. With no request mapping id, the incoming request data passes through unchanged.
 * Otherwise each row is first parsed into an interface Record using a converter for the receiving
 * adapter. Each Record is then turned into a fresh service record with the service adapter's
 * converter, mapped by the request mapping id and composed. The composed values are collected into
 * a ValueArray in input order.
 */
package com.quaredex.igate.activity.data;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class MappingDataRequest extends AbstractActivity {
	public MappingDataRequest(Activity activity) {
		super(activity);
	}

	public boolean isSingleton() {
		return true;
	}

	/**
	 * Expected args: [0] the output slot, [1] the AdapterParameter holding the rows, [2] the
	 * InterfaceService link.
	 */
	public int execute(Object... args) throws Exception {
		// Single-element arrays, reused on every iteration, because mappingServiceRequest takes
		// its sources as arrays.
		Record[] source = new Record[1];
		Individual[] sourceIndividuals = new Individual[1];

		AdapterParameter adapterParameter = (AdapterParameter) args[1];
		InterfaceService interfaceService = (InterfaceService) args[2];
		if (null == interfaceService.getRequestMappingId()) {

			args[0] = adapterParameter.getRequestData();

			return 0;
		}

		MessageConverter messageConverter = null;
		Interface interfaceMeta = adapterParameter.getInterface();

		List<Record> list = new ArrayList<>();

		ValueArray valueArray = (ValueArray) adapterParameter.getRequestData();

		for (Object row : valueArray) {
			list.add(MessageBeans.SINGLETON.createMessageConverter(adapterParameter.getAdapter(), row).parseInterfaceRequest(interfaceMeta, this.logger));
		}

		Service serviceMeta = (Service) MessageBeans.SINGLETON.serviceManager.get(interfaceService.getPk().getServiceId());
		// One converter for the service's adapter serves every row; getComposeValue is read right
		// after each compose, before the next row overwrites it.
		messageConverter = MessageBeans.SINGLETON.createMessageConverter((Adapter) MessageBeans.SINGLETON.adapterManager.get(serviceMeta.getAdapterId()), null);

		ValueArray targetArray = new ValueArray();
		for (Record row : list) {
			Record target = messageConverter.createRecord(serviceMeta.getRequestRecordId(), 'v');
			((RecordImpl) target).addIndividual("\\", "", serviceMeta.getRequestRecordId(), serviceMeta.getServiceId(), null);
			Individual targetIndividual = MessageBeans.SINGLETON.messageBuilder.getServiceRequestIndividual(target, messageConverter, serviceMeta);
			// Only the first individual of each parsed record is used as the mapping source.
			sourceIndividuals[0] = (Individual) ((RecordImpl) row).getIndividuals().iterator().next();
			source[0] = row;
			MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(target, targetIndividual, source, sourceIndividuals, interfaceService.getRequestMappingId(),
					interfaceMeta, serviceMeta, this.logger);
			messageConverter.composeServiceRequest(serviceMeta, target, this.logger);

			targetArray.add(messageConverter.getComposeValue());
		}

		args[0] = targetArray;
		return 0;
	}
}
