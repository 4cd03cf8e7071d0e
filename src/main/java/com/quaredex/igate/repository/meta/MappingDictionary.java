/*
 * Named dictionary of mapping entries in IGT_MAPPING_DICTIONARY. It holds its detail rows twice:
 * as a persisted map keyed by each detail's pk and as a separate transient list.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * 매핑 사전 모델
 */
@Entity
@Table(name = "IGT_MAPPING_DICTIONARY")
@Proxy(lazy = false)
public class MappingDictionary implements Serializable {
	private static final long serialVersionUID = 3370911513326951095L;

	@Id
	@Column(name = "DICTIONARY_NAME")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String dictionaryName;

	@Column(name = "DICTIONARY_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String dictionaryDesc;

	/**
	 * Owned by each detail's mappingDictionary field, cascaded from the dictionary and loaded
	 * eagerly by its own select. Removing a map entry deletes that detail row, and each entry's
	 * key must equal the detail's own pk.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "mappingDictionary", orphanRemoval = true)
	@MapKey(name = "pk")
	@Fetch(FetchMode.SELECT)
	private Map<MappingDictionaryDetailPK, MappingDictionaryDetail> mappingDictionaryDetail;

	/**
	 * Not stored, and this class does not keep it in step with the map above, so callers must fill
	 * or read each side themselves. It is this list, not the map, that carries the childClass
	 * restriction.
	 */
	@Transient
	@FieldRestriction(childClass = MappingDictionaryDetail.class)
	private List<MappingDictionaryDetail> mappingDictionaryDetails;

	public String getDictionaryName() {
		return dictionaryName;
	}

	public void setDictionaryName(String dictionaryName) {
		this.dictionaryName = dictionaryName;
	}

	public String getDictionaryDesc() {
		return dictionaryDesc;
	}

	public void setDictionaryDesc(String dictionaryDesc) {
		this.dictionaryDesc = dictionaryDesc;
	}

	public Map<MappingDictionaryDetailPK, MappingDictionaryDetail> getMappingDictionaryDetail() {
		return mappingDictionaryDetail;
	}

	/**
	 * Replaces the map reference outright. With orphanRemoval, Hibernate expects the collection of
	 * a loaded entity to be changed in place rather than swapped for another.
	 */
	public void setMappingDictionaryDetail(Map<MappingDictionaryDetailPK, MappingDictionaryDetail> mappingDictionaryDetail) {
		this.mappingDictionaryDetail = mappingDictionaryDetail;
	}

	public List<MappingDictionaryDetail> getMappingDictionaryDetails() {
		return mappingDictionaryDetails;
	}

	public void setMappingDictionaryDetails(List<MappingDictionaryDetail> mappingDictionaryDetails) {
		this.mappingDictionaryDetails = mappingDictionaryDetails;
	}
}
