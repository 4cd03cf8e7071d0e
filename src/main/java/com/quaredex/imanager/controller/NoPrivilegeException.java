package com.quaredex.imanager.controller;

import com.quaredex.imanager.message.MessageGenerator;

/**
 * Thrown when the user lacks the privilege a request needs.
 */
public class NoPrivilegeException extends RuntimeException {
	private static final long serialVersionUID = -7043806423372447931L;

	private final String privilege;

	/**
	 * @param privilege
	 *            the privilege (or other grant, e.g. an address) that is missing
	 */
	public NoPrivilegeException(String privilege) {
		// The message is built once from code EMC00030, so the missing privilege appears in the
		// "error" text.
		super(MessageGenerator.getMessage("EMC00030", "[EMC00030] No privilege : {0}", privilege));
		this.privilege = privilege;
	}

	/**
	 * @return the privilege that is missing
	 */
	public String getPrivilege() {
		return privilege;
	}
}
