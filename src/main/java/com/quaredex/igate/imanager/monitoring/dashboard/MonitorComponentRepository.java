/*
 * Repository for monitor component rows keyed by a String id, set up by passing the entity class
 * to MetaRepository.
 */
package com.quaredex.igate.imanager.monitoring.dashboard;

import com.quaredex.igate.repository.meta.MonitorComponent;
import com.quaredex.imanager.repository.MetaRepository;

import org.springframework.stereotype.Repository;

@Repository
public class MonitorComponentRepository extends MetaRepository<String, MonitorComponent> {

	public MonitorComponentRepository() {
		super(MonitorComponent.class);
	}
}
