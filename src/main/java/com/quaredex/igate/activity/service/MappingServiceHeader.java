/*
 * Creates a service response header for the Service in params[1], stores it in params[0], then
 * maps it. Layout: params[0] is the output slot, params[2] a Boolean response flag, and params[3]
 * onward are input records. With exactly three params, only mappingCreateHeader runs; with more,
 * reply or response mapping is applied to the inputs. With two or fewer params nothing happens.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class MappingServiceHeader extends AbstractActivity
{
	public MappingServiceHeader(Activity meta)
	{
		super(meta);
	}

	public boolean isSingleton()
	{
		return true;
	}

	public int execute(Object... params) throws IGateException
	{
		if(2 < params.length)
		{
			Service rule;
			Record[] inputs;
			Boolean response;
			
			rule = (Service)params[1];
			
			params[0] = MessageBeans.SINGLETON.messageBuilder.createServiceResponseHeader(
					MessageBeans.SINGLETON.createMessageConverter((Adapter)MessageBeans.SINGLETON.adapterManager.get(rule.getAdapterId()), null), 
					rule, logger);
			// A null header ends the call without mapping, leaving params[0] null.
			if(null == params[0])
				return 0;
			
			if(3 < params.length)
			{
				response = (Boolean)params[2];
				
				// With five params, for example, inputs holds params[3] and params[4].
				inputs = new Record[params.length - 3];
				System.arraycopy(params, 3, inputs, 0, inputs.length);
				// Boolean.TRUE.equals treats a null flag as false, so it selects response mapping.
				if(Boolean.TRUE.equals(response))
					params[0] = MessageBeans.SINGLETON.messageBuilder.mappingReplyHeader((Record)params[0], inputs, rule, logger);
				else
					params[0] = MessageBeans.SINGLETON.messageBuilder.mappingResponseHeader((Record)params[0], inputs, rule, logger);
			}
			else
				params[0] = MessageBeans.SINGLETON.messageBuilder.mappingCreateHeader((Record)params[0], rule, logger);
		}
		
		return 0;
	}

}
