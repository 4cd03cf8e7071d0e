/*
 * Data access for service restriction rules, which are sorted and paged by rulePriority rather
 * than by their string key. Filtering adds start time, whitelist and enable flags to the base
 * criteria. Paging bounds read a priority that getKey stores per thread, so getKey must run
 * earlier on the same thread. getPagination then rewrites each page key as a query string carrying
 * both ruleId and rulePriority. Validation rejects duplicate priorities and renumbers a rule's
 * conditions.
 */
package com.quaredex.igate.imanager.servicerestriction;

import com.fasterxml.jackson.core.JsonEncoding;
import com.quaredex.igate.repository.meta.ServiceRestriction;
import com.quaredex.igate.repository.meta.ServiceRestrictionCond;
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
public class ServiceRestrictionRepository extends MetaRepository<String, ServiceRestriction>
{
	// Rule priority of the entity whose key was last taken, used for paging by priority
	private ThreadLocal<Integer> threadLocal =  new ThreadLocal<Integer>();

	public ServiceRestrictionRepository()
	{
		super(ServiceRestriction.class);
	}
	
	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, ServiceRestriction entity)
	{
		super.setWhereCriteria(criteria, entity);
		
		// Keeps rules starting at or after the given start time. A null start time adds no filter.
		if(null!=entity.getStartTime()) criteria.add(Restrictions.ge("startTime", entity.getStartTime()));
		
		// Only 'N' or 'Y' filters. Any other flag value leaves this column unfiltered, and the
		// same holds for enableYn below.
		switch(entity.getWhitelistYn())
		{
			case 'N':
			case 'Y':	criteria.add(Restrictions.eq("whitelistYn", entity.getWhitelistYn()));	break;
		}
		
		switch(entity.getEnableYn())
		{
			case 'N':
			case 'Y':	criteria.add(Restrictions.eq("enableYn", entity.getEnableYn()));	break;
		}
	}
	
	@Override
	protected void setOrderAsc(DetachedCriteria criteria, ServiceRestriction t)
	{
		// Both sort directions ignore the entity argument. Ascending runs from lowest to highest
		// priority.
		criteria.addOrder(Order.asc("rulePriority"));
	}
	
	@Override
	protected void setOrderDesc(DetachedCriteria criteria, ServiceRestriction t)
	{
		criteria.addOrder(Order.desc("rulePriority"));
	}
	
	@Override
	protected void setNextWhereCriteria(DetachedCriteria criteria, String key, boolean equal)
	{
        if(null!=key)
        {
            // The key only decides whether a bound is added; the bound itself is the priority
            // stored by getKey. With priority 20, equal gives rulePriority >= 20, otherwise > 20.
            criteria.add(equal?Restrictions.ge("rulePriority", threadLocal.get()):Restrictions.gt("rulePriority", threadLocal.get()));
        }
	}
	
	@Override
	protected void setPrevWhereCriteria(DetachedCriteria criteria, String key, boolean equal)
	{
        if(null!=key)
        {
            // Mirror of the next-page bound. With priority 20, equal gives rulePriority <= 20,
            // otherwise < 20.
            criteria.add(equal?Restrictions.le("rulePriority", threadLocal.get()):Restrictions.lt("rulePriority", threadLocal.get()));
        }
	}
	
	@SuppressWarnings({"unchecked"})
	@Override
	public void unformalize(ServiceRestriction entity, BindingResult bindingResult) throws Exception
	{
		super.unformalize(entity, bindingResult);

		// These checks run only when the base unformalize left no errors. A null bindingResult
		// skips them entirely.
		if(null!=bindingResult && 0==bindingResult.getErrorCount())
		{
	    	// The named query gets the rule's priority and id and must return a number in its
	    	// first row. A positive count rejects the priority as duplicated.
	    	Number count = (Number)dao.findByNamedQueryAndNamedParam("serviceRestriction.select.priority", new String[] {"rulePriority", "ruleId"}, new Object[] {entity.getRulePriority(), entity.getRuleId()}).get(0);
	    	if(null!=count && 0L<count.longValue())
	        {
				bindingResult.rejectValue("rulePriority", "EMC00022", new Object[] {"rulePriority"}, "[EMC00022] {0} is duplicated");
	        }
	    	
            // Conditions are renumbered even when the priority was just rejected, because this
            // block was entered before that check.
            if(!CollectionUtils.isEmpty(entity.getServiceRestrictionConds()))
            {
                int idx = 0;
                for(ServiceRestrictionCond serviceRestrictionCond : entity.getServiceRestrictionConds())
                {
                    // Each condition is bound to this rule's id and numbered from 0 in iteration
                    // order. Three conditions get 0, 1 and 2, whatever values they had before.
                    serviceRestrictionCond.getPk().setRuleId(entity.getRuleId());
                    serviceRestrictionCond.getPk().setRestrictionSequence(idx++);
                }
            }
		}
	}

	@Override
	public String getKey(ServiceRestriction entity) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		// Stores the priority for the paging bounds before the base key is computed. A later call
		// on the same thread overwrites it.
		threadLocal.set(entity.getRulePriority());
		return super.getKey(entity);
	}

    @Override
    public Pagination<ServiceRestriction> getPagination(int pageNo, int pageSize, String key, ServiceRestriction entity) throws Exception
    {
        // The base result is copied into a new pagination whose prev, next and page links carry
        // the rewritten keys. The current page value is carried over unchanged.
        Pagination<ServiceRestriction> paginationOld = super.getPagination(pageNo, pageSize, key, entity);
        Pagination paginationNew = new Pagination();

        paginationNew.setPrev(updateKeyUrl(paginationOld.getPrev()));
        paginationNew.setNext(updateKeyUrl(paginationOld.getNext()));

        List<Page<ServiceRestriction>> pages = paginationOld.getPages();
        // With no pages, the new pagination's page list is left unset.
        if(!CollectionUtils.isEmpty(pages))
        {
            List<Page<ServiceRestriction>> pagesNew = new ArrayList<>(pages.size());
            for(Page<ServiceRestriction> page : pages)
            {
                pagesNew.add(updateKeyUrl(page));
            }
            paginationNew.setPages(pagesNew);
        }

        paginationNew.setPage(paginationOld.getPage());

        return paginationNew;
    }

	public void updatePriority(ServiceRestriction entity, int priority)
	{
        // Writes the given priority through the named update query for this rule id. The entity
        // object's own rulePriority is not changed here.
        dao.updateByNamedQueryAndNamedParam("serviceRestriction.update.priority", new String[] {"rulePriority", "ruleId"}, new Object[] {priority, entity.getRuleId()});
	}

    // Rebuilds the page key as a query string holding both ruleId and rulePriority
    protected Page<ServiceRestriction> updateKeyUrl(Page<ServiceRestriction> page) throws UnsupportedEncodingException
    {
        // A missing prev or next link stays null.
        if(null == page)
        {
            return null;
        }

        // Both names and the ruleId are URL-encoded in UTF-8, while the priority is a plain
        // integer. For example, ruleId "R 1" at priority 10 gives "ruleId=R+1&rulePriority=10".
        return new Page(page.getPageNo(), page.getEntity(), page.isCurrent(), (URLEncoder.encode("ruleId", JsonEncoding.UTF8.getJavaName())+"="+URLEncoder.encode(page.getEntity().getRuleId(), JsonEncoding.UTF8.getJavaName())+"&")+(URLEncoder.encode("rulePriority", JsonEncoding.UTF8.getJavaName())+"="+Integer.toString(page.getEntity().getRulePriority())));
    }
}
