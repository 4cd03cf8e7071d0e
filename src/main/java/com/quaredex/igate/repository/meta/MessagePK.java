/*
 * Composite identifier that pairs a message code with a locale string as one JPA embedded key,
 * with value-based equality. It is not Comparable, so sorted collections need their own
 * comparator.
 */
package com.quaredex.igate.repository.meta;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_MESSAGE: MESSAGE_CODE, MESSAGE_LOCALE.
 */
@Embeddable
public class MessagePK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "MESSAGE_CODE")
	private String messageCode;
	@Column(name = "MESSAGE_LOCALE")
	private String messageLocale;

	/**
	 * JPA needs a no-argument constructor to create the embeddable.
	 */
	public MessagePK() {
	}

	public MessagePK(String messageCode, String messageLocale) {
		this.messageCode = messageCode;
		this.messageLocale = messageLocale;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public String getMessageLocale() {
		return messageLocale;
	}

	public void setMessageLocale(String messageLocale) {
		this.messageLocale = messageLocale;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts nulls, so a key that is only partly filled can still be hashed and
		// compared with equals.
		return Objects.hash(messageCode, messageLocale);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match, so subclass instances never compare equal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		MessagePK other = (MessagePK) obj;
		return Objects.equals(messageCode, other.messageCode) && Objects.equals(messageLocale, other.messageLocale);
	}
}
