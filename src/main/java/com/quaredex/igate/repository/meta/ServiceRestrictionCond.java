/*
 * JPA entity for one condition of a ServiceRestriction, keyed by rule id, restriction type and
 * sequence. The type is one of the three code constants, and each condition adds an operator and a
 * value. RULE_ID is written through pk.ruleId, while the back-reference to the rule is read-only.
 * Conditions sort by their pk.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 처리제한정책 조건
 */
@Entity
@Table(name="IGT_SERVICE_RESTRICTION_COND")
@Proxy(lazy=false)
public class ServiceRestrictionCond implements Serializable, Comparable<ServiceRestrictionCond> {
	private static final long serialVersionUID = -7631976306312778726L;
	
	/**
	 * Codes stored in the pk's restrictionType. Because the rule loads its conditions ordered by
	 * type, group conditions ('1') come before outbound ('2'), which come before service ('3').
	 */
	public static final char SERVICE_GROUP = '1';
	public static final char OUTBOUND = '2';
	public static final char SERVICE = '3';

	@EmbeddedId
	private ServiceRestrictionCondPK pk;
	
	/**
	 * The operator defaults to a blank char, like the rule's flags.
	 */
	@Column(name="RESTRICTION_OPERATOR")
	@FieldRestriction(unformalize='B',nullable=false)
	private char restrictionOperator = ' ';
	
	@Column(name="RESTRICTION_VALUE")
	@FieldRestriction(unformalize='E',nullable=false)
	private String restrictionValue;
	
	/**
	 * RULE_ID is neither inserted nor updated here; it is written through pk.ruleId. Keep
	 * pk.ruleId equal to this rule's id, or the row will belong to another rule.
	 */
	@ManyToOne
	@JoinColumn(name="RULE_ID",nullable=false,insertable=false,updatable=false)
	private ServiceRestriction serviceRestriction;

	public ServiceRestrictionCondPK getPk() {
		return pk;
	}

	public void setPk(ServiceRestrictionCondPK pk) {
		this.pk = pk;
	}

	public char getRestrictionOperator() {
		return restrictionOperator;
	}
	
	public void setRestrictionOperator(char restrictionOperator) {
		this.restrictionOperator = restrictionOperator;
	}
	
	public String getRestrictionValue() {
		return restrictionValue;
	}

	public void setRestrictionValue(String restrictionValue) {
		this.restrictionValue = restrictionValue;
	}

	public ServiceRestriction getServiceRestriction() {
		return serviceRestriction;
	}

	public void setServiceRestriction(ServiceRestriction serviceRestriction) {
		this.serviceRestriction = serviceRestriction;
	}

	@Override
	public int compareTo(ServiceRestrictionCond o) {
		return pk.compareTo(o.pk);
	}
}
