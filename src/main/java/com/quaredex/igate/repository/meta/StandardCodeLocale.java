/*
 * Maps one translation row of IGT_STANDARD_CODE_LOCALE: three message texts for a standard code,
 * adapter and locale, plus a back link to the owning StandardCode. Instances sort by their key
 * through compareTo.
 */
package com.quaredex.igate.repository.meta;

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
@Table(name = "IGT_STANDARD_CODE_LOCALE")
@Proxy(lazy = false)
public class StandardCodeLocale implements Serializable, Comparable<StandardCodeLocale> {
    private static final long serialVersionUID = 8760277041254973400L;

    @EmbeddedId
    private StandardCodeLocalePK pk;

    @Column(name = "MESSAGE_1")
    private String message1;

    @Column(name = "MESSAGE_2")
    private String message2;

    @Column(name = "MESSAGE_3")
    private String message3;

    /**
     * Both join columns are read-only here, so the stored STANDARD_CODE and ADAPTER_ID come only
     * from pk. Setting this field does not change them, so pk must name the same code and adapter
     * as the linked StandardCode for the row to belong to it.
     */
    @ManyToOne
    @JoinColumns({@JoinColumn(name = "STANDARD_CODE", referencedColumnName = "STANDARD_CODE", nullable = false, insertable = false, updatable = false),
            @JoinColumn(name = "ADAPTER_ID", referencedColumnName = "ADAPTER_ID", nullable = false, insertable = false, updatable = false)})
    private StandardCode standardCode;

    public StandardCodeLocalePK getPk() {
        return pk;
    }

    public void setPk(StandardCodeLocalePK pk) {
        this.pk = pk;
    }

    public String getMessage1() {
        return message1;
    }

    public void setMessage1(String message1) {
        this.message1 = message1;
    }

    public String getMessage2() {
        return message2;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public String getMessage3() {
        return message3;
    }

    public void setMessage3(String message3) {
        this.message3 = message3;
    }

    public StandardCode getStandardCode() {
        return standardCode;
    }

    public void setStandardCode(StandardCode standardCode) {
        this.standardCode = standardCode;
    }

    @Override
    public int compareTo(StandardCodeLocale o) {
        // Delegates to the key's ordering, so a pk with any null field makes this throw
        // NullPointerException.
        return pk.compareTo(o.pk);
    }
}
