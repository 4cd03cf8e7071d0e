/*
 * Stores interface restriction rules and orders listings by rule priority instead of by key.
 * getKey records the entity's priority in a per-thread slot, and the next/previous criteria
 * compare against that stored value, so getKey must run on the same thread before those criteria
 * are built. Validation counts rules holding the same priority, rejects the field on a match, and
 * numbers the rule's conditions. Page links are rebuilt to carry both rule id and priority.
 */
package com.quaredex.igate.imanager.interfacerestriction;

import com.fasterxml.jackson.core.JsonEncoding;
import com.quaredex.igate.repository.meta.InterfaceRestriction;
import com.quaredex.igate.repository.meta.InterfaceRestrictionCond;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.Page;
import com.quaredex.imanager.repository.Pagination;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class InterfaceRestrictionRepository extends MetaRepository<String, InterfaceRestriction> {
	// Priority of the entity whose key was last resolved, used for next/prev paging criteria
	private ThreadLocal<Integer> threadLocal = new ThreadLocal<Integer>();

	public InterfaceRestrictionRepository() {
		super(InterfaceRestriction.class);
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, InterfaceRestriction entity) {
		super.setWhereCriteria(criteria, entity);

		// Inclusive lower bound: rules starting at or after the given time; a null start time adds
		// no filter.
		if (null != entity.getStartTime())
			criteria.add(Restrictions.ge("startTime", entity.getStartTime()));

		// Only 'Y' or 'N' narrow the result; any other flag value leaves whitelist unfiltered.
		switch (entity.getWhitelistYn()) {
		case 'N':
		case 'Y':
			criteria.add(Restrictions.eq("whitelistYn", entity.getWhitelistYn()));
			break;
		}

		// Same rule for the enabled flag.
		switch (entity.getEnableYn()) {
		case 'N':
		case 'Y':
			criteria.add(Restrictions.eq("enableYn", entity.getEnableYn()));
			break;
		}
	}

	@Override
	protected void setOrderAsc(DetachedCriteria criteria, InterfaceRestriction entity) {
		criteria.addOrder(Order.asc("rulePriority"));
	}

	@Override
	protected void setOrderDesc(DetachedCriteria criteria, InterfaceRestriction entity) {
		criteria.addOrder(Order.desc("rulePriority"));
	}

	@Override
	protected void setNextWhereCriteria(DetachedCriteria criteria, String key, boolean equal) {
		// A null key adds no bound; otherwise equal picks >= over >. Example: if getKey last
		// stored 15, equal false keeps rules with priority above 15.
		if (null != key)
			criteria.add(equal ? Restrictions.ge("rulePriority", threadLocal.get())
					: Restrictions.gt("rulePriority", threadLocal.get()));
	}

	@Override
	protected void setPrevWhereCriteria(DetachedCriteria criteria, String key, boolean equal) {
		// Mirror of the next criteria, using <= or < against the stored priority.
		if (null != key)
			criteria.add(equal ? Restrictions.le("rulePriority", threadLocal.get())
					: Restrictions.lt("rulePriority", threadLocal.get()));
	}

	@Override
	public void unformalize(InterfaceRestriction entity, BindingResult bindingResult) throws Exception {
		super.unformalize(entity, bindingResult);

		// Runs only when the base pass left no errors; a null bindingResult skips both the
		// duplicate check and the condition numbering.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			// The named query gets the priority and rule id, and its first row is read as a count.
			Number count = (Number) dao
					.findByNamedQueryAndNamedParam("interfaceRestriction.select.priority",
							new String[] { "rulePriority", "ruleId" },
							new Object[] { entity.getRulePriority(), entity.getRuleId() })
					.get(0);

			// A positive count rejects the field with EMC00022 instead of throwing.
			if (null != count && 0 < count.longValue())
				bindingResult.rejectValue("rulePriority", "EMC00022", new Object[] { "rulePriority" },
						"[EMC00022] {0} is duplicated");

			// Each condition gets the rule's id and a sequence from its list position, so three
			// conditions become 0, 1 and 2 whatever they held before.
			if (!CollectionUtils.isEmpty(entity.getInterfaceRestrictionConds())) {
				int idx = 0;
				for (InterfaceRestrictionCond interfaceRestrictionValue : entity.getInterfaceRestrictionConds()) {
					interfaceRestrictionValue.getPk().setRuleId(entity.getRuleId());
					interfaceRestrictionValue.getPk().setRestrictionSequence(idx++);
				}
			}
		}
	}

	@Override
	public String getKey(InterfaceRestriction entity)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Overwrites this thread's stored priority on every call; the value stays in the slot
		// after the call returns.
		threadLocal.set(entity.getRulePriority());
		return super.getKey(entity);
	}

	@Override
	public Pagination<InterfaceRestriction> getPagination(int pageNo, int pageSize, String key,
			InterfaceRestriction entity) throws Exception {
		// The base pagination is built first, then copied with prev, next and each page link
		// rewritten; a null or empty page list leaves pages unset in the copy.
		Pagination<InterfaceRestriction> paginationOld = super.getPagination(pageNo, pageSize, key, entity);

		Pagination paginationNew = new Pagination<InterfaceRestriction>();
		paginationNew.setPrev(updateKeyUrl(paginationOld.getPrev()));
		paginationNew.setNext(updateKeyUrl(paginationOld.getNext()));

		List<Page<InterfaceRestriction>> pages = paginationOld.getPages();
		if (!CollectionUtils.isEmpty(pages)) {
			List<Page<InterfaceRestriction>> pagesNew = new ArrayList<Page<InterfaceRestriction>>(pages.size());
			for (Page<InterfaceRestriction> page : pages) {
				pagesNew.add(updateKeyUrl(page));
			}
			paginationNew.setPages(pagesNew);
		}

		paginationNew.setPage(paginationOld.getPage());
		return paginationNew;
	}

	public void updatePriority(InterfaceRestriction entity, int priority) {
		// Writes the new priority by rule id through a named update, so the passed object's own
		// priority field is left as it was.
		dao.updateByNamedQueryAndNamedParam("interfaceRestriction.update.priority",
				new String[] { "rulePriority", "ruleId" }, new Object[] { priority, entity.getRuleId() });
	}

	// Rebuilds the page link so it carries both ruleId and rulePriority
	protected Page<InterfaceRestriction> updateKeyUrl(Page<InterfaceRestriction> page)
			throws UnsupportedEncodingException {
		// A null page stays null. Example: rule id "R 1" with priority 10 gives
		// ruleId=R+1&rulePriority=10, since URL encoding turns a space into + and the priority is
		// appended unencoded.
		return null == page ? null
				: new Page<InterfaceRestriction>(page.getPageNo(), page.getEntity(), page.isCurrent(),
						URLEncoder.encode("ruleId", JsonEncoding.UTF8.getJavaName()) + "="
								+ URLEncoder.encode(page.getEntity().getRuleId(), JsonEncoding.UTF8.getJavaName())
								+ "&" + URLEncoder.encode("rulePriority", JsonEncoding.UTF8.getJavaName()) + "="
								+ Integer.toString(page.getEntity().getRulePriority()));
	}
}
