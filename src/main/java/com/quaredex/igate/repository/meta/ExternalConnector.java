/*
 * Maps one IGT_EXTERNAL_CONNECTOR row, identified by an embedded key, carrying a single-char line
 * mode and a read-only link to its parent ExternalLine; instances sort by their keys.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "IGT_EXTERNAL_CONNECTOR")
@org.hibernate.annotations.Proxy(lazy = false)
public class ExternalConnector implements Serializable, Comparable<ExternalConnector> {

	private static final long serialVersionUID = -6705901154775084628L;

	// PK
	@EmbeddedId
	private ExternalConnectorPK pk;

	// LINE_MODE
	@Column(name = "LINE_MODE")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char				lineMode = ' ';

	// PARENT
	@ManyToOne
	@JoinColumn(name = "EXTERNAL_LINE_ID", nullable = false, insertable = false, updatable = false)
	private ExternalLine		externalLine;

	/**
	 * @return the pk
	 */
	public ExternalConnectorPK getPk() {
		return pk;
	}

	/**
	 * @param pk
	 *            the pk to set
	 */
	public void setPk(ExternalConnectorPK pk) {
		this.pk = pk;
	}

	/**
	 * @return the lineMode
	 */
	public char getLineMode() {
		// Starts as the blank char ' ' because a primitive char cannot be null, so an unset entity
		// holds ' ' rather than no value.
		return lineMode;
	}

	/**
	 * @param lineMode
	 *            the lineMode to set
	 */
	public void setLineMode(char lineMode) {
		this.lineMode = lineMode;
	}

	/**
	 * @return the externalLine
	 */
	public ExternalLine getExternalLine() {
		return externalLine;
	}

	/**
	 * @param externalLine
	 *            the externalLine to set
	 */
	public void setExternalLine(ExternalLine externalLine) {
		// The join column is neither insertable nor updatable, so assigning externalLine never
		// writes EXTERNAL_LINE_ID; that column's value has to come from another mapping in this
		// entity.
		this.externalLine = externalLine;
	}

	@Override
	public int compareTo(ExternalConnector o) {
		// Needs this.pk set; the order is whatever ExternalConnectorPK.compareTo defines.
		return pk.compareTo(o.pk);
	}
}
