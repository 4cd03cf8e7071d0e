/*
 * Repository for exception logs that extends the base log queries with exception text and a date
 * window. After base initialization it builds two projections. The list projection adds
 * exceptionText cut to its first line, and the entire projection adds the full exceptionText and
 * exceptionStack for export. listEntire runs the entire projection with the same filter, privilege
 * rule and ordering as ordinary queries.
 */
package com.quaredex.igate.imanager.exceptionlog;

import com.quaredex.igate.repository.log.AbstractExceptionLog;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;
import com.quaredex.imanager.repository.ProjectionRule;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class AbstractExceptionLogRepository<T extends AbstractExceptionLog> extends LogRepository<ExceptionLogPK, T> {

	protected ProjectionRule<T> projectionRuleEntire;

	protected AbstractExceptionLogRepository(Class<T> entityClass) {
		super(entityClass);
	}

	@SuppressWarnings("unchecked")
	@Override
	@PostConstruct
	public void initialize() {
		// The base call must come first, because it builds the projectionRule whose properties are
		// extended below.
		super.initialize();

		String[] temp = projectionRule.getProperties();
		// For base properties [a, b], properties becomes [a, b, exceptionText] and
		// propertiesEntire becomes [a, b, exceptionText, exceptionStack].
		String[] properties = new String[temp.length + 1];
		String[] propertiesEntire = new String[temp.length + 2];
		System.arraycopy(temp, 0, properties, 0, temp.length);
		properties[temp.length] = "exceptionText";
		System.arraycopy(temp, 0, propertiesEntire, 0, temp.length);
		propertiesEntire[temp.length] = "exceptionText";
		propertiesEntire[temp.length + 1] = "exceptionStack";

		this.projectionRule = new ProjectionRule<T>(this.entityClass, properties) {
			private static final long serialVersionUID = 2287510355855515927L;

			@Override
			public T transformTuple(Object[] tuple, String[] aliases) {
				T t = (T) super.transformTuple(tuple, aliases);
				// Split with limit 2 keeps only the text before the first newline, so "Timeout\nat
				// x" becomes "Timeout"; text without a newline stays whole.
				t.setExceptionText(t.getExceptionText().split("\\n", 2)[0]);
				return t;
			}
		};
		this.projectionRuleEntire = new ProjectionRule<>(this.entityClass, propertiesEntire);
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, T exceptionLog) {
		super.setWhereCriteria(criteria, exceptionLog);
		// When a transaction id is given, the date bounds are not applied.
		if (StringUtils.isBlank(exceptionLog.getTransactionId())) {
			if (null != exceptionLog.getFromExceptionDateTime()) {
				criteria.add(Restrictions.ge("pk.exceptionDateTime", PatternUtils.dateFormatConverter.format(exceptionLog.getFromExceptionDateTime())));
			}
			if (null != exceptionLog.getToExceptionDateTime()) {
				// Adding 999 ms takes in the whole last second: a to-time of 10:00:05.000 becomes
				// 10:00:05.999. Both bounds are compared as strings formatted by
				// PatternUtils.dateFormatConverter.
				criteria.add(Restrictions.le("pk.exceptionDateTime", PatternUtils.dateFormatConverter.format(exceptionLog.getToExceptionDateTime().getTime() + 999)));
			}
		}
	}

	public List<T> listEntire(T exceptionLog) throws Exception {
		return dao.findByCriteria(criteria -> {
			criteria.setProjection(projectionRuleEntire.getProjection());
			criteria.setResultTransformer(projectionRuleEntire);
			setWhereCriteria(criteria, exceptionLog);
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// Privilege criteria apply only when a user is authenticated without
			// administratorAuthority; with no authentication, none are added.
			if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
				setPrivilegeCriteria(criteria);
			}
			// Rows are sorted descending or ascending according to the inherited reverseOrder
			// flag.
			if (reverseOrder) {
				setOrderDesc(criteria, exceptionLog);
			} else {
				setOrderAsc(criteria, exceptionLog);
			}
			return criteria;
		});
	}

}
