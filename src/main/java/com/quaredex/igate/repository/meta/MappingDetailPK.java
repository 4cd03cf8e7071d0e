/*
 * Composite identifier that pairs a mapping id with an integer position, so that JPA maps both
 * columns as one embedded key and collections can hash, compare and sort keys by value.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_MAPPING_DETAIL and IGT_MAPPING_RULE: MAPPING_ID, MAPPING_ORDER. Ordered by the same columns in turn.
 */
@Embeddable
public class MappingDetailPK implements Serializable, Comparable<MappingDetailPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * thenComparingInt compares the positions as numbers, not as text. For example, ("M",2) sorts
	 * before ("M",10). A null mappingId throws NullPointerException when compared.
	 */
	private static final Comparator<MappingDetailPK> ORDER = Comparator.comparing(MappingDetailPK::getMappingId).thenComparingInt(MappingDetailPK::getMappingOrder);

	@Column(name = "MAPPING_ID")
	private String mappingId;
	@Column(name = "MAPPING_ORDER")
	private int mappingOrder;

	/**
	 * JPA needs a no-argument constructor. mappingOrder stays 0 until it is set.
	 */
	public MappingDetailPK() {
	}

	public MappingDetailPK(String mappingId, int mappingOrder) {
		this.mappingId = mappingId;
		this.mappingOrder = mappingOrder;
	}

	public String getMappingId() {
		return mappingId;
	}

	public void setMappingId(String mappingId) {
		this.mappingId = mappingId;
	}

	public int getMappingOrder() {
		return mappingOrder;
	}

	public void setMappingOrder(int mappingOrder) {
		this.mappingOrder = mappingOrder;
	}

	@Override
	public int hashCode() {
		// Objects.hash boxes mappingOrder to an Integer, so equal positions give equal hashes.
		return Objects.hash(mappingId, mappingOrder);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances are never equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		MappingDetailPK other = (MappingDetailPK) obj;
		return Objects.equals(mappingId, other.mappingId) && mappingOrder == other.mappingOrder;
	}

	@Override
	public int compareTo(MappingDetailPK o) {
		return ORDER.compare(this, o);
	}

	@Override
	public String toString() {
		return "MappingDetailPK [mappingId=" + mappingId + ", mappingOrder=" + mappingOrder + "]";
	}
}
