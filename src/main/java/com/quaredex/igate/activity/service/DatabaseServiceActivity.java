/*
 * Service activity for database adapters: it builds the adapter parameter by composing the request
 * record with a ValueObjectMessageConverter and always marks the response as not synchronous.
 * Sending raises the adapter event directly, while pushing goes through the parent. Both paths
 * clear the monitor service uuid in the transaction context first.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.valueobject.ValueObjectMessageConverter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;

public class DatabaseServiceActivity extends AbstractAdapterServiceActivity
{
	public DatabaseServiceActivity(Activity meta)
	{
		super(meta);
	}

	public boolean isSingleton()
	{
		return true;
	}

	/**
	 * The event is set to "request.write" and the composed value becomes the request data;
	 * isResponseSync is called last, so it sees the fully populated parameter.
	 */
	protected AdapterParameter makeAdapterParameter(Service serviceMeta, Record request) throws IGateException
	{
		AdapterParameter adapterParameter;
		MessageConverter messageConverter;
		
		adapterParameter = new AdapterParameter();
		adapterParameter.setAdapterId(serviceMeta.getAdapterId());
		adapterParameter.setAdapter((Adapter)MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()));
		adapterParameter.setAdapterEvent("request.write");
		adapterParameter.setService(serviceMeta);
		messageConverter = new ValueObjectMessageConverter(adapterParameter.getAdapter(), null);
		messageConverter.composeServiceRequest(serviceMeta, request, logger);
		adapterParameter.setRequestData(messageConverter.getComposeValue());
		adapterParameter.setResponseSync(isResponseSync(adapterParameter, serviceMeta, request));
		
		return adapterParameter;
	}
	
	protected boolean isResponseSync(AdapterParameter adapterParameter, Service serviceMeta, Record request)
	{
		// Records 'N' as the service response mode and returns false, so the parameter is marked
		// as not response-synchronous.
		transactionContextBean.setContext("-Tran-Service-Response", 'N');
		return false;
	}
	
	protected void sendRequest(AdapterParameter adapterParameter) throws IGateException
	{
		// Clears the monitor service uuid before the adapter event, so a value left in the
		// transaction context is not carried into this call.
		transactionContextBean.setContext("-Monitor-Service-Uuid", null);
		AdapterManagerBean.onEvent(adapterParameter);
	}
	protected void pushRequest(AdapterParameter adapterParameter) throws IGateException
	{
		transactionContextBean.setContext("-Monitor-Service-Uuid", null);
		super.pushRequest(adapterParameter);
	}
}
