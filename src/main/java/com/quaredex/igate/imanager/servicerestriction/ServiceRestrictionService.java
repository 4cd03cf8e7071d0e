/*
 * Service layer for service restriction rules, wired to ServiceRestrictionRepository. It can
 * rewrite the priority of every rule listed for a filter within one metaTransaction.
 */
package com.quaredex.igate.imanager.servicerestriction;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.ServiceRestriction;

import java.util.LinkedList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ServiceRestrictionService extends CachedMetaService<String, ServiceRestriction>
{
	public ServiceRestrictionService()
	{
		super("serviceRestriction", 1);
	}
	
	@Autowired
	public void setServiceRestrictionRepository(ServiceRestrictionRepository serviceRestrictionRepository)
	{
		setRepository(serviceRestrictionRepository);
	}

	@Transactional("metaTransaction")
	public LinkedList<ServiceRestriction> updatePriority(ServiceRestriction entity)
	{
		LinkedList<ServiceRestriction> serviceRestrictionList = new LinkedList<>();

		try
		{
			int priority = 0;
			// Rules are taken in the order list returns for the filter entity and get 5, 10, 15
			// and so on, leaving gaps of four between neighbours.
			for(ServiceRestriction serviceRestriction : list(entity))
			{
				priority += 5;
				((ServiceRestrictionRepository)repository).updatePriority(serviceRestriction, priority);
				// addFirst reverses the order, so the caller receives the rule with the highest
				// new priority first.
				serviceRestrictionList.addFirst(serviceRestriction);
			}
		}
		catch(Throwable th)
		{
			// The error is logged here, then rethrown as is when unchecked or wrapped otherwise.
			// Either way a RuntimeException or Error leaves the method, so the transaction rolls
			// back.
			logger.error(th.getMessage(), th);
			if(th instanceof RuntimeException) throw (RuntimeException)th;
			if(th instanceof Error) throw (Error)th;
			throw new RuntimeException(th);
		}

		return serviceRestrictionList;
	}
}
