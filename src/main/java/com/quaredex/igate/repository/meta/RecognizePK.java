/*
 * Composite key for a recognition entry, made of an adapter id and a telegram value and embedded
 * in an entity's identifier. Equality and hashing compare both fields and tolerate nulls. Ordering
 * sorts by adapter id first, then by telegram value.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class RecognizePK implements Serializable, Comparable<RecognizePK> {
	private static final long serialVersionUID = -7237184600530059338L;
	@Column(name = "ADAPTER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String adapterId;
	@Column(name = "TELEGRAM_VALUE")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String telegramValue;

	/**
	 * JPA needs a no-argument constructor to build the key when it loads rows; fields stay null
	 * until they are set.
	 */
	public RecognizePK() {
	}

	public RecognizePK(String adapterId, String telegramValue) {
		this.adapterId = adapterId;
		this.telegramValue = telegramValue;
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getTelegramValue() {
		return telegramValue;
	}

	public void setTelegramValue(String telegramValue) {
		this.telegramValue = telegramValue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, so a key with both fields null hashes to 31 * (31 * 1 + 0) + 0 =
		// 961.
		result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
		result = prime * result + ((telegramValue == null) ? 0 : telegramValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because exact runtime classes are compared, a subclass instance never equals a
		// RecognizePK, even when its fields match.
		if (getClass() != obj.getClass())
			return false;
		RecognizePK other = (RecognizePK) obj;
		if (adapterId == null) {
			if (other.adapterId != null)
				return false;
		} else if (!adapterId.equals(other.adapterId))
			return false;
		if (telegramValue == null) {
			if (other.telegramValue != null)
				return false;
		} else if (!telegramValue.equals(other.telegramValue))
			return false;
		return true;
	}

	@Override
	public int compareTo(RecognizePK o) {
		// Requires non-null fields in both keys, matching nullable=false; telegramValue only
		// breaks ties, so ("A","z") sorts before ("B","a").
		int ret = adapterId.compareTo(o.adapterId);
		return 0 == ret ? telegramValue.compareTo(o.telegramValue) : ret;
	}

	@Override
	public String toString() {
		return "RecognizePK [adapterId=" + adapterId + ", telegramValue=" + telegramValue + "]";
	}
}
