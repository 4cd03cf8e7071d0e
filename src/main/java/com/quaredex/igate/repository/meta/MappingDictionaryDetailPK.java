/*
 * Composite key for a mapping dictionary detail, made of a dictionary name and a target field path
 * that map to DICTIONARY_NAME and TARGET_FIELD_PATH. equals and hashCode use exactly these two
 * fields and treat two nulls as equal, so a key can serve in hash-based collections. compareTo
 * gives the natural order that MappingDictionaryDetail relies on for sorting.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;

public class MappingDictionaryDetailPK implements Serializable, Comparable<MappingDictionaryDetailPK> {
	private static final long serialVersionUID = -5037723206147623837L;
	
	@Column(name = "DICTIONARY_NAME")
	private String dictionaryName;
	
	@Column(name = "TARGET_FIELD_PATH")
	private String targetFieldPath;
	
	/**
	 * No-argument constructor for JPA instantiation. Both fields stay null until they are set.
	 */
	public MappingDictionaryDetailPK() {
		
	}
	
	public MappingDictionaryDetailPK(String dictionaryName, String targetFieldPath) {
		this.dictionaryName = dictionaryName;
		this.targetFieldPath = targetFieldPath;
	}

	public String getDictionaryName() {
		return dictionaryName;
	}

	public void setDictionaryName(String dictionaryName) {
		this.dictionaryName = dictionaryName;
	}

	public String getTargetFieldPath() {
		return targetFieldPath;
	}

	public void setTargetFieldPath(String targetFieldPath) {
		this.targetFieldPath = targetFieldPath;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based combination in which a null field contributes 0, matching equals,
		// where two nulls count as equal.
		result = prime * result + ((dictionaryName == null) ? 0 : dictionaryName.hashCode());
		result = prime * result + ((targetFieldPath == null) ? 0 : targetFieldPath.hashCode());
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
		MappingDictionaryDetailPK other = (MappingDictionaryDetailPK) obj;
		if (dictionaryName == null) {
			if (other.dictionaryName != null)
				return false;
		} else if (!dictionaryName.equals(other.dictionaryName))
			return false;
		if (targetFieldPath == null) {
			if (other.targetFieldPath != null)
				return false;
		} else if (!targetFieldPath.equals(other.targetFieldPath))
			return false;
		return true;
	}

	@Override
	public int compareTo(MappingDictionaryDetailPK o) {
		// Compares dictionary names first and breaks ties on target field path, so ("A","z") sorts
		// before ("B","a"). Unlike equals, this needs both fields non-null on both keys, or
		// String.compareTo throws NullPointerException.
		int ret = dictionaryName.compareTo(o.dictionaryName);
		return 0 == ret ? targetFieldPath.compareTo(o.targetFieldPath) : ret;
	}

	@Override
	public String toString() {
		return "MappingDetailPK [dictionaryName=" + dictionaryName + ", targetFieldPath=" + targetFieldPath + "]";
	}

}
