package com.quaredex.imanager.service;

import com.quaredex.imanager.controller.ResourceLockedException;
import com.quaredex.imanager.repository.PrivilegedMeta;
import com.quaredex.imanager.session.UserSession;

import java.io.Serializable;
import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Service of an entity guarded by a business privilege. Writes stamp the updater, the time and the
 * version (1 on insert, the stored one plus 1 on update), and a record locked by another user
 * cannot be updated or deleted. A migration pushed by another iManager keeps its updater and
 * ignores locks.
 */
@SuppressWarnings("serial")
public class PrivilegedMetaService<PK extends Serializable, T extends PrivilegedMeta> extends MetaService<PK, T> {

	@Autowired(required = false)
	protected UserSession userSession;

	/**
	 * Tells whether the current request saves a migration pushed by another iManager.
	 */
	protected boolean isMigration() {
		// A session-scoped proxy needs a current request, so outside one the request counts as no
		// migration.
		return null != userSession && null != RequestContextHolder.getRequestAttributes() && userSession.isMigration();
	}

	/**
	 * Returns the signed-in user's id, or null.
	 */
	protected static String getUserId() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return null == authentication ? null : authentication.getName();
	}

	/**
	 * Refuses a change of a record locked by another user.
	 */
	protected void checkLock(T source) {
		// A record with no lock, or locked by the caller, passes. With no signed-in user, any lock
		// refuses the change.
		if (!isMigration() && null != source.getLockUserId() && !source.getLockUserId().equals(getUserId()))
			throw new ResourceLockedException(source.getLockUserId());
	}

	private void stamp(T entity, int version) {
		if (!isMigration())
			entity.setUpdateUserId(getUserId());
		// The time comes from this server's clock, also during a migration.
		entity.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
		entity.setUpdateVersion(version);
	}

	@Override
	@Transactional("metaTransaction")
	public void insert(T entity) throws Exception {
		stamp(entity, 1);
		super.insert(entity);
	}

	@Override
	@Transactional("metaTransaction")
	public Runnable update(T entity, T source) throws Exception {
		// The lock is checked first, so a refused update leaves the entity unstamped.
		checkLock(source);
		// The version comes from the stored source, not the client. A stored 3 becomes 4 whatever
		// the client sent.
		stamp(entity, source.getUpdateVersion() + 1);
		return super.update(entity, source);
	}

	@Override
	@Transactional("metaTransaction")
	public Runnable delete(T entity) throws Exception {
		checkLock(entity);
		return super.delete(entity);
	}
}
