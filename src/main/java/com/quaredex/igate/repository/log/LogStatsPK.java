/*
 * Composite key of five string columns for a stats row, embedded in an entity as its identity. The
 * persistence provider builds instances with the no-argument constructor and fills the fields by
 * reflection, while application code uses the five-argument constructor or the setters. Two keys
 * are equal only when all five columns match, with null matching only null, and hashCode folds the
 * same five fields so equal keys always hash alike.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class LogStatsPK implements Serializable {
    private static final long serialVersionUID = 3291287396998927739L;

    /**
     * Kept as a plain string, so equality is exact text comparison: two values that differ only in
     * formatting are different keys.
     */
    @Column(name="LOG_DATE_TIME")
    private String logDateTime; // PK
    
    @Column(name="STATS_TYPE")
    private String statsType;   // PK

    @FieldRestriction(unformalize='B', where='I')
    @Column(name="ADAPTER_ID")
    private String adapterId;   // PK

    @FieldRestriction(unformalize='B', where='I')
    @Column(name="INTERFACE_SERVICE_ID")
    private String interfaceServiceId;  // PK

    @FieldRestriction(unformalize='B', where='I')
    @Column(name="LOG_INSTANCE_ID")
    private String logInstanceId;   // PK

    /**
     * Required by JPA for embeddables; leaves every column null until the provider or a setter
     * fills it.
     */
    public LogStatsPK() {
    }

    public LogStatsPK(String logDateTime, String statsType, String adapterId, String interfaceServiceId, String logInstanceId) {
        this.logDateTime = logDateTime;
        this.statsType = statsType;
        this.adapterId = adapterId;
        this.interfaceServiceId = interfaceServiceId;
        this.logInstanceId = logInstanceId;
    }

    public String getLogDateTime() {
        return logDateTime;
    }

    /**
     * The setters change the hash, so a key already stored in a HashMap or HashSet must not be
     * changed while it is there.
     */
    public void setLogDateTime(String logDateTime) {
        this.logDateTime = logDateTime;
    }

    public String getStatsType() {
        return statsType;
    }

    public void setStatsType(String statsType) {
        this.statsType = statsType;
    }

    public String getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    public String getInterfaceServiceId() {
        return interfaceServiceId;
    }

    public void setInterfaceServiceId(String interfaceServiceId) {
        this.interfaceServiceId = interfaceServiceId;
    }

    public String getLogInstanceId() {
        return logInstanceId;
    }

    public void setLogInstanceId(String logInstanceId) {
        this.logInstanceId = logInstanceId;
    }

    /**
     * Standard 31-multiplier fold in the order adapterId, interfaceServiceId, logDateTime,
     * logInstanceId, statsType, where a null field adds 0. With all fields null the result goes 1,
     * 31, 961, 29791, 923521, 28629151, which is 31 to the fifth power; larger values wrap
     * silently on int overflow.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
        result = prime * result + ((interfaceServiceId == null) ? 0 : interfaceServiceId.hashCode());
        result = prime * result + ((logDateTime == null) ? 0 : logDateTime.hashCode());
        result = prime * result + ((logInstanceId == null) ? 0 : logInstanceId.hashCode());
        result = prime * result + ((statsType == null) ? 0 : statsType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match rather than instanceof, so a subclass instance never equals a
        // LogStatsPK and equality stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        LogStatsPK other = (LogStatsPK) obj;
        // Each field follows the same pattern: both null counts as equal, and otherwise
        // String.equals decides. The first mismatch returns false at once.
        if (adapterId == null) {
            if (other.adapterId != null)
                return false;
        } else if (!adapterId.equals(other.adapterId))
            return false;
        if (interfaceServiceId == null) {
            if (other.interfaceServiceId != null)
                return false;
        } else if (!interfaceServiceId.equals(other.interfaceServiceId))
            return false;
        if (logDateTime == null) {
            if (other.logDateTime != null)
                return false;
        } else if (!logDateTime.equals(other.logDateTime))
            return false;
        if (logInstanceId == null) {
            if (other.logInstanceId != null)
                return false;
        } else if (!logInstanceId.equals(other.logInstanceId))
            return false;
        if (statsType == null) {
            if (other.statsType != null)
                return false;
        } else if (!statsType.equals(other.statsType))
            return false;
        return true;
    }
}
