/*
 * JPA entity linking a mapping rule to one source record in IGT_MAPPING_RULE_SOURCE, keyed by
 * mapping id, mapping order and parameter order. The parent MappingRule is joined read-only on
 * MAPPING_ID and MAPPING_ORDER, since the key writes those columns. recordId is the persisted
 * reference, while recordObject is a runtime slot for a resolved Record kept out of the database
 * and JSON.
 */
package com.quaredex.igate.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
@Table(name = "IGT_MAPPING_RULE_SOURCE")
@Proxy(lazy = false)
public class MappingRuleSource implements Serializable, Comparable<MappingRuleSource> {
	private static final long serialVersionUID = -1825065014568429681L;

	@EmbeddedId
	private MappingRuleSourcePK pk;
	
	@Column(name = "RECORD_ID")
	private String recordId;

	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "MAPPING_ID", nullable = false, insertable = false, updatable = false),
		@JoinColumn(name = "MAPPING_ORDER", nullable = false, insertable = false, updatable = false) })
	private MappingRule mappingRule;

	@Transient
	@JsonIgnore
	private Record recordObject;
	
	public MappingRuleSourcePK getPk() {
		return pk;
	}

	public void setPk(MappingRuleSourcePK pk) {
		this.pk = pk;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public MappingRule getMappingRule() {
		return mappingRule;
	}

	public void setMappingRule(MappingRule mappingRule) {
		this.mappingRule = mappingRule;
	}

	public Record getRecordObject() {
		return recordObject;
	}

	public void setRecordObject(Record recordObject) {
		this.recordObject = recordObject;
	}

	@Override
	public int compareTo(MappingRuleSource o) {
		// Sorts by key, giving the same mapping id, mapping order, parameter order sequence that
		// MappingRule declares in its @OrderBy.
		return pk.compareTo(o.pk);
	}

}
