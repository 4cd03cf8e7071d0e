package com.quaredex.imanager.dao;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Fills in the criteria of a query.
 */
public interface HibernateCriteriaCreator {

	/**
	 * Adds restrictions, projections and orders to the criteria of the entity.
	 * 
	 * @param detachedCriteria
	 *            criteria on the entity class
	 * @return the criteria to run
	 */
	DetachedCriteria createDetachedCriteria(DetachedCriteria detachedCriteria);
}
