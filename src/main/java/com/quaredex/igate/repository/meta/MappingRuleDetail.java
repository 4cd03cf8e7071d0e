/*
 * JPA entity for one detail row of a mapping rule in IGT_MAPPING_RULE_DETAIL, holding a target
 * field path, a mapping expression, a simple-mapping flag and an optional array size parameter.
 * Its key holds mapping id, mapping order and detail number. The parent MappingRule is joined
 * read-only on the first two of those columns, so the key decides which rule the detail belongs
 * to. Two transient fields carry a validation message and an untyped expression object at runtime.
 * Instances sort by key.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_MAPPING_RULE_DETAIL")
@Proxy(lazy = false)
public class MappingRuleDetail implements Serializable, Comparable<MappingRuleDetail> {
	private static final long serialVersionUID = -6208193028431930097L;

	@EmbeddedId
	private MappingRuleDetailPK pk;
	
	@Column(name = "TARGET_FIELD_PATH")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String targetFieldPath;

	@Column(name = "MAPPING_EXPRESSION")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String mappingExpression;

	@Column(name = "SIMPLE_MAPPING_YN")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char simpleMappingYn = 'Y';

	@Column(name = "ARRAY_SIZE_PARAMETER")
	@FieldRestriction(unformalize = 'B')
	private String arraySizeParameter;

	/**
	 * MAPPING_ID and MAPPING_ORDER are written through pk, hence insertable and updatable false.
	 * To move a detail to another rule, change the key, not only this reference.
	 */
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "MAPPING_ID", nullable = false, insertable = false, updatable = false),
		@JoinColumn(name = "MAPPING_ORDER", nullable = false, insertable = false, updatable = false) })
	private MappingRule mappingRule;
	
	@Transient
	@JsonIgnore
	private String validateMessage;
	
	/**
	 * Typed as Object, so readers must cast it to whatever type was stored. It is neither
	 * persisted nor included in JSON.
	 */
	@Transient
	@JsonIgnore
	private Object expression;

	public MappingRuleDetailPK getPk() {
		return pk;
	}

	public void setPk(MappingRuleDetailPK pk) {
		this.pk = pk;
	}

	public String getTargetFieldPath() {
		return targetFieldPath;
	}

	public void setTargetFieldPath(String targetFieldPath) {
		this.targetFieldPath = targetFieldPath;
	}

	public String getMappingExpression() {
		return mappingExpression;
	}

	public void setMappingExpression(String mappingExpression) {
		this.mappingExpression = mappingExpression;
	}

	public char getSimpleMappingYn() {
		return simpleMappingYn;
	}

	public void setSimpleMappingYn(char simpleMappingYn) {
		this.simpleMappingYn = simpleMappingYn;
	}

	public String getArraySizeParameter() {
		return arraySizeParameter;
	}

	public void setArraySizeParameter(String arraySizeParameter) {
		this.arraySizeParameter = arraySizeParameter;
	}

	public MappingRule getMappingRule() {
		return mappingRule;
	}

	public void setMappingRule(MappingRule mappingRule) {
		this.mappingRule = mappingRule;
	}

	public String getValidateMessage() {
		return validateMessage;
	}

	public void setValidateMessage(String validateMessage) {
		this.validateMessage = validateMessage;
	}

	public Object getExpression() {
		return expression;
	}

	public void setExpression(Object expression) {
		this.expression = expression;
	}

	@Override
	public int compareTo(MappingRuleDetail o) {
		// Delegates to the key, which orders by mapping id, then mapping order, then detail
		// number.
		return pk.compareTo(o.pk);
	}

}
