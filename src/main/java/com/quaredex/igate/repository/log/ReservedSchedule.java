/*
 * Scheduled run entry stored in IGT_RESERVED_SCHEDULE, keyed by a ReservedSchedulePK of reserve
 * date-time, instance, schedule name and type. Each row tracks a one-character execution status,
 * an execute timestamp and the details of any exception. The named queries fetch keys matching a
 * date pattern or from a date onward for one instance, schedule and type. They also reset a row to
 * ready, optionally clearing its exception columns, or mark it cancelled by key. The from/to range
 * timestamps exist only in memory.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_RESERVED_SCHEDULE")
@Proxy(lazy = false)
@NamedQueries({ 
    // LIKE takes the parameter as a pattern, so the caller supplies any wildcards. Results come
    // back as keys, not entities, in string order of reserveDateTime.
    @NamedQuery(name = ReservedSchedule.SELECT_TODAY, query = "SELECT pk FROM ReservedSchedule WHERE pk.reserveDateTime LIKE :reserveDateTime AND pk.instanceId=:instanceId AND pk.reserveSchedule=:reserveSchedule AND pk.scheduleType=:scheduleType ORDER BY pk.reserveDateTime"), 
    @NamedQuery(name = ReservedSchedule.SELECT_RESERVED, query = "SELECT pk FROM ReservedSchedule WHERE pk.reserveDateTime >= :reserveDateTime AND pk.instanceId=:instanceId AND pk.reserveSchedule=:reserveSchedule AND pk.scheduleType=:scheduleType ORDER BY pk.reserveDateTime"),
    @NamedQuery(name = ReservedSchedule.UPDATE_STATUS_READY, query = "UPDATE ReservedSchedule SET executeStatus='R' WHERE pk=:pk"),
    @NamedQuery(name = ReservedSchedule.UPDATE_STATUS_READY_WITH_EXCEPTION, query = "UPDATE ReservedSchedule SET executeStatus='R', exceptionMessage=NULL, exceptionDateTime=NULL, exceptionId=NULL WHERE pk=:pk"),
    @NamedQuery(name = ReservedSchedule.UPDATE_STATUS_CANCEL, query = "UPDATE ReservedSchedule SET executeStatus='C' WHERE pk=:pk")
    
})
public class ReservedSchedule implements Serializable {
    private static final long serialVersionUID = -7048647584043271256L;
    
    // Values stored in executeStatus. The named queries hard-code 'R' and 'C', so changing
    // STATUS_READY or STATUS_CANCEL here does not change what those updates write.
    public final static char STATUS_READY = 'R';
    public final static char STATUS_WAITING = 'W';
    public final static char STATUS_ACTIVE = 'A';
    public final static char STATUS_DONE = 'D';
    public final static char STATUS_SKIP = 'S';
    public final static char STATUS_ERROR= 'E';
    public final static char STATUS_CANCEL = 'C';
    
    // Used as the @NamedQuery names above and passed to the EntityManager to run them, so each
    // must stay unique within the persistence unit.
    public final static String SELECT_TODAY = "reservedSchedule.select.today";
    public final static String SELECT_RESERVED = "reservedSchedule.select.reserved";    
    public final static String UPDATE_STATUS_READY = "reservedSchedule.update.status.ready";
    public final static String UPDATE_STATUS_READY_WITH_EXCEPTION = "reservedSchedule.update.status.readyWithException";
    public final static String UPDATE_STATUS_CANCEL = "reservedSchedule.update.status.cancel";
    
    @EmbeddedId
    private ReservedSchedulePK pk;

    // Starts as a space (0x20), which is none of the STATUS_ constants, rather than the char
    // default of zero. A new entity therefore holds a blank status until one is set.
    @FieldRestriction(unformalize = 'B', nullable = false, where = 'E')
    @Column(name = "EXECUTE_STATUS")
    private char executeStatus = 0x20;
    
    @Column(name = "EXECUTE_TIMESTAMP")
    private Timestamp executeTimestamp;

    @Column(name = "EXCEPTION_MESSAGE")
    private String exceptionMessage;

    // Stored as a string, unlike executeTimestamp, and cleared together with exceptionMessage and
    // exceptionId by UPDATE_STATUS_READY_WITH_EXCEPTION.
    @Column(name = "EXCEPTION_DATE_TIME")
    private String exceptionDateTime;

    @Column(name = "EXCEPTION_ID")
    private String exceptionId;
    
    // Not persisted and not used by the named queries; these only carry a range between callers in
    // memory.
    @Transient
    private Timestamp fromReserveDateTime;
    
    @Transient
    private Timestamp toReserveDateTime;
    
    public ReservedSchedulePK getPk() {
        return pk;
    }

    public void setPk(ReservedSchedulePK pk) {
        this.pk = pk;
    }

    public char getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(char executeStatus) {
        this.executeStatus = executeStatus;
    }

    public Timestamp getExecuteTimestamp() {
        return executeTimestamp;
    }

    public void setExecuteTimestamp(Timestamp executeTimestamp) {
        this.executeTimestamp = executeTimestamp;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionDateTime() {
        return exceptionDateTime;
    }

    public void setExceptionDateTime(String exceptionDateTime) {
        this.exceptionDateTime = exceptionDateTime;
    }

    public String getExceptionId() {
        return exceptionId;
    }

    public void setExceptionId(String exceptionId) {
        this.exceptionId = exceptionId;
    }

    public Timestamp getFromReserveDateTime() {
        return fromReserveDateTime;
    }

    public void setFromReserveDateTime(Timestamp fromReserveDateTime) {
        this.fromReserveDateTime = fromReserveDateTime;
    }

    public Timestamp getToReserveDateTime() {
        return toReserveDateTime;
    }

    public void setToReserveDateTime(Timestamp toReserveDateTime) {
        this.toReserveDateTime = toReserveDateTime;
    }    
}
