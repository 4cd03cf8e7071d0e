/*
 * Supplies paging queries over DataTransactionLog rows for the generic LogRepository and overrides
 * only how the next page is fetched. getNext layers the base class's projection, filter, privilege
 * and key criteria onto one Hibernate criteria, then orders it by transaction start time.
 */
package com.quaredex.igate.imanager.datatransactionlog;

import com.quaredex.igate.repository.log.DataTransactionLog;
import com.quaredex.igate.repository.log.DataTransactionLogPK;
import com.quaredex.imanager.repository.LogRepository;

import java.util.List;

import org.hibernate.criterion.Order;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Repository;

@Repository
public class DataTransactionLogRepository extends LogRepository<DataTransactionLogPK, DataTransactionLog> {
	protected DataTransactionLogRepository() {
		super(DataTransactionLog.class);
	}

	@Override
	protected List<DataTransactionLog> getNext(
			int pageSize, 
			DataTransactionLogPK key,
			DataTransactionLog entity, 
			int pageWidth, 
			Authentication authentication) {
		// The third argument is pageWidth + pageSize + 1, for example 121 when pageSize is 20 and
		// pageWidth is 100. The -1 is passed to dao.findByCriteria unchanged.
		return dao.findByCriteria(
				(criteria) -> { 
					setProjections(criteria, entity);
					setWhereCriteria(criteria, entity);
					// Only callers without administratorAuthority get setPrivilegeCriteria. A null
					// authentication also skips it, so that query is not narrowed by privilege.
					if (null != authentication && !authentication.getAuthorities().contains(this.administratorAuthority)) {
						setPrivilegeCriteria(criteria);
					}
					// The key-based criteria are added after the filters and before the ordering,
					// all on the same criteria object.
					setNextWhereCriteria(criteria, key, true);
					// Sorting by start time in descending order puts the newest transactions first
					// on each page.
					criteria.addOrder(Order.desc("transactionStartTime"));
					return criteria;
				}
				, -1, pageWidth + pageSize + 1);
	}
}
