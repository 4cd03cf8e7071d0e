package com.quaredex.imanager.controller;

import com.quaredex.imanager.message.MessageGenerator;

/**
 * Thrown when a record to change is locked by another user.
 */
public class ResourceLockedException extends RuntimeException {
	private static final long serialVersionUID = 3527170129465923817L;

	private final String lockUserId;

	/**
	 * @param lockUserId
	 *            the user holding the lock
	 */
	public ResourceLockedException(String lockUserId) {
		// The lock holder's id goes into the message so the user can see who holds the lock.
		super(MessageGenerator.getMessage("EMC00031", "[EMC00031] Locked by {0}", lockUserId));
		this.lockUserId = lockUserId;
	}

	/**
	 * @return the user holding the lock
	 */
	public String getLockUserId() {
		return lockUserId;
	}
}
