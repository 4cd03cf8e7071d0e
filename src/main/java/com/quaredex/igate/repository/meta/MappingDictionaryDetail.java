/*
 * JPA entity for one row of IGT_MAPPING_DICTIONARY_DETAIL. Its composite key holds a dictionary
 * name and a target field path, and the row carries a mapping expression string. The owning
 * MappingDictionary is joined through DICTIONARY_NAME, a column the key also holds, so that
 * association is read-only. Instances sort by their key.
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
@Table(name = "IGT_MAPPING_DICTIONARY_DETAIL")
@Proxy(lazy = false)
public class MappingDictionaryDetail implements Serializable, Comparable<MappingDictionaryDetail> {
	private static final long serialVersionUID = 7295031634406898423L;

	@EmbeddedId
	private MappingDictionaryDetailPK pk;
	
	@Column(name = "MAPPING_EXPRESSION")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String mappingExpression;
	
	/**
	 * Marked insertable and updatable false because DICTIONARY_NAME is written through pk, so
	 * setting this reference alone does not change the stored dictionary name.
	 */
	@ManyToOne
	@JoinColumn(name = "DICTIONARY_NAME", nullable = false, insertable = false, updatable = false)
	private MappingDictionary mappingDictionary;

	public MappingDictionaryDetailPK getPk() {
		return pk;
	}

	public void setPk(MappingDictionaryDetailPK pk) {
		this.pk = pk;
	}

	public String getMappingExpression() {
		return mappingExpression;
	}

	public void setMappingExpression(String mappingExpression) {
		this.mappingExpression = mappingExpression;
	}

	public MappingDictionary getMappingDictionary() {
		return mappingDictionary;
	}

	public void setMappingDictionary(MappingDictionary mappingDictionary) {
		this.mappingDictionary = mappingDictionary;
	}

	@Override
	public int compareTo(MappingDictionaryDetail o) {
		// Orders by dictionary name, then by target field path. Both instances need a non-null pk.
		return pk.compareTo(o.pk);
	}

}
