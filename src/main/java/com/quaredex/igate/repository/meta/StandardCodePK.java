/*
 * Composite key of a standard code: the code plus the adapter id it belongs to. It supplies
 * null-safe equals and hashCode over both fields, a readable toString, and an ordering by code and
 * then adapter.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;

public class StandardCodePK implements Serializable, Comparable<StandardCodePK> {
    private static final long serialVersionUID = -2968075022467684630L;

    @Column(name = "ADAPTER_ID")
    @FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
    private String adapterId;

    @Column(name = "STANDARD_CODE")
    @FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
    private String standardCode;

    /**
     * A no-argument constructor is required for JPA to create the key when it reads a row.
     */
    public StandardCodePK() {
    }

    /**
     * Note the argument order: standard code first, then adapter id.
     */
    public StandardCodePK(String standardCode, String adapterId) {
        this.standardCode = standardCode;
        this.adapterId = adapterId;
    }

    public String getStandardCode() {
        return standardCode;
    }

    public void setStandardCode(String standardCode) {
        this.standardCode = standardCode;
    }

    public String getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Adapter id is hashed first and standard code second, with a null counted as 0; this
        // agrees with equals, which treats two nulls as equal.
        result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
        result = prime * result + ((standardCode == null) ? 0 : standardCode.hashCode());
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
        StandardCodePK other = (StandardCodePK) obj;
        if (adapterId == null) {
            if (other.adapterId != null)
                return false;
        } else if (!adapterId.equals(other.adapterId))
            return false;
        if (standardCode == null) {
            if (other.standardCode != null)
                return false;
        } else if (!standardCode.equals(other.standardCode))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints both fields, for example StandardCodePK [standardCode=E01, adapterId=A1].
        return "StandardCodePK [standardCode=" + standardCode + ", adapterId=" + adapterId + "]";
    }

    @Override
    public int compareTo(StandardCodePK o) {
        // Sorts by standard code and uses adapter id only to break ties, so (E01, B2) comes after
        // (E01, A1) but before (E02, A1); a null field here throws NullPointerException.
        int ret = standardCode.compareTo(o.standardCode);
        return 0 == ret ? adapterId.compareTo(o.adapterId) : ret;
    }
}
