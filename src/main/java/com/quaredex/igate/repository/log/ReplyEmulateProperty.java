/*
 * One named field value belonging to a reply template, stored in IGT_REPLY_EMULATE_PROPERTY under
 * a key of service id, reply id and field path. It links back to its parent ReplyEmulate through
 * the SERVICE_ID and REPLY_ID columns, which are also part of its own key. Sorting delegates
 * entirely to the key's ordering.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_REPLY_EMULATE_PROPERTY")
@Proxy(lazy = false)
public class ReplyEmulateProperty implements Serializable, Comparable<ReplyEmulateProperty> {
    private static final long serialVersionUID = 1074909744931363431L;

    @EmbeddedId
    private ReplyEmulatePropertyPK pk; // PK [SERVICE_ID+REPLY_ID+FIELD_PATH]
    
    @Column(name = "FIELD_VALUE")
    private String fieldvalue;
        
    /**
     * The join columns are neither insertable nor updatable, so the stored SERVICE_ID and REPLY_ID
     * come only from pk. Setting replyemulate does not move the row, and pk must carry the
     * parent's service and reply ids.
     */
    @ManyToOne
    @JoinColumns({
        @JoinColumn(name = "SERVICE_ID", referencedColumnName = "SERVICE_ID", nullable = false, insertable = false, updatable = false),
        @JoinColumn(name = "REPLY_ID", referencedColumnName = "REPLY_ID", nullable = false, insertable = false, updatable = false)
    })
    private ReplyEmulate replyemulate;
    
    public ReplyEmulateProperty() {
    }
    
    public ReplyEmulateProperty(ReplyEmulatePropertyPK pk) {
        this.pk = pk;
    }

    public ReplyEmulateProperty(ReplyEmulatePropertyPK pk, String fieldvalue) {
        this.pk = pk;
        this.fieldvalue = fieldvalue;
    }
    
    public ReplyEmulatePropertyPK getPk() {
        return pk;
    }

    public void setPk(ReplyEmulatePropertyPK pk) {
        this.pk = pk;
    }

    public String getFieldvalue() {
        return fieldvalue;
    }

    public void setFieldvalue(String fieldvalue) {
        this.fieldvalue = fieldvalue;
    }

    public ReplyEmulate getReplyemulate() {
        return replyemulate;
    }

    public void setReplyemulate(ReplyEmulate replyemulate) {
        this.replyemulate = replyemulate;
    }

    /**
     * Sorting a list of properties orders them by service id, then reply id, then field path, as
     * defined in ReplyEmulatePropertyPK.
     */
    @Override
    public int compareTo(ReplyEmulateProperty o) {
        return pk.compareTo(o.pk);
    }
}
