/*
 * Runs an interface through the operation its policy names, where a policy is found by adapter id
 * and interface type. isDeployed compares the policy's instance id with the running instance's id.
 * execute prefers an operation set on the interface itself and falls back to the policy's. While
 * the operation runs, execute holds the interface id under "IID" in the transaction context.
 * Spring builds the bean, and initialize publishes it in a static field for callers outside
 * injection.
 */
package com.quaredex.igate.policy;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.InterfacePolicyPK;
import com.quaredex.igate.rule.operation.OperationManager;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InterfacePolicyBean
{
    /**
     * Assigned only in initialize, so getInstance returns null until Spring has constructed and
     * initialized the bean.
     */
    private static InterfacePolicyBean SINGLETON;
    
    public static InterfacePolicyBean getInstance()
    {
        return SINGLETON;
    }
    
    @Autowired
    protected IGateInstance iGateInstance;
    
    @Autowired
    @Qualifier("interfacePolicy")
    protected Meta<InterfacePolicyPK, InterfacePolicy> interfacePolicy;
    
    @Autowired
    protected TransactionContextBean transactionContextBean;
    
    @Autowired
    protected OperationManager operationManager;
    
    @PostConstruct
    public void initialize()
    {
        SINGLETON = this; 
    }
    
    public boolean isDeployed(Interface interfaceMeta)
    throws IGateException
    {
        InterfacePolicy policy = 
                interfacePolicy.get(new InterfacePolicyPK(interfaceMeta.getAdapterId(), interfaceMeta.getInterfaceType()));
        return iGateInstance.getInstanceId().equals(policy.getInstanceId());
    }
    
    public void execute(AdapterParameter adapterParameter)
    throws IGateException
    {
        Interface interfaceMeta = adapterParameter.getInterface();
        String operationId = interfaceMeta.getInterfaceOperation();
        
        // An operation id on the interface wins; only when it is null is the policy's operation id
        // used.
        if (null == operationId)
        {
            InterfacePolicy interfacePolicyMeta =
                    interfacePolicy.get(new InterfacePolicyPK(adapterParameter.getAdapterId(), interfaceMeta.getInterfaceType()));
            operationId = interfacePolicyMeta.getOperationId();
        }
        
        // The value setValue returns is kept and written back in the finally block, so "IID" gets
        // it back even when the operation throws.
        String interfaceId = transactionContextBean.setValue("IID", interfaceMeta.getInterfaceId());
        try
        {
            operationManager.getOperation(operationId).execute(adapterParameter);
        }
        finally
        {
            transactionContextBean.setValue("IID", interfaceId);
        }
    }
}
