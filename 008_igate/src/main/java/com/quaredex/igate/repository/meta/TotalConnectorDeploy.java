package com.quaredex.igate.repository.meta;

/**
 * Per-instance deploy entry whose identity and ordering depend only on instanceId; the member flag
 * plays no part in either.
 */
public class TotalConnectorDeploy implements Comparable<TotalConnectorDeploy> {
	
	private String instanceId;
	private boolean member;
	
	public String getInstanceId() { return instanceId; }

	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public boolean isMember() { return member; }

	public void setMember(boolean member) { this.member = member; }

	/**
	 * instanceId must be non-null or this throws. hashCode is not overridden, so equal entries can
	 * land in different hash buckets.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TotalConnectorDeploy) return instanceId.equals(((TotalConnectorDeploy) obj).instanceId);
		else return false;
	}

	/**
	 * Orders by instanceId; consistent with equals, and throws if either id is null.
	 */
	@Override
	public int compareTo(TotalConnectorDeploy o) {
		return instanceId.compareTo(o.instanceId);
	}
	
}
