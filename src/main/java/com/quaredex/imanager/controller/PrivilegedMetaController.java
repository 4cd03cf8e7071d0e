package com.quaredex.imanager.controller;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;

import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller of an entity guarded by a business privilege. Writing needs, besides the write
 * privilege, the entity's business privilege among the user's; a stored private entity is
 * writable by its updater only, a locked one by the lock holder only, and an update must carry the
 * stored version. Adds the check of an object without saving (POST /check).
 */
public abstract class PrivilegedMetaController<PK extends Serializable, T extends PrivilegedMeta> extends MetaController<PK, T> {

	/**
	 * @param writePrivilege
	 *            the privilege that writes need
	 */
	public PrivilegedMetaController(String writePrivilege) {
		super(writePrivilege);
	}

	@Override
	protected boolean isWritePermitted(T entity) {
		// A null entity, or one without a business privilege, needs only the write privilege.
		return super.isWritePermitted(entity)
				&& (null == entity || null == entity.getPrivilegeId() || httpSession.getBusinessPrivileges().contains(entity.getPrivilegeId()));
	}

	@Override
	protected void hasWritePermission(T entity, boolean isCandidate) {
		// Checked first, so a missing write privilege is reported by its own name rather than as
		// the business privilege.
		if (!super.isWritePermitted(entity))
			throw new NoPrivilegeException(writePrivilege);
		if (!isWritePermitted(entity))
			throw new NoPrivilegeException(entity.getPrivilegeId());
		// The private and lock rules apply only to the stored object, because they concern who
		// changed or holds it.
		if (!isCandidate) {
			String userId = httpSession.getUserId();
			// A private object with no updater yet is writable by anyone holding both privileges.
			if ('Y' == entity.getPrivateYn() && null != entity.getUpdateUserId() && !entity.getUpdateUserId().equals(userId))
				throw new NoPrivilegeException(entity.getPrivilegeId());
			// A lock held by the user themself does not block the write.
			if (null != entity.getLockUserId() && !entity.getLockUserId().equals(userId))
				throw new ResourceLockedException(entity.getLockUserId());
		}
	}

	/**
	 * Refuses an update made from another version than the stored one (EMC00023).
	 */
	@Override
	protected void checkUpdate(T entity, T source) throws Exception {
		super.checkUpdate(entity, source);
		// An update sent from an older read fails, so changes stored in the meantime are not
		// overwritten.
		if (entity.getUpdateVersion() != source.getUpdateVersion())
			throw new IGateException("EMC00023", "[EMC00023] {0} was changed by {1} at {2}", entity.getClass().getSimpleName(),
					source.getUpdateUserId(), source.getUpdateTimestamp());
	}

	/**
	 * Checks the object as a save would, without saving; errors go to "error".
	 */
	@RequestMapping(path = "/check", method = RequestMethod.POST)
	public void check(@ModelAttribute T entity, BindingResult bindingResult, Model model) {
		try {
			// No permission check here, since nothing is saved.
			service.unformalize(entity, bindingResult, model);
			if (0 != bindingResult.getErrorCount())
				model.addAttribute("error", bindingResult);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
}
