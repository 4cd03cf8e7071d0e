package com.quaredex.imanager.controller;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.service.DaoService;
import com.quaredex.imanager.view.ViewMode;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller of one entity over its service: the screen (GET on the base path), the list paged by
 * key (GET /list), and read, create, update and delete of one object (GET, PUT, POST and DELETE
 * /object). Writes need the authority ROLE_&lt;writePrivilege&gt;; without a write privilege nothing
 * is writable.
 */
public abstract class DaoController<PK extends Serializable, T extends Serializable> extends BaseController {

	/**
	 * When null, isWritePermitted always returns false, so no write is ever allowed.
	 */
	protected String writePrivilege;

	protected DaoService<PK, T, ?> service;

	public DaoController() {
	}

	/**
	 * @param writePrivilege
	 *            the privilege that writes need, e.g. "AdapterEditor"
	 */
	public DaoController(String writePrivilege) {
		this.writePrivilege = writePrivilege;
	}

	/**
	 * Sets the service behind the handlers.
	 */
	public void setService(DaoService<PK, T, ?> service) {
		this.service = service;
	}

	/**
	 * Tells whether the user may write the entity (null: entities of this kind).
	 */
	protected boolean isWritePermitted(T entity) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Authorities are matched by exact string, so writePrivilege is given without the ROLE_
		// prefix.
		return null != writePrivilege && null != authentication
				&& authentication.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_" + writePrivilege));
	}

	/**
	 * Refuses the write unless permitted.
	 * 
	 * @param isCandidate
	 *            true for an entity as the client sent it, false for the stored one
	 */
	protected void hasWritePermission(T entity, boolean isCandidate) {
		// isCandidate is not used here; subclasses use it to tell the client's entity from the
		// stored one.
		if (!isWritePermitted(entity))
			throw new NoPrivilegeException(writePrivilege);
	}

	/**
	 * Checks an update of the stored source with the entity; here the write permission on the
	 * source.
	 */
	protected void checkUpdate(T entity, T source) throws Exception {
		hasWritePermission(source, false);
	}

	/**
	 * Prepares a read entity for the client.
	 */
	protected void formalize(T entity) throws Exception {
		service.formalize(entity);
	}

	/**
	 * Cleans a search entity from the client.
	 */
	protected void unformalize(T entity) throws Exception {
		service.unformalize(entity);
	}

	private T getStored(T entity) throws Exception {
		// Only the key is taken from the client's entity; every other field comes from the stored
		// row.
		T source = service.get(service.getKey(entity));
		if (null == source)
			throw new IGateException("EMGM0011", "[EMGM0011] Invalid object at {0}", entity.getClass().getSimpleName());
		return source;
	}

	private void log(String code, String message, T entity) {
		// The entity is dumped to JSON only when info logging is on.
		if (logger.isInfoEnabled())
			MessageLog.info(logger, code, message, httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(),
					JsonMarshaller.dumpObject(entity));
	}

	/**
	 * The screen: the cleaned search entity as "object", the "groups" and the view mode.
	 */
	@RequestMapping(method = RequestMethod.GET)
	public void main(HttpServletRequest request, @ModelAttribute T entity, BindingResult bindingResult, Model model) {
		// Set before the try, so the view mode is in the model even when loading fails.
		initMode(request, model);
		try {
			unformalize(entity);
			model.addAttribute("object", entity);
			model.addAttribute("groups", service.listGroup(entity));
			// Null asks about entities of this kind in general, before any object is loaded.
			if (isWritePermitted(null))
				model.addAttribute(ViewMode.Open);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * A page of the list. Page 0, or a window without a stored search, starts a search with the
	 * entity as filter at page 1; a positive page goes to the page whose first row has the entity's
	 * key (the page link's key query string); a negative one shows the stored page again. The
	 * search of each window (X-IMANAGER-WINDOW) is kept in the session.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(path = "/list", method = RequestMethod.GET)
	public void list(@ModelAttribute T entity, BindingResult bindingResult,
			@RequestHeader(name = "X-IMANAGER-WINDOW", required = false, defaultValue = "") String windowId,
			@RequestParam(name = "_pageNo", required = false, defaultValue = "0") int pageNo,
			@RequestParam(name = "_pageSize", required = false, defaultValue = "10") int pageSize, Model model) {
		try {
			// Logged before the page branch, so every page request is logged with the filter the
			// client sent.
			log("IMC00032", "[IMC00032] search a {2} by {0} at {1} : {3}", entity);
			// Searches are kept per window, so several windows keep separate searches. A missing
			// header uses the empty window id.
			T where = (T) httpSession.getWhere(windowId);
			// A positive page with no stored search also restarts at page 1, with the request's
			// entity as the filter.
			if (0 == pageNo || null == where) {
				pageNo = 1;
				unformalize(entity);
				where = entity;
				// A new search starts from the first row, so there is no start key.
				httpSession.setKey(windowId, null);
				httpSession.setPageNo(windowId, pageNo);
				httpSession.setWhere(windowId, entity);
				// The page size is taken only when a search starts; later pages keep the stored
				// size.
				httpSession.setPageSize(windowId, pageSize);
			} else if (0 < pageNo) {
				// The key of the entity sent with the page link marks the first row of the
				// requested page.
				httpSession.setKey(windowId, service.getKey(entity));
				httpSession.setPageNo(windowId, pageNo);
			}
			model.addAttribute("object", service.getPagination(httpSession.getPageNo(windowId), httpSession.getPageSize(windowId),
					(PK) httpSession.getKey(windowId), where));
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * One stored object as "object", formalized, with the view mode.
	 */
	@RequestMapping(path = "/object", method = RequestMethod.GET)
	public void get(@ModelAttribute T entity, BindingResult bindingResult, Model model) {
		try {
			T object = getStored(entity);
			formalize(object);
			model.addAttribute("object", object);
			// The mode is decided on the loaded object, so a subclass can refuse writes per
			// object.
			model.addAttribute(isWritePermitted(object) ? ViewMode.Open : ViewMode.View);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * Creates the object: checked (errors as "error"), refused when its key is stored (EMC00022),
	 * inserted, then the after-insert results as "response".
	 * 
	 * @param clientMode
	 *            the X-CLIENT-MODE header, logged with nothing else depending on it
	 */
	@RequestMapping(path = "/object", method = RequestMethod.PUT)
	public void save(@RequestHeader(name = "X-CLIENT-MODE", required = false) String clientMode, @ModelAttribute T entity,
			BindingResult bindingResult, Model model) throws Exception {
		try {
			// Checked on the client's entity before any cleaning or lookup, so a refused write
			// does no further work.
			hasWritePermission(entity, true);
			service.unformalize(entity, bindingResult, model);
			// The duplicate check runs only when there are no binding errors, so a duplicate is
			// reported only for an otherwise valid entity.
			if (0 == bindingResult.getErrorCount() && service.isExists(service.getKey(entity)))
				bindingResult.reject("EMC00022", new Object[] { service.getKey(entity) }, "[EMC00022] {0} is duplicated");
			// Validation errors go back as the BindingResult, and nothing is saved.
			if (0 != bindingResult.getErrorCount()) {
				model.addAttribute("error", bindingResult);
				return;
			}
			log("IMC00034", "[IMC00034] create the {2} by {0} at {1} : {3}", entity);
			service.insert(entity);
			service.afterInserted(entity, model);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * Updates the stored object with the entity: checked, then updated; the work the update
	 * returns runs after its commit, then the after-update results go to "response".
	 * 
	 * @param clientMode
	 *            the X-CLIENT-MODE header, logged with nothing else depending on it
	 */
	@RequestMapping(path = "/object", method = RequestMethod.POST)
	public void update(@RequestHeader(name = "X-CLIENT-MODE", required = false) String clientMode, @ModelAttribute T entity,
			BindingResult bindingResult, Model model) throws Exception {
		try {
			// This checks the client's copy; checkUpdate then checks the stored one.
			hasWritePermission(entity, true);
			service.unformalize(entity, bindingResult, model);
			if (0 != bindingResult.getErrorCount()) {
				model.addAttribute("error", bindingResult);
				return;
			}
			// Loaded only after validation passes, so bad input is refused before the database is
			// read.
			T source = getStored(entity);
			// checkUpdate sees the stored object, so a subclass can refuse the update because of
			// its stored state.
			checkUpdate(entity, source);
			log("IMC00035", "[IMC00035] update the {2} by {0} at {1} : {3}", entity);
			// The returned work runs here, after update has returned; null means there is nothing
			// more to run.
			Runnable runnable = service.update(entity, source);
			if (null != runnable)
				runnable.run();
			service.afterUpdated(entity, source, model);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}

	/**
	 * Deletes the stored object with the entity's key; the work the delete returns runs after its
	 * commit, then the after-delete results go to "response".
	 */
	@RequestMapping(path = "/object", method = RequestMethod.DELETE)
	public void delete(@ModelAttribute T entity, BindingResult bindingResult, Model model) {
		try {
			// Only the key is read from the request; the permission check and the log use the
			// stored object.
			T source = getStored(entity);
			hasWritePermission(source, false);
			log("IMC00036", "[IMC00036] delete the {2} by {0} at {1} : {3}", source);
			Runnable runnable = service.delete(source);
			if (null != runnable)
				runnable.run();
			service.afterDeleted(source, model);
		} catch (Throwable th) {
			model.addAttribute("error", unwrapThrowable(th));
		}
	}
}
