/*
 * Embeddable composite key for a rule source: mapping id, mapping order and parameter order.
 * equals, hashCode and compareTo all use these three fields in that order, so equal keys compare
 * as 0 and hash alike. MappingRuleSource sorts by this key.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class MappingRuleSourcePK implements Serializable, Comparable<MappingRuleSourcePK> {
	private static final long serialVersionUID = 4645971096076134334L;

	@Column(name = "MAPPING_ID")
	private String mappingId;

	@Column(name = "MAPPING_ORDER")
	private int mappingOrder;

	@Column(name = "PARAMETER_ORDER")
	private int parameterOrder;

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

	public int getParameterOrder() {
		return parameterOrder;
	}

	public void setParameterOrder(int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds id, then mapping order, then parameter order with multiplier 31. For example, a
		// null id with order 1 and parameter 2 gives 31*1+0 = 31, then 31*31+1 = 962, then
		// 31*962+2 = 29824.
		result = prime * result + ((mappingId == null) ? 0 : mappingId.hashCode());
		result = prime * result + mappingOrder;
		result = prime * result + parameterOrder;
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
		MappingRuleSourcePK other = (MappingRuleSourcePK) obj;
		// Null ids match only each other. The two ints compare by value.
		if (mappingId == null) {
			if (other.mappingId != null)
				return false;
		} else if (!mappingId.equals(other.mappingId))
			return false;
		if (mappingOrder != other.mappingOrder)
			return false;
		if (parameterOrder != other.parameterOrder)
			return false;
		return true;
	}

	@Override
	public int compareTo(MappingRuleSourcePK o) {
		// Orders by id lexicographically, then by mapping order, then by parameter order, using
		// the sign of the int difference, so ("A",1,5) sorts before ("A",2,0). mappingId must be
		// non-null on both keys.
		int ret = mappingId.compareTo(o.mappingId);
		if (0 != ret) return ret;
		ret = mappingOrder - o.mappingOrder;
		return 0 == ret ? parameterOrder - o.parameterOrder : ret;
	}

	@Override
	public String toString() {
		return "MappingRuleSourcePK [mappingId=" + mappingId + ", mappingOrder=" + mappingOrder + ", parameterOrder=" + parameterOrder + "]";
	}

}
