/*
 * Carries the service entities of one migration on top of the base migration data; the controller
 * fills this list on export, reads it from JSON on import, then walks it.
 */
package com.quaredex.igate.imanager.migration.service;

import com.quaredex.igate.imanager.migration.BaseMigration;
import com.quaredex.igate.imanager.migration.ServiceMigrationEntity;

import java.util.List;

/**
 * 서비스 마이그레이션 객체
 *  
 */
public class ServiceMigration extends BaseMigration {
	private static final long serialVersionUID = 8245837616567497795L;
	
	private List<ServiceMigrationEntity> services;
	
	public List<ServiceMigrationEntity> getServices() {
		return services;
	}
	public void setServices(List<ServiceMigrationEntity> services) {
		this.services = services;
	}
}
