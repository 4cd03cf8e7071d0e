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
	 * instanceId must be non-null or this throws. hashCode is derived from instanceId, so equal entries
	 * land in the same hash bucket.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TotalConnectorDeploy) return instanceId.equals(((TotalConnectorDeploy) obj).instanceId);
		else return false;
	}

	@Override
	public int hashCode() {
		return instanceId == null ? 0 : instanceId.hashCode();
	}

	/**
	 * Orders by instanceId; consistent with equals, and throws if either id is null.
	 */
	@Override
	public int compareTo(TotalConnectorDeploy o) {
		return instanceId.compareTo(o.instanceId);
	}
	
}
