/*
 * Adds a response individual to the record in params[0] and maps the input records into it.
 * Layout: params[1] is a string handed to mappingServiceResponse, params[2] the Service, params[3]
 * a comma-separated list of target names, and params[4] onward the inputs. At least four params
 * are needed, since fewer would make the inputs array size negative.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class MappingServiceResponse extends AbstractActivity
{
	public MappingServiceResponse(Activity meta)
	{
		super(meta);
	}
	
	public boolean isSingleton()
	{
		return true;
	}
	
	public int execute(Object... params) throws IGateException
	{
		Service rule;
		List<String> indices;
		Record[] inputs;
		MessageConverter messageConverter;
		Individual targetIndividual;
		
		rule = (Service)params[2];
		indices = makeTargetForms((String)params[3]);
		
		// With six params, for example, inputs holds params[4] and params[5].
		inputs = new Record[params.length - 4];
		System.arraycopy(params, 4, inputs, 0, inputs.length);
		
		messageConverter = MessageBeans.SINGLETON.createMessageConverter((Adapter)MessageBeans.SINGLETON.adapterManager.get(rule.getAdapterId()), null);
		// The returned record replaces params[0] before the lookup, so
		// getServiceResponseIndividual and the mapping work on the updated record.
		params[0] = MessageBeans.SINGLETON.messageBuilder.addServiceResponseIndividual(
				(Record)params[0], messageConverter, rule, -1, indices, logger);
		targetIndividual = MessageBeans.SINGLETON.messageBuilder.getServiceResponseIndividual(
				(Record)params[0], messageConverter, rule, indices);
		MessageBeans.SINGLETON.messageBuilder.mappingServiceResponse(
				(Record)params[0], targetIndividual, inputs, (String)params[1], rule, logger);
		
		return 0;
	}

	/**
	 * Splits on commas; StringTokenizer drops empty tokens and keeps spaces, so "a,,b" gives [a,
	 * b] and "a, b" gives [a, " b"]. Null returns null and an empty string returns an empty list.
	 */
	protected List<String> makeTargetForms(String names)
	{
		if(null != names)
		{
			StringTokenizer st;
			List<String> elements;
			
			st = new StringTokenizer(names, ",");
			
			elements = new LinkedList<String>();
			while(st.hasMoreTokens())
				elements.add(st.nextToken());
			
			return elements;
		}
		else
			return null;
	}
}
