/*
 * JPA entity for the IGT_SERVICE_POLICY table. It maps each ServicePolicyPK composite key to one
 * activity id, which the field restriction marks as non-null.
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
@Table(name="IGT_SERVICE_POLICY")
@Proxy(lazy=false)
public class ServicePolicy implements Serializable {
	private static final long serialVersionUID = 8752915389786705112L;
	
	@EmbeddedId
	private ServicePolicyPK pk;
	
	@Column(name="ACTIVITY_ID")
	@FieldRestriction(unformalize='B',nullable=false,where='I')
	private String activityId;
	
	public ServicePolicyPK getPk() {
		return pk;
	}

	public void setPk(ServicePolicyPK pk) {
		this.pk = pk;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
}
