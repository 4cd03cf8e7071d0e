package com.quaredex.imanager.service;

import com.quaredex.imanager.repository.DaoRepository;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.Pagination;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;

/**
 * Service over one repository, shared by the meta and log services. Writes return the work to run
 * after the commit (or null); the after hooks put the per-instance results under "response".
 */
@SuppressWarnings("serial")
public abstract class DaoService<PK extends Serializable, T extends Serializable, R extends DaoRepository<PK, T>> implements Serializable {

	/**
	 * getClass() gives each subclass its own logger name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Null until a subclass setter runs. Every method here delegates to it.
	 */
	protected R repository;

	/**
	 * Returns the entity with the key, or null.
	 */
	public T get(PK id) {
		return repository.get(id);
	}

	/**
	 * Returns the entity with the key locked for update until the transaction ends, or null.
	 */
	public T getWithLock(PK id) throws Exception {
		return repository.getWithLock(id);
	}

	/**
	 * Tells whether an entity with the key is stored.
	 */
	public boolean isExists(PK id) {
		return repository.isExists(id);
	}

	/**
	 * Reads the key of an entity of this service.
	 */
	@SuppressWarnings("unchecked")
	public PK getKey(Serializable entity) throws Exception {
		// Erasure makes the cast unchecked, so an entity of the wrong type is not caught here.
		return repository.getKey((T) entity);
	}

	/**
	 * Returns the entities that match the search entity.
	 */
	public List<T> list(T entity) throws Exception {
		return repository.list(entity);
	}

	/**
	 * Returns the groups the entities are filed in.
	 */
	public List<String> listGroup(T entity) throws Exception {
		return repository.listGroup(entity);
	}

	/**
	 * Returns page pageNo, from the key on, of the entities that match the search entity.
	 */
	public Pagination<T> getPagination(int pageNo, int pageSize, PK key, T entity) throws Exception {
		return repository.getPagination(pageNo, pageSize, key, entity);
	}

	/**
	 * Detaches the entity from the current session.
	 */
	public void evict(T entity) {
		repository.evict(entity);
	}

	/**
	 * Prepares a read entity for the client.
	 */
	public void formalize(T entity) throws Exception {
		repository.formalize(entity);
	}

	/**
	 * Cleans a search entity from the client.
	 */
	public void unformalize(T entity) throws Exception {
		// No binding result is passed, unlike the three-argument form.
		repository.unformalize(entity, null);
	}

	/**
	 * Cleans and checks an entity from the client; errors go to the binding result.
	 */
	public void unformalize(T entity, BindingResult bindingResult, Model model) throws Exception {
		// The model is not used here.
		repository.unformalize(entity, bindingResult);
	}

	/**
	 * Stores a new entity.
	 */
	public void insert(T entity) throws Exception {
		// No transaction is opened here. The meta and log-save services override the writes to add
		// one.
		repository.insert(entity);
	}

	/**
	 * Stores the entity over the stored source.
	 * 
	 * @return work to run after the commit, or null
	 */
	public Runnable update(T entity, T source) throws Exception {
		repository.update(entity, source);
		// Nothing runs after the commit here.
		return null;
	}

	/**
	 * Deletes the stored entity.
	 * 
	 * @return work to run after the commit, or null
	 */
	public Runnable delete(T entity) throws Exception {
		repository.delete(entity);
		return null;
	}

	/**
	 * Runs after an insert is committed; here the response holds no instance.
	 */
	public void afterInserted(Serializable entity, Model model) throws Exception {
		// A fresh empty list each call, so no result of an earlier request is carried into the
		// response.
		model.addAttribute("response", new LinkedList<InstanceResult>());
	}

	/**
	 * Runs after an update is committed; here the response holds no instance.
	 */
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		model.addAttribute("response", new LinkedList<InstanceResult>());
	}

	/**
	 * Runs after a delete is committed; here the response holds no instance.
	 */
	public void afterDeleted(T entity, Model model) throws Exception {
		model.addAttribute("response", new LinkedList<InstanceResult>());
	}
}
