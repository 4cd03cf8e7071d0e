/*
 * JPA entity for table IGT_INTERFACE_POLICY. Each row is keyed by an embedded InterfacePolicyPK
 * and holds an operation id and an instance id as plain column values. Proxy(lazy = false) makes
 * Hibernate load the real object instead of handing back a lazy proxy.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_INTERFACE_POLICY")
@Proxy(lazy = false)
public class InterfacePolicy implements Serializable {
	
	private static final long serialVersionUID = -4427658608680902336L;

	/**
	 * Composite key whose columns come from InterfacePolicyPK, so the identity of a row depends on
	 * all of that class's fields.
	 */
	@EmbeddedId
	private InterfacePolicyPK pk;
	
	/**
	 * FieldRestriction marks this column as not nullable, unlike instanceId below.
	 */
	@Column(name = "OPERATION_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String operationId;

	@Column(name = "INSTANCE_ID")
	@FieldRestriction(unformalize = 'B')
	private String instanceId;

	public InterfacePolicyPK getPk() {
		return pk;
	}

	public void setPk(InterfacePolicyPK pk) {
		this.pk = pk;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
