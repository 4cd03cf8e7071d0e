/*
 * Maps a row of IGT_STANDARD_CODE, keyed by standard code plus adapter id, holding three default
 * message texts, a local code and its per-locale translations. The translations load eagerly into
 * a map keyed by StandardCodeLocalePK. getMessage picks the three texts for a locale from that map
 * and falls back to the defaults. A separate transient list can hold translations without being
 * persisted.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_STANDARD_CODE")
@Proxy(lazy = false)
public class StandardCode implements Serializable {
    private static final long serialVersionUID = -6456134299542138955L;

    @EmbeddedId
    private StandardCodePK pk;

    @Column(name = "MESSAGE_1")
    private String message1;

    @Column(name = "MESSAGE_2")
    private String message2;

    @Column(name = "MESSAGE_3")
    private String message3;

    @Column(name = "LOCAL_CODE")
    private String localCode;

    /**
     * The StandardCodeLocale.standardCode side owns this link. Every persist, merge and remove
     * cascades to the translations, and an entry dropped from this map is deleted as an orphan.
     * Map keys are each translation's own pk, so a lookup needs a key equal in all three fields.
     */
    @OneToMany(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER, mappedBy = "standardCode", orphanRemoval = true)
    @MapKey(name = "pk")
    @Fetch(FetchMode.SELECT)
    private Map<StandardCodeLocalePK, StandardCodeLocale> standardCodeLocaleMap;

    /**
     * Not mapped to any column: JPA neither loads nor saves this list, so callers must fill it
     * themselves.
     */
    @Transient
    private List<StandardCodeLocale> standardCodeLocales;

    public StandardCodePK getPk() {
        return pk;
    }

    public void setPk(StandardCodePK pk) {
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

    public String getLocalCode() {
        return localCode;
    }

    public void setLocalCode(String localCode) {
        this.localCode = localCode;
    }

    public Map<StandardCodeLocalePK, StandardCodeLocale> getStandardCodeLocaleMap() {
        return standardCodeLocaleMap;
    }

    public void setStandardCodeLocaleMap(Map<StandardCodeLocalePK, StandardCodeLocale> standardCodeLocaleMap) {
        this.standardCodeLocaleMap = standardCodeLocaleMap;
    }

    public List<StandardCodeLocale> getStandardCodeLocales() {
        return standardCodeLocales;
    }

    public void setStandardCodeLocales(List<StandardCodeLocale> standardCodeLocales) {
        this.standardCodeLocales = standardCodeLocales;
    }

    /**
     * Returns the three messages for the given locale, falling back to the default messages
     * when no locale is given or no localized entry exists.
     */
    public String[] getMessage(String localeCode) {
        // A null locale skips the lookup entirely. Otherwise the key is rebuilt from this code's
        // own standard code and adapter id, so for key (E01, A1) and locale fr the lookup key is
        // (E01, A1, fr).
        StandardCodeLocale localeMessage = null == localeCode ? null : standardCodeLocaleMap.get(new StandardCodeLocalePK(pk.getStandardCode(), pk.getAdapterId(), localeCode));
        // Each call returns a fresh three-element array in message 1, 2, 3 order, so a caller can
        // change it without touching the entity's fields.
        return null == localeMessage ? new String[]{message1, message2, message3} : new String[]{localeMessage.getMessage1(), localeMessage.getMessage2(), localeMessage.getMessage3()};
    }
}
