/*
 * Service layer for service recognition records, built on CachedMetaService with the name
 * "serviceRecognize" and 1. It is wired to ServiceRecognizeRepository and forwards service id
 * lookups to it.
 */
package com.quaredex.igate.imanager.servicerecognize;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.ServiceRecognize;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceRecognizeService extends CachedMetaService<RecognizePK, ServiceRecognize>
{
	public ServiceRecognizeService()
	{
		super("serviceRecognize", 1);
	}
	
	@Autowired
	public void setServiceRecognizeRepository(ServiceRecognizeRepository serviceRecognizeRepository)
	{
		setRepository(serviceRecognizeRepository);
	}
	
	public List<ServiceRecognize> referencingService(String serviceId)
	{
		// Works only if setRepository was given a ServiceRecognizeRepository. The call is passed
		// through unchanged.
		return ((ServiceRecognizeRepository)repository).referencingService(serviceId);
	}
}
