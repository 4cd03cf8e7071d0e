/*
 * Calls another service from inside a flow. It looks up the target by the id in params[1], refuses
 * it when a restriction message applies, builds or takes the request record, and runs it through
 * ServicePolicyBean with some transaction context keys temporarily overridden. Layout: params[0]
 * receives the result, params[2] is a mapping id or null, params[3] the calling operation's
 * Service, and params[4] onward the inputs. The SID value is switched to the called service during
 * the call.
 */
package com.quaredex.igate.activity.service;

import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.ServiceRestrictionBean;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.message.Individual;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.policy.ServicePolicyBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class OrchestrateService extends AbstractActivity
{
	protected final ServiceRestrictionBean serviceRestriction;
	protected final TransactionContextBean transactionContextBean;
	protected final ServicePolicyBean servicePolicyBean;

	public OrchestrateService(Activity meta)
	{
		super(meta);
		this.serviceRestriction = (ServiceRestrictionBean)Context.getApplicationContext().getBean("serviceRestriction");
		this.transactionContextBean = TransactionContextBean.getInstance();
		this.servicePolicyBean = ServicePolicyBean.getInstance();
	}

	public boolean isSingleton()
	{
		return true;
	}

	protected boolean checkExecutePrivilege(String privilegeId, Object... params)
	{
		Service serviceMeta;
		
		try {
			serviceMeta = (Service)MessageBeans.SINGLETON.serviceManager.get((String)params[1]);
			// Allowed when the service is not private ('N') or the privilege ids match. Lookup
			// failures are logged and denied; a null privilegeId on a private service throws
			// inside the try and is therefore denied too.
			return 'N' == serviceMeta.getPrivateYn() || privilegeId.equals(serviceMeta.getPrivilegeId());
		}
		catch(Throwable e)
		{
			if(logger.isErrorEnabled())
				logger.error(e.getMessage(), e);
			return false;
		}
	}
	public int execute(Object... params) throws Exception
	{
		MessageConverter messageConverter;
		Object interfaceResponse;
		Object serviceResponse;
		Object noticeKey;
		
		Service rule, operationRule;
		Record[] inputs;
		Individual targetIndividual;
		Record request;
		String orgServiceId;
		
		operationRule = (Service)params[3];
		rule = (Service)MessageBeans.SINGLETON.serviceManager.get((String)params[1]);
		// setValue's returned previous SID is kept and put back after the policy execution
		// returns.
		orgServiceId = (String)transactionContextBean.setValue("SID", rule.getServiceId());
		{
			String message;
			
			// The restriction check runs before any request is built; a non-null message means the
			// service is restricted at the current time.
			message = serviceRestriction.getTransactionRestrictionMessage(serviceRestriction.getCurrentTime(), rule);
			if(null != message)
				throw new IGateActivityException(getId(), "EGAT0032", "[EGAT0032] The service {0} is restricted. : {1}", new Object[] {rule.getServiceId(), message});
		}
		
		// Three cases: with no inputs the request is null; with a mapping id the request is built
		// by header and body mapping; with a null mapping id params[4] is used as a ready-made
		// request and any further inputs are ignored.
		if(params.length <= 4)
		{
			request = null;
		}
		else if(null != params[2])
		{
			inputs = new Record[params.length - 4];
			System.arraycopy(params, 4, inputs, 0, inputs.length);
			
			messageConverter = MessageBeans.SINGLETON.createMessageConverter((Adapter)MessageBeans.SINGLETON.adapterManager.get(rule.getAdapterId()), null);
			
			transactionContextBean.setContext("-Activity-GetServiceProperty", rule);
			request = MessageBeans.SINGLETON.messageBuilder.createServiceRequestHeader(messageConverter, inputs, rule, logger);
			// Header mapping runs only when a header was created; addServiceRequestIndividual is
			// still called with a possibly null request.
			if(null != request)
				MessageBeans.SINGLETON.messageBuilder.mappingRequestHeader(request, 
						inputs, operationRule, rule, logger);
			
			request = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(request, messageConverter, rule, logger);
			targetIndividual = MessageBeans.SINGLETON.messageBuilder.getServiceRequestIndividual(request, messageConverter, rule);
			MessageBeans.SINGLETON.messageBuilder.mappingServiceRequest(
					request, targetIndividual, inputs, (String)params[2], 
					operationRule, rule, logger);
		}
		else
			request = (Record)params[4];
		
		// For the nested call, the interface response is forced to 's' and the service response
		// and notice key are cleared. The previous values are restored in the finally block, so
		// keys set for the nested service, such as those SyncReplyClusterServiceActivity sets, do
		// not leak to the caller, even when the call throws.
		interfaceResponse = transactionContextBean.setContext("-Tran-Interface-Response", 's');
		serviceResponse = transactionContextBean.setContext("-Tran-Service-Response", null);
		noticeKey = transactionContextBean.setContext("-Tran-Service-Notice-Key", null);
		try {
			params[0] = servicePolicyBean.execute(rule, false, request);
		}
		finally
		{
			transactionContextBean.setContext("-Tran-Service-Notice-Key", noticeKey);
			transactionContextBean.setContext("-Tran-Service-Response", serviceResponse);
			transactionContextBean.setContext("-Tran-Interface-Response", interfaceResponse);
		}
		
		transactionContextBean.setValue("SID", orgServiceId);
		return 0;
	}
}
