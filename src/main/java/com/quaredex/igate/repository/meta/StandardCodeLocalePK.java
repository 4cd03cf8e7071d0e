/*
 * Composite key of a standard code translation: standard code, adapter id and locale code. equals
 * and hashCode compare all three fields null-safely, so the key works in hash maps such as
 * StandardCode's translation map. compareTo gives an order over the same three fields.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;

public class StandardCodeLocalePK implements Serializable, Comparable<StandardCodeLocalePK> {
    private static final long serialVersionUID = 8101357776716974847L;

    @Column(name = "STANDARD_CODE")
    private String standardCode;

    @Column(name = "ADAPTER_ID")
    private String adapterId;

    @Column(name = "LOCALE_CODE")
    private String localeCode;

    /**
     * JPA needs a no-argument constructor to build the key when loading rows.
     */
    public StandardCodeLocalePK() {
    }

    /**
     * Arguments go standard code, adapter id, locale code, matching how StandardCode.getMessage
     * builds lookup keys.
     */
    public StandardCodeLocalePK(String standardCode, String adapterId, String localeCode) {
        this.standardCode = standardCode;
        this.adapterId = adapterId;
        this.localeCode = localeCode;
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

    public String getLocaleCode() {
        return localeCode;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    @Override
    public int hashCode() {
        // Mixes the three fields with a multiply-by-31 scheme and counts a null field as 0, so
        // keys that are equal under equals always hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
        result = prime * result + ((localeCode == null) ? 0 : localeCode.hashCode());
        result = prime * result + ((standardCode == null) ? 0 : standardCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass is never equal to this key.
        if (getClass() != obj.getClass())
            return false;
        StandardCodeLocalePK other = (StandardCodeLocalePK) obj;
        if (adapterId == null) {
            if (other.adapterId != null)
                return false;
        } else if (!adapterId.equals(other.adapterId))
            return false;
        if (localeCode == null) {
            if (other.localeCode != null)
                return false;
        } else if (!localeCode.equals(other.localeCode))
            return false;
        if (standardCode == null) {
            if (other.standardCode != null)
                return false;
        } else if (!standardCode.equals(other.standardCode))
            return false;
        return true;
    }

    @Override
    public int compareTo(StandardCodeLocalePK o) {
        // Orders by standard code, then adapter id, then locale code; for example (E01, A1, en)
        // sorts before (E01, A1, fr) because only the locales differ. Unlike equals, this needs
        // every field to be non-null, or String.compareTo throws.
        int ret = standardCode.compareTo(o.standardCode);
        if (0 != ret) return ret;
        ret = adapterId.compareTo(o.adapterId);
        return 0 != ret ? ret : localeCode.compareTo(o.localeCode);
    }
}
