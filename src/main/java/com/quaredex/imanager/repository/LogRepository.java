package com.quaredex.imanager.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Repository of a log entity in the log database (logTemplate). Logs are listed newest first by
 * default and paged forward only: a page shows the pages from it on.
 */
@SuppressWarnings("serial")
public class LogRepository<PK extends Serializable, T extends Serializable> extends DaoRepository<PK, T> {

	/**
	 * Users with this authority are not narrowed by {@link #setPrivilegeCriteria(DetachedCriteria)}.
	 */
	protected GrantedAuthority administratorAuthority = new SimpleGrantedAuthority("ROLE_Administrator");

	/**
	 * Lists in descending key order (newest first).
	 */
	protected boolean reverseOrder = true;

	public LogRepository(Class<T> entityClass) {
		super(entityClass);
	}

	/**
	 * Injects the template of the log database.
	 */
	@Autowired
	public void setHibernateTemplate(@Qualifier("logTemplate") HibernateTemplate hibernateTemplate) {
		initializeDao(hibernateTemplate);
	}

	@Override
	public List<T> list(T entity) throws Exception {
		// The caller's authentication is read once, before the query is built. A null
		// authentication narrows nothing, just like the administrator authority.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return dao.findByCriteria(criteria -> {
			setProjections(criteria, entity);
			setWhereCriteria(criteria, entity);
			if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority))
				setPrivilegeCriteria(criteria);
			// Key order decides the list order, so paging keys must follow the same direction.
			if (reverseOrder)
				setOrderDesc(criteria, entity);
			else
				setOrderAsc(criteria, entity);
			return criteria;
		});
	}

	@Override
	public Pagination<T> getPagination(int pageNo, int pageSize, PK key, T entity) throws Exception {
		// Without a key the listing starts at the top, so the page number is reset to 1 whatever
		// was asked.
		if (null == key)
			pageNo = 1;
		// Fetches the current page and the pages after it. For example, a page size of 10 and a
		// width of 5 pages gives 40 + 10 + 1 = 51 rows.
		List<T> rows = getNext(pageSize, key, entity, (PAGE_WIDTH - 1) * pageSize, SecurityContextHolder.getContext().getAuthentication());
		Pagination<T> pagination = new Pagination<>();
		// Rows before the key are never fetched, so the list of earlier pages stays empty.
		addNextPages(pagination, new ArrayList<>(), rows, pageNo, PAGE_WIDTH, pageSize);
		return pagination;
	}

	/**
	 * Fetches the page at the key and the pageWidth rows after it, plus one to tell whether more
	 * follow.
	 */
	protected List<T> getNext(int pageSize, PK key, T entity, int pageWidth, Authentication authentication) {
		return dao.findByCriteria(criteria -> {
			setProjections(criteria, entity);
			setWhereCriteria(criteria, entity);
			if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority))
				setPrivilegeCriteria(criteria);
			// The key row is the first row of the page it starts, so equal is true.
			setNextWhereCriteria(criteria, key, true);
			if (reverseOrder)
				setOrderDesc(criteria, entity);
			else
				setOrderAsc(criteria, entity);
			return criteria;
		}, -1, pageWidth + pageSize + 1);
	}

	/**
	 * The rows after the key in list order, which is before it in key order when reversed.
	 */
	@Override
	protected void setNextWhereCriteria(DetachedCriteria criteria, PK key, boolean equal) {
		// When reversed, rows after the key in list order have smaller keys.
		if (reverseOrder)
			super.setPrevWhereCriteria(criteria, key, equal);
		else
			super.setNextWhereCriteria(criteria, key, equal);
	}

	/**
	 * The rows before the key in list order.
	 */
	@Override
	protected void setPrevWhereCriteria(DetachedCriteria criteria, PK key, boolean equal) {
		if (reverseOrder)
			super.setNextWhereCriteria(criteria, key, equal);
		else
			super.setPrevWhereCriteria(criteria, key, equal);
	}
}
