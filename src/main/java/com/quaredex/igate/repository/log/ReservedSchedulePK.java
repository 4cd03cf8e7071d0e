/*
 * Four-part embeddable key for a scheduled run: reserve date-time text, instance id, schedule name
 * and a one-character schedule type. equals and hashCode cover all four parts, with the char
 * compared by value and the strings compared null-safely. toString renders every part for logging.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class ReservedSchedulePK implements Serializable {
    private static final long serialVersionUID = -2722831220964056952L;
    
    /**
     * Intended values for scheduleType; the field itself accepts any char.
     */
    public final static char TYPE_INTERFACE = 'I';
    public final static char TYPE_JOB = 'J';

    @Column(name = "RESERVE_DATE_TIME")
    private String reserveDateTime;
    
    @FieldRestriction(unformalize = 'B', where = 'E')
    @Column(name = "INSTANCE_ID")
    private String instanceId;
    
    @FieldRestriction(unformalize = 'B', where = 'I')
    @Column(name = "RESERVE_SCHEDULE")
    private String reserveSchedule;
    
    /**
     * Defaults to a space (0x20), so a key built by the no-argument constructor matches neither
     * TYPE_INTERFACE nor TYPE_JOB until a type is set.
     */
    @FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
    @Column(name = "SCHEDULE_TYPE")
    private char scheduleType = 0x20;

    public ReservedSchedulePK() {
    }
    
    /**
     * Stores the arguments as given without checking them, so null strings and any char are
     * accepted.
     */
    public ReservedSchedulePK(String reserveDateTime, String instanceId, String reserveSchedule, char scheduleType) {
        this.reserveDateTime = reserveDateTime;
        this.instanceId = instanceId;
        this.reserveSchedule = reserveSchedule;
        this.scheduleType = scheduleType;
    }    

    public String getReserveDateTime() {
        return reserveDateTime;
    }

    public void setReserveDateTime(String reserveDateTime) {
        this.reserveDateTime = reserveDateTime;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getReserveSchedule() {
        return reserveSchedule;
    }

    public void setReserveSchedule(String reserveSchedule) {
        this.reserveSchedule = reserveSchedule;
    }

    public char getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(char scheduleType) {
        this.scheduleType = scheduleType;
    }

    /**
     * The three strings are folded with 31 and null adds 0, then the char is added as its numeric
     * code. With all strings null and type 'I' (73): 1, 31, 961, 29791, then 29791*31 + 73 =
     * 923594; with the default space (32) the result is 923553.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((instanceId == null) ? 0 : instanceId.hashCode());
        result = prime * result + ((reserveDateTime == null) ? 0 : reserveDateTime.hashCode());
        result = prime * result + ((reserveSchedule == null) ? 0 : reserveSchedule.hashCode());
        result = prime * result + scheduleType;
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
        ReservedSchedulePK other = (ReservedSchedulePK) obj;
        if (instanceId == null) {
            if (other.instanceId != null)
                return false;
        } else if (!instanceId.equals(other.instanceId))
            return false;
        if (reserveDateTime == null) {
            if (other.reserveDateTime != null)
                return false;
        } else if (!reserveDateTime.equals(other.reserveDateTime))
            return false;
        if (reserveSchedule == null) {
            if (other.reserveSchedule != null)
                return false;
        } else if (!reserveSchedule.equals(other.reserveSchedule))
            return false;
        // scheduleType is a primitive, so == compares its value directly and no null case exists.
        if (scheduleType != other.scheduleType)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ReservedSchedulePK [reserveDateTime=" + reserveDateTime + ", instanceId=" + instanceId
                + ", reserveSchedule=" + reserveSchedule + ", scheduleType=" + scheduleType + "]";
    }
}
