/*
 * JPA entity for IGT_INTERFACE_RESPONSE. Its only stored data is the embedded InterfaceResponsePK
 * key plus a read-only many-to-one link to the owning Interface. The Record object is Transient:
 * it is never persisted and must be attached by the caller after loading.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_INTERFACE_RESPONSE")
@Proxy(lazy = false)
public class InterfaceResponse implements Serializable, Comparable<InterfaceResponse> {

    private static final long serialVersionUID = -7891412870301308819L;

    @EmbeddedId
    private InterfaceResponsePK pk;

    /**
     * insertable and updatable are false, so this reference is only for reading; Hibernate does
     * not write INTERFACE_ID from it.
     */
    @ManyToOne
    @JoinColumn(name = "INTERFACE_ID", nullable = false, insertable = false, updatable = false)
    private Interface interfaceObject;

    /**
     * Transient, so it is null after every load until a caller sets it.
     */
    @Transient
    private Record recordObject;

    public InterfaceResponsePK getPk() {
        return pk;
    }

    public void setPk(InterfaceResponsePK pk) {
        this.pk = pk;
    }

    public Interface getInterfaceObject() {
        return interfaceObject;
    }

    public void setInterfaceObject(Interface interfaceObject) {
        this.interfaceObject = interfaceObject;
    }

    public Record getRecordObject() {
        return recordObject;
    }

    public void setRecordObject(Record recordObject) {
        this.recordObject = recordObject;
    }

    /**
     * Orders responses by key only; this.pk must not be null.
     */
    @Override
    public int compareTo(InterfaceResponse o) {
        return pk.compareTo(o.pk);
    }

}
