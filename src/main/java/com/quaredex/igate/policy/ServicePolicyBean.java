/*
 * Runs a service by choosing an activity and handing it the request. The activity comes from the
 * service itself or, when that is null, from the service policy keyed by adapter id and service
 * type. While the activity runs, the service id is held under "SID" in the transaction context.
 * The value setValue returned is written back once the activity returns normally. The response is
 * read from the first slot of the argument array the activity receives.
 */
package com.quaredex.igate.policy;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServicePolicy;
import com.quaredex.igate.repository.meta.ServicePolicyPK;
import com.quaredex.igate.rule.activity.ActivityManager;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ServicePolicyBean
{
    /**
     * Assigned only in initialize, so getInstance returns null until Spring has constructed and
     * initialized the bean.
     */
    private static ServicePolicyBean SINGLETON;
    
    public static ServicePolicyBean getInstance()
    {
        return SINGLETON;
    }
    
    @Autowired
    protected IGateInstance iGateInstance;
    
    @Autowired
    @Qualifier("servicePolicy")
    protected Meta<ServicePolicyPK, ServicePolicy> servicePolicy;
    
    @Autowired
    protected TransactionContextBean transactionContextBean;
    
    @Autowired
    protected ActivityManager activityManager;
    
    @PostConstruct
    public void initialize()
    {
        SINGLETON = this; 
    }
    
    /**
     * Returns the service meta of the id.
     */
    public Service getService(String serviceId) throws IGateException
    {
        // Goes through the static MessageBeans holder, not an injected field.
        return MessageBeans.SINGLETON.serviceManager.get(serviceId);
    }
    
    public Record execute(Service serviceMeta, boolean queueing, Record request)
    throws Exception
    {
        String orgServiceId = transactionContextBean.setValue("SID", serviceMeta.getServiceId());
        String activityId = serviceMeta.getServiceActivity();
        
        if (null == activityId)
        {
            ServicePolicy servicePolicyMeta = 
                    servicePolicy.get(new ServicePolicyPK(serviceMeta.getAdapterId(), serviceMeta.getServiceType()));
            activityId = servicePolicyMeta.getActivityId();
        }
        
        // args[0] receives the response record from the activity
        Object[] args = new Object[] {null, serviceMeta, queueing, request};
        activityManager.getActivity(activityId).execute(args);
        transactionContextBean.setValue("SID", orgServiceId);
        return (Record)args[0];
    }
}
