/*
 * Composite key of ServiceRestrictionCond, made of the rule id, the restriction type and a
 * sequence within that type. The equals and hashCode methods cover all three fields, so JPA
 * identity checks and hash-based collections treat two keys with the same values as the same row.
 * The compareTo method orders by rule id, then type, then sequence, and this matches the rule's
 * database ordering as far as that ordering goes. The toString method lists all three fields.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class ServiceRestrictionCondPK implements Serializable, Comparable<ServiceRestrictionCondPK> {
	private static final long serialVersionUID = -7609893642416922253L;

	@Column(name="RULE_ID")
	private String ruleId;
	
	@Column(name="RESTRICTION_TYPE")
	@FieldRestriction(unformalize='B',nullable=false)
	private char restrictionType = ' ';
	
	@Column(name="RESTRICTION_SEQUENCE")
	private int restrictionSequence;
	
	public String getRuleId() {
		return ruleId;
	}
	
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	
	public char getRestrictionType() {
		return restrictionType;
	}
	
	public void setRestrictionType(char restrictionType) {
		this.restrictionType = restrictionType;
	}
	
	public int getRestrictionSequence() {
		return restrictionSequence;
	}
	
	public void setRestrictionSequence(int restrictionSequence) {
		this.restrictionSequence = restrictionSequence;
	}

	@Override
	public int hashCode() {
		// Each field is folded in with factor 31; the char type code is widened to its int value,
		// and a null ruleId counts as 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ruleId == null) ? 0 : ruleId.hashCode());
		result = prime * result + restrictionType;
		result = prime * result + restrictionSequence;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceRestrictionCondPK other = (ServiceRestrictionCondPK) obj;
		if (ruleId == null) {
			if (other.ruleId != null)
				return false;
		} else if (!ruleId.equals(other.ruleId))
			return false;
		if (restrictionType != other.restrictionType)
			return false;
		if (restrictionSequence != other.restrictionSequence)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ServiceRestrictionCondPK [ruleId=" + ruleId + ", restrictionType=" + restrictionType
				+ ", restrictionSequence=" + restrictionSequence + "]";
	}

	/**
	 * The ruleId is compared first and must be non-null on both keys.
	 */
	@Override
	public int compareTo(ServiceRestrictionCondPK o) {
		int ret = ruleId.compareTo(o.ruleId);
		if (0 != ret)
			return ret;
		
		// The difference of two chars always fits in an int. For example, type '1' against '3'
		// gives -2, so the first key sorts earlier whatever the sequences are.
		ret = restrictionType - o.restrictionType;
		if (0 != ret)
			return ret;
		
		// At this point ret is always 0, so the result is the sequence difference; for example, 2
		// against 5 gives -3.
		return (0 == ret) ? restrictionSequence - o.restrictionSequence : ret;
	}
}
