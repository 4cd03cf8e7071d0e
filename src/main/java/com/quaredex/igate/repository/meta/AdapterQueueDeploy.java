/*
 * Maps a row of IGT_ADAPTER_QUEUE_DEPLOY that ties an Adapter to an embedded AdapterQueueDeployPK
 * containing an instance id; beyond the key and read-only adapter link it holds no columns.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 어댑터 큐 Entity.
 *
 */
@Entity
@Table(name = "IGT_ADAPTER_QUEUE_DEPLOY")
@Proxy(lazy = false)
@NamedQuery(name=AdapterQueueDeploy.DELETE_INSTANCE, query="DELETE FROM AdapterQueueDeploy WHERE pk.instanceId=:instanceId")
public class AdapterQueueDeploy implements Serializable, Comparable<AdapterQueueDeploy> {
	private static final long serialVersionUID = 3473107909425327685L;
	
	/**
	 * Name of the bulk JPQL delete declared on this class that removes every row whose
	 * pk.instanceId equals the instanceId parameter; as a bulk statement it skips cascades and
	 * leaves already loaded Adapter maps unchanged.
	 */
	public static final String DELETE_INSTANCE = "adapterQueueDeploy.delete.instance";
	
	@EmbeddedId
	private AdapterQueueDeployPK pk;
	
	@ManyToOne
	@JoinColumn(name = "ADAPTER_ID", nullable=false, insertable=false, updatable=false)
	private Adapter adapter;

	public AdapterQueueDeployPK getPk() {
		return pk;
	}

	public void setPk(AdapterQueueDeployPK pk) {
		this.pk = pk;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compareTo(AdapterQueueDeploy o) {
		return pk.compareTo(o.pk);
	}
}
