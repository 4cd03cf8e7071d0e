/*
 * JPA entity for a mapping rule in IGT_MAPPING_RULE, keyed by a MappingDetailPK and naming a
 * record by id. It owns two child lists, MappingRuleSource and MappingRuleDetail, which point back
 * through their mappingRule field. Both lists load eagerly with separate selects, cascade every
 * operation and delete children removed from the list. Three transient, JSON-ignored fields carry
 * runtime state that is neither stored nor serialized: a resolved record object, a source-editable
 * flag and operation variables. Equality rests on the key alone.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.imanager.repository.EmbeddedMeta;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_MAPPING_RULE")
@Proxy(lazy = false)
public class MappingRule implements Serializable, EmbeddedMeta {
	private static final long serialVersionUID = 2316297020999082201L;

	@EmbeddedId
	private MappingDetailPK pk;
	
	@Column(name = "RECORD_ID")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String recordId;

	/**
	 * Loaded sorted by mapping id, mapping order, then parameter order. Because of orphanRemoval,
	 * dropping an entry from this list deletes its row on flush.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, mappedBy = "mappingRule", orphanRemoval = true)
	@OrderBy("pk.mappingId, pk.mappingOrder, pk.parameterOrder")
	@Fetch(FetchMode.SELECT)
	private List<MappingRuleSource> mappingRuleSources;

	/**
	 * Loaded sorted by mapping id, mapping order, then detail number, with the same cascade and
	 * orphan-removal rules as the source list.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, mappedBy = "mappingRule", orphanRemoval = true)
	@OrderBy("pk.mappingId, pk.mappingOrder, pk.mappingDetailNo")
	@Fetch(FetchMode.SELECT)
	private List<MappingRuleDetail> mappingRuleDetails;

	@Transient
	@JsonIgnore
	private transient Record recordObject;
	
	@Transient
	@JsonIgnore
	private transient boolean sourceEditable;
	
	@Transient
	@JsonIgnore
	private transient Collection<IOperationVariable> operationVariables;

	public MappingRule() {
		
	}
	
	/**
	 * Sets only the key. recordId and both child lists stay null until they are set or loaded.
	 */
	public MappingRule(MappingDetailPK pk) {
		this.pk = pk;
	}
	
	public MappingDetailPK getPk() {
		return pk;
	}

	public void setPk(MappingDetailPK pk) {
		this.pk = pk;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public List<MappingRuleSource> getMappingRuleSources() {
		return mappingRuleSources;
	}

	public void setMappingRuleSources(List<MappingRuleSource> mappingRuleSources) {
		this.mappingRuleSources = mappingRuleSources;
	}

	public List<MappingRuleDetail> getMappingRuleDetails() {
		return mappingRuleDetails;
	}

	public void setMappingRuleDetails(List<MappingRuleDetail> mappingRuleDetails) {
		this.mappingRuleDetails = mappingRuleDetails;
	}

	public Record getRecordObject() {
		return recordObject;
	}

	public void setRecordObject(Record recordObject) {
		this.recordObject = recordObject;
	}

	public boolean isSourceEditable() {
		return sourceEditable;
	}

	public void setSourceEditable(boolean sourceEditable) {
		this.sourceEditable = sourceEditable;
	}

	public Collection<IOperationVariable> getOperationVariables() {
		return operationVariables;
	}

	public void setOperationVariables(Collection<IOperationVariable> operationVariables) {
		this.operationVariables = operationVariables;
	}

	@Override
	public boolean equals(Object obj) {
		// Two rules are equal when their keys are equal. This needs a non-null pk on the instance
		// it is called on.
		return ((obj instanceof MappingRule) && pk.equals(((MappingRule) obj).pk));
	}

	@Override
	public boolean isEmbedded() {
		return true;
	}

}
