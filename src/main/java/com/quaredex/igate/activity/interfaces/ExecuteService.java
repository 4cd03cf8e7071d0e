/*
 * Activity that runs a service through the service policy bean and returns the policy result to
 * the caller in args[0].
 */
package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.policy.ServicePolicyBean;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class ExecuteService extends AbstractActivity {

	protected final ServicePolicyBean servicePolicyBean;
	
	public ExecuteService(Activity meta) {
		super(meta);
		
		servicePolicyBean = ServicePolicyBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		
		// args[1] is the service id, args[2] a Boolean flag and args[3] the request record; the
		// flag and record are passed to the policy bean unchanged.
		args[0] = (servicePolicyBean.execute(
				(Service)MessageBeans.SINGLETON.serviceManager.get((String)args[1]), (Boolean)args[2], (Record)args[3]));
		
		return 0;
	}
}
