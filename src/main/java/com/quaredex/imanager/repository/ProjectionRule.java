package com.quaredex.imanager.repository;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Selects some properties of an entity (nested ones as "pk.x") and builds entities from the selected
 * values.
 */
public class ProjectionRule<T> implements ResultTransformer {

	private static final long serialVersionUID = 1L;

	protected final Class<T> entityClass;

	protected final String[] properties;

	/**
	 * @param entityClass
	 *            the entity class
	 * @param properties
	 *            the selected properties, in select order
	 */
	public ProjectionRule(Class<T> entityClass, String[] properties) {
		this.entityClass = entityClass;
		this.properties = properties;
	}

	/**
	 * Returns the selected properties.
	 */
	public String[] getProperties() {
		return properties;
	}

	/**
	 * Returns the criteria projection of the properties.
	 */
	public Projection getProjection() {
		ProjectionList projectionList = Projections.projectionList();
		for (String property : properties)
			projectionList.add(Projections.property(property));
		return projectionList;
	}

	/**
	 * Returns the properties as an HQL select list.
	 */
	public String getSelectProperties() {
		// Joined without spaces, e.g. {"pk.x", "name"} gives "pk.x,name".
		return String.join(",", properties);
	}

	/**
	 * Builds an entity from each row of selected values.
	 */
	@SuppressWarnings("unchecked")
	public List<T> transformTuples(List<Object[]> tuples) {
		List<T> list = new ArrayList<>(tuples.size());
		// A select of one property gives bare values, not arrays.
		for (Object row : (List<?>) tuples)
			list.add((T) transformTuple(row instanceof Object[] ? (Object[]) row : new Object[] { row }, properties));
		return list;
	}

	/**
	 * Builds an entity whose properties are set from the values, in the order of the properties.
	 */
	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		// The aliases are ignored. Values match properties by position, so a tuple needs at least
		// as many values as there are properties. The entity class needs a no-argument
		// constructor.
		T entity = BeanUtils.instantiateClass(entityClass);
		BeanWrapper beanWrapper = PropertyAccessorFactory.forBeanPropertyAccess(entity);
		// Auto-grow creates a null nested bean such as pk before pk.x is set.
		beanWrapper.setAutoGrowNestedPaths(true);
		// Null values are left unset, so primitive and nested properties keep their defaults.
		for (int i = 0; i < properties.length; i++)
			if (null != tuple[i])
				beanWrapper.setPropertyValue(properties[i], tuple[i]);
		return entity;
	}

	/**
	 * Rows are already entities after transformTuple, so the list is returned as is.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List transformList(List collection) {
		return collection;
	}
}
