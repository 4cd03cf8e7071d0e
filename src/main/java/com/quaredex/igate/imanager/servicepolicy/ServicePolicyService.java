/*
 * Service layer for service policies, built on CachedMetaService with the name "servicePolicy" and
 * 1. The setter wires it to ServicePolicyRepository, and activity lookups are forwarded there.
 */
package com.quaredex.igate.imanager.servicepolicy;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.ServicePolicy;
import com.quaredex.igate.repository.meta.ServicePolicyPK;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServicePolicyService extends CachedMetaService<ServicePolicyPK, ServicePolicy>
{
	public ServicePolicyService()
	{
		super("servicePolicy", 1);
	}
	
	@Autowired
	public void setServicePolicyRepository(ServicePolicyRepository servicepolicyRepository)
	{
		setRepository(servicepolicyRepository);
	}
	
	public List<ServicePolicy> referencingActivity(String activityId)
	{
		// Relies on setRepository having received a ServicePolicyRepository. The call is passed
		// straight through.
		return ((ServicePolicyRepository)repository).referencingActivity(activityId);
	}
}
