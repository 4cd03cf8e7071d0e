package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.meta.ServiceRecognize;

import java.util.Collection;
import java.util.List;

/**
 * Carries one service with its recognize rows and referenced activities, operations, queries and
 * services.
 */
public class ServiceMigrationEntity extends MigrationEntity {
	private static final long serialVersionUID = 8278859146997292954L;

	private Service service;
	private List<ServiceRecognize> serviceRecognizes;

	/**
	 * Both source fields describe the receiving side's state before saving. They are excluded from
	 * JSON so an export never carries them.
	 */
	@JsonIgnore
	private Service sourceService;
	@JsonIgnore
	private List<ServiceRecognize> sourceServiceRecognizes;
	

	private Collection<Activity> referActivitys;
	private Collection<Operation> referOperations;
	private Collection<Query> referQueries;
	private Collection<Service> referServices;

	/**
	 * @return the service
	 */
	public Service getService() {
		return service;
	}

	/**
	 * @param service the service to set
	 */
	public void setService(Service service) {
		this.service = service;
	}

	/**
	 * @return the serviceRecognizes
	 */
	public List<ServiceRecognize> getServiceRecognizes() {
		return serviceRecognizes;
	}

	/**
	 * @param serviceRecognizes the serviceRecognizes to set
	 */
	public void setServiceRecognizes(List<ServiceRecognize> serviceRecognizes) {
		this.serviceRecognizes = serviceRecognizes;
	}

	/**
	 * @return the sourceService
	 */
	public Service getSourceService() {
		return sourceService;
	}

	/**
	 * @param sourceService the sourceService to set
	 */
	public void setSourceService(Service sourceService) {
		this.sourceService = sourceService;
	}

	/**
	 * @return the sourceServiceRecognizes
	 */
	public List<ServiceRecognize> getSourceServiceRecognizes() {
		return sourceServiceRecognizes;
	}

	/**
	 * @param sourceServiceRecognizes the sourceServiceRecognizes to set
	 */
	public void setSourceServiceRecognizes(
			List<ServiceRecognize> sourceServiceRecognizes) {
		this.sourceServiceRecognizes = sourceServiceRecognizes;
	}


	/**
	 * @return the referActivitys
	 */
	public Collection<Activity> getReferActivitys() {
		return referActivitys;
	}

	/**
	 * @param referActivitys the referActivitys to set
	 */
	public void setReferActivitys(Collection<Activity> referActivitys) {
		this.referActivitys = referActivitys;
	}

	/**
	 * @return the referOperations
	 */
	public Collection<Operation> getReferOperations() {
		return referOperations;
	}

	/**
	 * @param referOperations the referOperations to set
	 */
	public void setReferOperations(Collection<Operation> referOperations) {
		this.referOperations = referOperations;
	}

	/**
	 * @return the referQueries
	 */
	public Collection<Query> getReferQueries() {
		return referQueries;
	}

	/**
	 * @param referQueries the referQueries to set
	 */
	public void setReferQueries(Collection<Query> referQueries) {
		this.referQueries = referQueries;
	}

	/**
	 * @return the referServices
	 */
	public Collection<Service> getReferServices() {
		return referServices;
	}

	/**
	 * @param referServices the referServices to set
	 */
	public void setReferServices(Collection<Service> referServices) {
		this.referServices = referServices;
	}
}
