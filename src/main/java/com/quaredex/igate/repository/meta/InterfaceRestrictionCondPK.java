/*
 * Composite key for restriction conditions, made of a rule id, a restriction type and a sequence
 * number. equals and hashCode both use all three fields, so Hibernate can match keys in its
 * persistence context. compareTo orders keys by the same fields in the same order.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class InterfaceRestrictionCondPK implements Serializable, Comparable<InterfaceRestrictionCondPK> {

	private static final long serialVersionUID = -7609893642416922253L;

	@Column(name = "RULE_ID")
	private String ruleId;

	@Column(name = "RESTRICTION_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char restrictionType;

	@Column(name = "RESTRICTION_SEQUENCE")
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
		final int prime = 31;
		int result = 1;
		// 31-multiplier hash over the same three fields that equals uses, where a null ruleId adds
		// 0 and the char adds its code. For example, a null id with type '1' (49) and sequence 2
		// gives 31, then 31*31+49=1010, then 31*1010+2=31312.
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
		InterfaceRestrictionCondPK other = (InterfaceRestrictionCondPK) obj;
		// A null ruleId equals only another null ruleId.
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
		return "InterfaceRestrictionCondPK [ruleId=" + ruleId + ", restrictionType=" + restrictionType + ", restrictionSequence=" + restrictionSequence + "]";
	}

	@Override
	public int compareTo(InterfaceRestrictionCondPK o) {
		// Orders by ruleId first; a null ruleId on either side throws NullPointerException here,
		// although equals accepts nulls.
		int ret = this.ruleId.compareTo(o.ruleId);
		if(0 != ret) {
			return ret;
		}

		// The type order comes from the char difference, so '1' against '3' yields -2.
		ret = this.restrictionType - o.restrictionType;
		if(0 != ret) {
			return ret;
		}

		// Reached only when the types are equal, so this returns the sequence difference; for
		// example, 5 against 2 gives 3, which puts sequence 2 first.
		return (0 == ret) ? this.restrictionSequence - o.restrictionSequence : ret;
	}	
}
