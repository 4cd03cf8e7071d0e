/*
 * Runs a service by delegating to the operation found under the rule's operation id. The operation
 * receives [response, rule, request], and the result is read back from params[0], so the operation
 * can replace the response record. Queued execution is refused with EGAT0033.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.operation.OperationManager;

public class OperationServiceActivity extends AbstractServiceActivity
{
	protected final OperationManager operationManager;

	public OperationServiceActivity(Activity meta)
	{
		super(meta);
		operationManager = (OperationManager)Context.getApplicationContext().getBean("operation");
	}

	public boolean isSingleton()
	{
		return true;
	}

	protected Record executeService(Record response, Service rule, boolean queueing, Record request) throws Exception
	{
		Object[] params;
		
		if(queueing)
			throw new IGateException("EGAT0033", "[EGAT0033] Not allow push", new Object[0]);
		params = new Object[3];
		params[0] = response;
		params[1] = rule;
		params[2] = request;
		operationManager.getOperation(rule.getOperationId()).execute(params);
		return (Record)params[0];
	}
	
}
