/*
 * Carries one interface in a migration payload, together with its recognition rules and the
 * services it refers to, on top of the referenced records held by the base class. The source
 * fields hold a second interface and rule list alongside the payload. Because they are marked
 * JsonIgnore, they are left out whenever the entity is written to or read from JSON.
 */
package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.Service;

import java.util.Collection;
import java.util.List;

public class InterfaceMigrationEntity extends MigrationEntity {
	private static final long serialVersionUID = -815913087462100201L;
	private Interface interfaceMeta;
	private List<InterfaceRecognize> interfaceRecognizes;
	private Collection<Service> referServices;
	@JsonIgnore
	private Interface sourceInterface;
	@JsonIgnore
	private List<InterfaceRecognize> sourceInterfaceRecognizes;

	/**
	 * The accessors are named getInterface and setInterface although the field is interfaceMeta,
	 * so bean-based JSON mapping sees the property as interface.
	 */
	public Interface getInterface() {
		return interfaceMeta;
	}

	public void setInterface(Interface interfaceMeta) {
		this.interfaceMeta = interfaceMeta;
	}

	public List<InterfaceRecognize> getInterfaceRecognizes() {
		return interfaceRecognizes;
	}

	public void setInterfaceRecognizes(List<InterfaceRecognize> interfaceRecognizes) {
		this.interfaceRecognizes = interfaceRecognizes;
	}

	public Collection<Service> getReferServices() {
		return referServices;
	}

	public void setReferServices(Collection<Service> referServices) {
		this.referServices = referServices;
	}

	public Interface getSourceInterface() {
		return sourceInterface;
	}

	public void setSourceInterface(Interface sourceInterface) {
		this.sourceInterface = sourceInterface;
	}

	public List<InterfaceRecognize> getSourceInterfaceRecognizes() {
		return sourceInterfaceRecognizes;
	}

	public void setSourceInterfaceRecognizes(List<InterfaceRecognize> sourceInterfaceRecognizes) {
		this.sourceInterfaceRecognizes = sourceInterfaceRecognizes;
	}
}
