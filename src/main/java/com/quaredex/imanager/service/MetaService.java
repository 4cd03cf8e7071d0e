package com.quaredex.imanager.service;

import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.MetaRepository;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service of a meta entity; writes run in the meta transaction (metaTransaction).
 */
@SuppressWarnings("serial")
public class MetaService<PK extends Serializable, T extends Serializable> extends DaoService<PK, T, MetaRepository<PK, T>> {

	/**
	 * Sets the repository the service works on.
	 */
	public void setRepository(MetaRepository<PK, T> repository) {
		this.repository = repository;
	}

	/**
	 * Each write runs in metaTransaction, the transaction of the meta database.
	 */
	@Override
	@Transactional("metaTransaction")
	public void insert(T entity) throws Exception {
		super.insert(entity);
	}

	@Override
	@Transactional("metaTransaction")
	public Runnable update(T entity, T source) throws Exception {
		return super.update(entity, source);
	}

	@Override
	@Transactional("metaTransaction")
	public Runnable delete(T entity) throws Exception {
		return super.delete(entity);
	}

	/**
	 * Moves the stored source to the group of the entity.
	 */
	@Transactional("metaTransaction")
	public void updateGroup(T entity, T source) throws Exception {
		// Goes to the repository directly, so checks or stamps added in an override of update do
		// not run here.
		repository.updateGroup(entity, source);
	}

	/**
	 * Runs a control command on the running instances; here there is none, so no instance answers.
	 */
	public Collection<InstanceResult> control(String command, String instance, T entity) throws Exception {
		// An empty, modifiable list, so a caller can add to it.
		return new LinkedList<>();
	}

	/**
	 * Folds the failures from every sub-result into mainResult, matching by instance id. Successful
	 * sub-results never change a row; a missing list counts as no result.
	 */
	public static void mergeInstanceResult(List<InstanceResult> mainResult, List<List<InstanceResult>> subResults) {
		// With no main result there is nothing to fold into, and the sub-results are dropped.
		if (null == mainResult)
			return;
		// If two main rows share an instance id, the later one is the one updated.
		Map<String, InstanceResult> resultMap = new HashMap<>();
		for (InstanceResult instanceResult : mainResult)
			resultMap.put(instanceResult.getInstanceId(), instanceResult);

		// For example, main [A ok, B ok] with parts [[A failed "x"], [C failed "y"]] gives A
		// failed "x", B ok, C failed "y".
		for (List<InstanceResult> resultList : subResults) {
			if (null == resultList)
				continue;
			for (InstanceResult instanceResult : resultList) {
				// An instance that succeeds in a part is never added for it.
				if (instanceResult.isSuccess())
					continue;
				InstanceResult merged = resultMap.get(instanceResult.getInstanceId());
				if (null == merged) {
					// An instance only a part answered for is added with that part's failure.
					merged = new InstanceResult(instanceResult.getInstanceId());
					merged.setResponse(instanceResult.getResponse());
					resultMap.put(merged.getInstanceId(), merged);
					mainResult.add(merged);
				} else if (!merged.isSuccess()) {
					// A row already failed without a response takes the first failure's response.
					if (StringUtils.isEmpty(merged.getResponse()))
						merged.setResponse(instanceResult.getResponse());
				} else {
					// A failure in any part marks the instance as failed.
					merged.setSuccess(false);
					merged.setResponse(instanceResult.getResponse());
				}
			}
		}
	}
}
