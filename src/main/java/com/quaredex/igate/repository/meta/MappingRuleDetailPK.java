/*
 * Embeddable composite key for a mapping rule detail, made of a mapping id string and two ints,
 * mapping order and detail number. equals and hashCode cover the same three fields and treat null
 * ids as equal to each other. compareTo orders keys so that MappingRuleDetail lists can be sorted.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class MappingRuleDetailPK implements Serializable, Comparable<MappingRuleDetailPK> {
	private static final long serialVersionUID = 1922179331883203838L;

	@Column(name = "MAPPING_ID")
	private String mappingId;

	@Column(name = "MAPPING_ORDER")
	private int mappingOrder;

	@Column(name = "MAPPING_DETAIL_NO")
	private int mappingDetailNo;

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

	public int getMappingDetailNo() {
		return mappingDetailNo;
	}

	public void setMappingDetailNo(int mappingDetailNo) {
		this.mappingDetailNo = mappingDetailNo;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the fields in the order detail number, id, mapping order, with a null id
		// contributing 0. The ints default to 0, so an unset key hashes from zeros alone.
		result = prime * result + mappingDetailNo;
		result = prime * result + ((mappingId == null) ? 0 : mappingId.hashCode());
		result = prime * result + mappingOrder;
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
		MappingRuleDetailPK other = (MappingRuleDetailPK) obj;
		if (mappingDetailNo != other.mappingDetailNo)
			return false;
		if (mappingId == null) {
			if (other.mappingId != null)
				return false;
		} else if (!mappingId.equals(other.mappingId))
			return false;
		if (mappingOrder != other.mappingOrder)
			return false;
		return true;
	}

	@Override
	public int compareTo(MappingRuleDetailPK o) {
		// Orders by mappingId lexicographically, then by mappingOrder, then by mappingDetailNo,
		// using the sign of the int difference. For example, ("M1",2,1) precedes ("M1",2,3)
		// because 1 - 3 = -2. mappingId must be non-null on both keys.
		int ret = mappingId.compareTo(o.mappingId);
		if (0 != ret) return ret;
		ret = mappingOrder - o.mappingOrder;
		return 0 == ret ? mappingDetailNo - o.mappingDetailNo : ret;
	}

	@Override
	public String toString() {
		return "MappingRuleDetailPK [mappingId=" + mappingId + ", mappingOrder=" + mappingOrder + ", mappingDetailNo=" + mappingDetailNo + "]";
	}

}
