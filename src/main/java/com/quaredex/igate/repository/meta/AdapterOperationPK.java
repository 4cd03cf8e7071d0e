/*
 * Composite key of adapter id and event name, serving as AdapterOperation's embedded id and as the
 * key of Adapter's operation map. equals and hashCode use both fields and accept nulls, while
 * compareTo orders by adapter id then event and needs both fields non-null.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class AdapterOperationPK implements Serializable, Comparable<AdapterOperationPK> {
	private static final long serialVersionUID = -5388950874841233612L;
	
	@Column(name = "ADAPTER_ID")
	private String adapterId;
	
	@Column(name = "ADAPTER_EVENT")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String adapterEvent;

	public AdapterOperationPK() {
	}
	
	public AdapterOperationPK(String adapterId, String adapterEvent) {
		this.adapterId = adapterId;
		this.adapterEvent = adapterEvent;
	}
	
	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getAdapterEvent() {
		return adapterEvent;
	}

	public void setAdapterEvent(String adapterEvent) {
		this.adapterEvent = adapterEvent;
	}

	/**
	 * With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961; equal keys always hash
	 * alike because the same two fields drive equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
		result = prime * result + ((adapterEvent == null) ? 0 : adapterEvent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a base
		// instance.
		if (getClass() != obj.getClass())
			return false;
		AdapterOperationPK other = (AdapterOperationPK) obj;
		if (adapterId == null) {
			if (other.adapterId != null)
				return false;
		} else if (!adapterId.equals(other.adapterId))
			return false;
		if (adapterEvent == null) {
			if (other.adapterEvent != null)
				return false;
		} else if (!adapterEvent.equals(other.adapterEvent))
			return false;
		return true;
	}

	/**
	 * Example: ("A1","request.read") sorts before ("A1","session.create") because the ids tie and
	 * "r" precedes "s"; a null field on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(AdapterOperationPK o) {
		int ret = adapterId.compareTo(o.adapterId);
		return 0 == ret ? adapterEvent.compareTo(o.adapterEvent) : ret;
	}

	@Override
	public String toString() {
		return "AdapterOperationPK [adapterId=" + adapterId + ", adapterEvent=" + adapterEvent + "]";
	}
}
