/*
 * One detail row of a mapping in IGT_MAPPING_DETAIL, keyed by a composite pk; its target form is
 * what Mapping.findMappingDetail groups details by.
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
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

/**
 * 맵핑 상세 모델
 */
@Entity
@Table(name = "IGT_MAPPING_DETAIL")
@Proxy(lazy = false)
public class MappingDetail implements Serializable, Comparable<MappingDetail> {
	private static final long serialVersionUID = 555209157384581955L;

	@EmbeddedId
	private MappingDetailPK pk;

	/**
	 * May be null; Mapping.findMappingDetail files null and empty values under the same empty key.
	 */
	@Column(name = "TARGET_FORM")
	@FieldRestriction(unformalize = 'B')
	private String targetForm;

	@Column(name = "MAPPING_DETAIL_DESC")
	@FieldRestriction(unformalize = 'B')
	private String mappingDetailDesc;

	/**
	 * Read-only reference to the owning mapping: MAPPING_ID is not written through it but through
	 * the pk, whose mappingId property Mapping's OrderBy refers to.
	 */
	@ManyToOne
	@JoinColumn(name = "MAPPING_ID", nullable = false, insertable = false, updatable = false)
	private Mapping mapping;

	/**
	 * Not persisted; holds only what setMappingRuleObject was given.
	 */
	@Transient
	private MappingRule mappingRuleObject;

	public MappingDetail() {
	}

	public MappingDetailPK getPk() {
		return pk;
	}

	public void setPk(MappingDetailPK pk) {
		this.pk = pk;
	}

	public String getTargetForm() {
		return targetForm;
	}

	public void setTargetForm(String targetForm) {
		this.targetForm = targetForm;
	}

	public String getMappingDetailDesc() {
		return mappingDetailDesc;
	}

	public void setMappingDetailDesc(String mappingDetailDesc) {
		this.mappingDetailDesc = mappingDetailDesc;
	}

	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	public MappingRule getMappingRuleObject() {
		return mappingRuleObject;
	}

	public void setMappingRuleObject(MappingRule mappingRuleObject) {
		this.mappingRuleObject = mappingRuleObject;
	}

	/**
	 * Ordering is whatever MappingDetailPK.compareTo defines; a null pk on this side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(MappingDetail o) {
		return pk.compareTo(o.pk);
	}
}
