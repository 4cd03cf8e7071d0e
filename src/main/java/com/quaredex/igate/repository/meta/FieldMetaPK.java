/*
 * Composite key for field templates, combining a meta domain with a field id. equals and hashCode
 * compare both parts with null-tolerant checks, and compareTo sorts by domain first, then by field
 * id.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class FieldMetaPK implements Serializable, Comparable<FieldMetaPK> {
	private static final long serialVersionUID = 9067146057605027796L;

	@Column(name = "META_DOMAIN")
	@FieldRestriction(unformalize = 'B', where = 'E', nullable = false)
	private String metaDomain;
	
	@Column(name = "FIELD_ID")
	@FieldRestriction(unformalize = 'B', where = 'k', nullable = false)
	private String fieldId;
	
	public FieldMetaPK() {
		
	}
	
	public FieldMetaPK(String metaDomain, String fieldId) {
		this.metaDomain = metaDomain;
		this.fieldId = fieldId;
	}

	public String getMetaDomain() {
		return metaDomain;
	}

	public void setMetaDomain(String metaDomain) {
		this.metaDomain = metaDomain;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	@Override
    public int hashCode() {
	    // Folds fieldId and then metaDomain with multiplier 31. Example: fieldId "X" (hash 88) and
	    // metaDomain "D" (hash 68) give 31 * (31 + 88) + 68 = 3757.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((fieldId == null) ? 0 : fieldId.hashCode());
	    result = prime * result + ((metaDomain == null) ? 0 : metaDomain.hashCode());
	    return result;
    }

	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    // Uses an exact class comparison, so a subclass instance never equals an instance of this
	    // type.
	    if (getClass() != obj.getClass())
		    return false;
	    FieldMetaPK other = (FieldMetaPK) obj;
	    if (fieldId == null) {
		    if (other.fieldId != null)
			    return false;
	    } else if (!fieldId.equals(other.fieldId))
		    return false;
	    if (metaDomain == null) {
		    if (other.metaDomain != null)
			    return false;
	    } else if (!metaDomain.equals(other.metaDomain))
		    return false;
	    return true;
    }

	@Override
    public String toString() {
	    return "FieldMetaPK [metaDomain=" + metaDomain + ", fieldId=" + fieldId + "]";
    }

	@Override
    public int compareTo(FieldMetaPK o) {
		// The domain dominates: ("A","Z") sorts before ("B","A") because the domain comparison is
		// nonzero, so fieldId is never consulted.
		int ret = metaDomain.compareTo(o.metaDomain);
		return 0 == ret ? fieldId.compareTo(o.fieldId) : ret;
    }
}
