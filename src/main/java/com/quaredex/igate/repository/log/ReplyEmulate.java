/*
 * Persistent reply template stored in IGT_REPLY_EMULATE under a ReplyEmulatePK, with a group, a
 * description, raw reply bytes and a list of child ReplyEmulateProperty rows. The children hold
 * the foreign key through their replyemulate field. Every persist, merge or remove of this entity
 * cascades to them, and a child dropped from the list is deleted at flush. The replyYn flag lives
 * only in memory.
 */
package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "IGT_REPLY_EMULATE")
@Proxy(lazy = false)
public class ReplyEmulate implements Serializable {
    private static final long serialVersionUID = 231724799674764081L;

    @EmbeddedId    
    private ReplyEmulatePK pk;                   // PK [SERVICE_ID+REPLY_ID]
    
    @FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
    @Column(name = "REPLY_GROUP")
    @Group    
    private String replyGroup;
    
    @FieldRestriction(unformalize = 'B', where = 'I')
    @Column(name = "REPLY_DESC")
    private String replyDesc;                    // Description

    /**
     * MaterializedBlobType reads the whole blob into the byte array, so large replies are held
     * fully in memory once loaded.
     */
    @Lob
    @Column(name = "REPLY_DATA")
    @Type(type = "org.hibernate.type.MaterializedBlobType")    
    private byte[] replyData;                    // Reply data

    /**
     * mappedBy names the replyemulate field of ReplyEmulateProperty, so that side owns the join
     * columns. EAGER with FetchMode.SELECT loads the children with a separate query as soon as the
     * parent is loaded, not with a join.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "replyemulate")
    @Fetch(FetchMode.SELECT)    
    private List<ReplyEmulateProperty> replyEmulateProperty;

    /**
     * Not mapped to a column; its value is lost whenever the entity is reloaded from the database.
     */
    @Transient
    private boolean replyYn;
    
    public ReplyEmulate() {
    }
    
    public ReplyEmulate(ReplyEmulatePK pk) {
        this.pk = pk;
    }

    /**
     * Group, description and properties stay null until set.
     */
    public ReplyEmulate(ReplyEmulatePK pk, byte[] replyData) {
        this.pk = pk;
        this.replyData = replyData;
    }
    
    public ReplyEmulatePK getPk() {
        return pk;
    }

    public void setPk(ReplyEmulatePK pk) {
        this.pk = pk;
    }

    public String getReplyGroup() {
        return replyGroup;
    }

    public void setReplyGroup(String replyGroup) {
        this.replyGroup = replyGroup;
    }

    public String getReplyDesc() {
        return replyDesc;
    }

    public void setReplyDesc(String replyDesc) {
        this.replyDesc = replyDesc;
    }

    public byte[] getReplyData() {
        return replyData;
    }

    public void setReplyData(byte[] replyData) {
        this.replyData = replyData;
    }

    public List<ReplyEmulateProperty> getReplyEmulateProperty() {
        return replyEmulateProperty;
    }

    public void setReplyEmulateProperty(List<ReplyEmulateProperty> replyEmulateProperty) {
        this.replyEmulateProperty = replyEmulateProperty;
    }

    public boolean isReplyYn() {
        return replyYn;
    }

    public void setReplyYn(boolean replyYn) {
        this.replyYn = replyYn;
    }

    /**
     * Identity is the key alone, so two instances with the same ReplyEmulatePK are equal even if
     * their data or properties differ. A null or non-ReplyEmulate argument gives false through
     * instanceof, but this instance's pk must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ReplyEmulate) ? this.pk.equals(((ReplyEmulate)obj).pk) : false;
    }
}
