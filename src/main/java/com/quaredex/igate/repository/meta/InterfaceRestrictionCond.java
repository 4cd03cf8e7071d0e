/*
 * JPA entity for one condition of a restriction rule in IGT_INTERFACE_RESTRICTION_COND, keyed by
 * InterfaceRestrictionCondPK and linked back to its owning InterfaceRestriction. Each condition
 * pairs an operator character with a value string, and the char constants are single-character
 * codes for the kinds of condition. Sorting delegates to the key, so conditions order by rule,
 * then type, then sequence.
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

@Entity
@Table(name = "IGT_INTERFACE_RESTRICTION_COND")
@Proxy(lazy = false)
public class InterfaceRestrictionCond implements Serializable, Comparable<InterfaceRestrictionCond> {

	private static final long serialVersionUID = -7631976306312778726L;

	/**
	 * Single-character codes '1' through '5', one for each kind named by the constants; as chars
	 * they are compared with ==.
	 */
	public static final char INBOUND          = '1';
	public static final char BRANCH           = '2';
	public static final char IP               = '3';
	public static final char INTERFACE        = '4';
	public static final char INTERFACE_GROUP  = '5';

	@EmbeddedId
	private InterfaceRestrictionCondPK pk;

	@Column(name = "RESTRICTION_OPERATOR")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char restrictionOperator;

	@Column(name = "RESTRICTION_VALUE")
	@FieldRestriction(unformalize = 'E', nullable = false)
	private String restrictionValue;

	/**
	 * RULE_ID is neither inserted nor updated from this reference, so the stored rule id comes
	 * from the key's ruleId column, and this field only lets a loaded condition reach its rule.
	 */
	@ManyToOne
	@JoinColumn(name = "RULE_ID", nullable = false, insertable = false, updatable = false)
	private InterfaceRestriction interfaceRestriction;

	public InterfaceRestrictionCondPK getPk() {
		return pk;
	}

	public void setPk(InterfaceRestrictionCondPK pk) {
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

	public InterfaceRestriction getInterfaceRestriction() {
		return interfaceRestriction;
	}

	public void setInterfaceRestriction(InterfaceRestriction interfaceRestriction) {
		this.interfaceRestriction = interfaceRestriction;
	}

	/**
	 * Uses InterfaceRestrictionCondPK.compareTo, so this.pk must be set.
	 */
	@Override
	public int compareTo(InterfaceRestrictionCond o) {
		return pk.compareTo(o.pk);
	}
}
