/*
 * Maps one row of the IGT_MESSAGE table as a JPA entity that is loaded without a lazy proxy. Each
 * row is identified by the embedded composite key MessagePK and carries a message category and a
 * message format.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_MESSAGE")
@Proxy(lazy = false)
public class Message implements Serializable {
    private static final long serialVersionUID = -4111923993934970921L;

    /**
     * The primary key columns are declared inside MessagePK, not here; this field holds the whole
     * key.
     */
    @EmbeddedId
    private MessagePK pk;

    /**
     * Category and format are plain strings, and this class does no length or value check on them.
     */
    @Column(name = "MESSAGE_CATEGORY")
    @FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
    private String messageCategory;

    @Column(name = "MESSAGE_FORMAT")
    @FieldRestriction(unformalize = 'N', nullable = false, where = 'I')
    private String messageFormat;

    public MessagePK getPk() {
        return pk;
    }

    public void setPk(MessagePK pk) {
        this.pk = pk;
    }

    public String getMessageCategory() {
        return messageCategory;
    }

    public void setMessageCategory(String messageCategory) {
        this.messageCategory = messageCategory;
    }

    public String getMessageFormat() {
        return messageFormat;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }
}
