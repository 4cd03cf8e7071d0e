/*
 * Hibernate repository for Activity metadata built on MetaRepository. After the parent unformalize
 * runs without binding errors, it rewrites each parameter's composite key so that the key carries
 * the owning activity id and a sequential order. It also reads parameter types through a named
 * query, and it narrows searches by an optional list of activity ids.
 */
package com.quaredex.igate.imanager.activity;

import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.ActivityParameter;
import com.quaredex.igate.repository.meta.ActivityParameterPK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.stream.Stream;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;

@Repository
public class ActivityRepository extends MetaRepository<String, Activity> {
	public ActivityRepository() {
		super(Activity.class);
	}

	@Override
	public void unformalize(Activity activity, BindingResult errors) throws Exception {
		super.unformalize(activity, errors);
		// Keys are rewritten only when errors is non-null and reports zero errors; a null errors
		// object skips renumbering entirely.
		if(null != errors && 0 == errors.getErrorCount()) {
			// activityParameter
			if(!CollectionUtils.isEmpty(activity.getActivityParameters())) {
				// Order follows list position from 0 for new and existing parameters alike, e.g.
				// three parameters get orders 0, 1 and 2 whatever they had before, so reordering
				// the list reorders the keys.
				int i = 0; // parameterOrder
				for(ActivityParameter parameter : activity.getActivityParameters()) {
					ActivityParameterPK pk = parameter.getPk();
					
					if(null == pk) { // add
						pk = new ActivityParameterPK(activity.getActivityId(), i++);
						parameter.setPk(pk);
					}
					else { // edit
						// An existing key is changed in place rather than replaced, so its old
						// order value is discarded.
						pk.setActivityId(activity.getActivityId());
						pk.setParameterOrder(i++);
					}
				}				
			}
		}
	}

	/**
	 * get parameterTypes
	 * @return
	 */
	public String[] getParameterTypes() {
		return dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<String[]>() {
					@Override
					public String[] doInHibernate(Session session) throws HibernateException {
						// Each row is an Object[] and only its first column is kept, cast to
						// String; try-with-resources closes the stream before the session callback
						// returns.
						Query<Object[]> query = session.getNamedQuery("activityParameter.select.parameterTypes");
						try(Stream<Object[]> stream = query.stream()) {
							return stream.map(object -> (String) object[0]).toArray(String[] :: new);
						}
					}
				});
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, Activity activity) {
		super.setWhereCriteria(criteria, activity);
		// A null list adds no restriction, and an empty list is passed to Restrictions.in as it
		// is.
		if(null != activity.getActivityIdList())
			criteria.add(Restrictions.in("activityId", activity.getActivityIdList()));
	}
}
