/*
 * Holds the pair of adapter ids that together identify one mapping-policy row, as a serializable
 * value with column mappings for both parts. Equality and hashing combine both ids null-safely, so
 * two keys match only when each id matches. toString prints both ids for logs.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class OnlineHeaderMappingPolicyPK implements Serializable {
	private static final long serialVersionUID = -8606147828682559703L;
	
	@Column (name = "INTERFACE_ADAPTER_ID")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'k')
	private String interfaceAdapterId;
	
	@Column (name = "SERVICE_ADAPTER_ID")
	@FieldRestriction (unformalize = 'B', nullable = false, where = 'k')
	private String serviceAdapterId;
	
	/**
	 * JPA needs a no-argument constructor on key classes; this one leaves both ids null.
	 */
	public OnlineHeaderMappingPolicyPK () {
		super ();
	}
	
	public OnlineHeaderMappingPolicyPK (String interfaceAdapterId, String serviceAdapterId) {
		super ();
		this.interfaceAdapterId = interfaceAdapterId;
		this.serviceAdapterId = serviceAdapterId;
	}

	public String getInterfaceAdapterId () {
		return interfaceAdapterId;
	}

	public void setInterfaceAdapterId (String interfaceAdapterId) {
		this.interfaceAdapterId = interfaceAdapterId;
	}

	public String getServiceAdapterId () {
		return serviceAdapterId;
	}

	public void setServiceAdapterId (String serviceAdapterId) {
		this.serviceAdapterId = serviceAdapterId;
	}

	@Override
	public int hashCode () {
		// Standard 31-multiplier hash over both ids, with null counted as 0: when both ids are
		// null the result is 31 * (31 * 1 + 0) + 0 = 961, and swapping the two ids generally
		// changes the hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((interfaceAdapterId == null) ? 0 : interfaceAdapterId.hashCode ());
		result = prime * result + ((serviceAdapterId == null) ? 0 : serviceAdapterId.hashCode ());
		return result;
	}

	@Override
	public boolean equals (Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// An exact class comparison rejects subclasses, which keeps equals symmetric.
		if (getClass () != obj.getClass ()) return false;
		OnlineHeaderMappingPolicyPK other = (OnlineHeaderMappingPolicyPK)obj;
		if (interfaceAdapterId == null) {
			if (other.interfaceAdapterId != null) return false;
		}
		else if (!interfaceAdapterId.equals (other.interfaceAdapterId)) return false;
		if (serviceAdapterId == null) {
			if (other.serviceAdapterId != null) return false;
		}
		else if (!serviceAdapterId.equals (other.serviceAdapterId)) return false;
		return true;
	}

	@Override
	public String toString () {
		return "OnlineHeaderMappingPolicyPK [interfaceAdapterId=" + interfaceAdapterId + ", serviceAdapterId=" + serviceAdapterId + "]";
	}
}
