/*
 * Composite key embedded in the reply-emulation entity, pairing a service id with a reply id so
 * that one service can hold many replies. Both Strings decide equality and hashing together.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_REPLY_EMULATE: SERVICE_ID, REPLY_ID.
 */
@Embeddable
public class ReplyEmulatePK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "SERVICE_ID")
	private String serviceId;
	@Column(name = "REPLY_ID")
	private String replyId;

	/**
	 * Used by JPA to build the key on load; both ids stay null until set.
	 */
	public ReplyEmulatePK() {
	}

	public ReplyEmulatePK(String serviceId, String replyId) {
		this.serviceId = serviceId;
		this.replyId = replyId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serviceId, replyId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requires an exact class match; two keys with both ids null compare equal through
		// Objects.equals.
		if (obj == null || getClass() != obj.getClass())
			return false;
		ReplyEmulatePK other = (ReplyEmulatePK) obj;
		return Objects.equals(serviceId, other.serviceId) && Objects.equals(replyId, other.replyId);
	}
}
