package com.quaredex.imanager.repository;

import com.quaredex.imanager.dao.GenericHibernateDao;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.ElementCollection;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.BeanUtils;
import org.springframework.core.CollectionFactory;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.validation.BindingResult;

/**
 * Data access to one entity class shared by the meta and log repositories: reads, writes, the
 * search criteria that {@link FieldRestriction} describes and keyset paging by the identifier.
 */
@SuppressWarnings("serial")
public abstract class DaoRepository<PK extends Serializable, T extends Serializable> implements Serializable {
	/**
	 * Number of page links in one group of a pagination.
	 */
	public static final int PAGE_WIDTH = 10;

	/**
	 * Named after the concrete subclass, not this class.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	protected Class<T> entityClass;

	/**
	 * Property of the identifier, "pk" for a composite key.
	 */
	protected String identifierProperty;

	/**
	 * Columns of a composite key; null for a simple one.
	 */
	protected List<EmbeddedIdColumn> embeddedIdColumns;

	/**
	 * The properties that lists select: the key and every column but collections, relations and
	 * large objects.
	 */
	protected ProjectionRule<T> projectionRule;

	protected GenericHibernateDao<PK, T> dao;

	/**
	 * The last field marked Group in fields() order; null when the entity has none.
	 */
	protected Field groupField;

	/**
	 * dao stays null until initializeDao is called, and every data method uses it.
	 */
	protected DaoRepository(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Builds the data access on the template of the entity's database.
	 */
	protected void initializeDao(HibernateTemplate hibernateTemplate) {
		this.dao = new GenericHibernateDao<>(entityClass, hibernateTemplate);
	}

	/**
	 * Reads the identifier, the group field and the list projection from the entity class.
	 */
	@SuppressWarnings("unchecked")
	@PostConstruct
	public void initialize() {
		List<String> properties = new ArrayList<>();
		// Superclass fields come first, so a Group field in a subclass wins over one in its
		// superclass.
		for (Field field : fields(entityClass)) {
			if (field.isAnnotationPresent(Group.class))
				groupField = field;
			// A simple key falls through to the check below and is selected like any column.
			if (field.isAnnotationPresent(Id.class)) {
				identifierProperty = field.getName();
			} else if (field.isAnnotationPresent(EmbeddedId.class)) {
				identifierProperty = field.getName();
				// Each key column is selected as "pk.column"; the continue keeps the key object
				// itself out of the projection.
				embeddedIdColumns = new ArrayList<>();
				for (Field column : fields(field.getType())) {
					embeddedIdColumns.add(new EmbeddedIdColumn((Class<Serializable>) field.getType(), column));
					properties.add(field.getName() + "." + column.getName());
				}
				continue;
			}
			// Relations, collections and large objects are left out, so lists select plain columns
			// only.
			if (!field.isAnnotationPresent(Lob.class) && !field.isAnnotationPresent(OneToMany.class)
					&& !field.isAnnotationPresent(ManyToOne.class) && !field.isAnnotationPresent(OneToOne.class)
					&& !field.isAnnotationPresent(ManyToMany.class) && !field.isAnnotationPresent(ElementCollection.class))
				properties.add(field.getName());
		}
		projectionRule = new ProjectionRule<>(entityClass, properties.toArray(new String[0]));
	}

	/**
	 * Persistent fields of the class and its superclasses: neither static, transient nor
	 * {@link Transient}.
	 */
	protected static List<Field> fields(Class<?> clazz) {
		LinkedList<Field> list = new LinkedList<>();
		for (Class<?> c = clazz; null != c && Object.class != c; c = c.getSuperclass()) {
			// i restarts for each class, so its fields go in front of those already listed: A {a1,
			// a2} under B {b1} gives a1, a2, b1.
			int i = 0;
			for (Field field : c.getDeclaredFields()) {
				if (0 != (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) || field.isAnnotationPresent(Transient.class))
					continue;
				// Needed for the later field.get and field.set on private fields.
				field.setAccessible(true);
				// Superclass fields come first, in declaration order.
				list.add(i++, field);
			}
		}
		return list;
	}

	/**
	 * All fields of the class and its superclasses but static ones, for the input rules.
	 */
	private static List<Field> allFields(Class<?> clazz) {
		// Unlike fields(), this keeps transient and Transient fields and lists subclass fields
		// first, so input rules reach non-persistent fields too.
		List<Field> list = new LinkedList<>();
		for (Class<?> c = clazz; null != c && Object.class != c; c = c.getSuperclass())
			for (Field field : c.getDeclaredFields())
				if (0 == (field.getModifiers() & Modifier.STATIC)) {
					field.setAccessible(true);
					list.add(field);
				}
		return list;
	}

	/**
	 * Returns the entity with the key, or null.
	 */
	public T get(PK id) {
		return dao.get(id);
	}

	/**
	 * Returns the entity with the key, locked for update until the transaction ends, or null.
	 */
	@SuppressWarnings("unchecked")
	public T getWithLock(PK id) throws Exception {
		return (T) dao.getHibernateTemplate().get(entityClass, id, LockMode.PESSIMISTIC_WRITE);
	}

	/**
	 * Tells whether a row with the key is stored.
	 */
	public boolean isExists(PK id) {
		// A row-count projection yields exactly one Number, so get(0) always exists.
		return 0 < ((Number) dao.getHibernateTemplate().findByCriteria(
				DetachedCriteria.forClass(entityClass).add(Restrictions.idEq(id)).setProjection(Projections.rowCount())).get(0)).intValue();
	}

	/**
	 * Reads the key of the entity.
	 */
	@SuppressWarnings("unchecked")
	public PK getKey(T entity) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Throws NullPointerException when the key property has no descriptor.
		return (PK) BeanUtils.getPropertyDescriptor(entityClass, identifierProperty).getReadMethod().invoke(entity);
	}

	/**
	 * Detaches the entity from the current session.
	 */
	public void evict(T entity) {
		dao.getHibernateTemplate().evict(entity);
	}

	/**
	 * Prepares a read entity for the client; nothing to do here.
	 */
	public void formalize(T entity) throws Exception {
	}

	/**
	 * Cleans the input as {@link FieldRestriction#unformalize()} says and, with a binding result,
	 * rejects empty required fields (EMC00020), the key's and the children's included.
	 */
	public void unformalize(T entity, BindingResult bindingResult) throws Exception {
		unformalize(entity, "", bindingResult);
	}

	private void unformalize(Object object, String path, BindingResult bindingResult) throws IllegalAccessException {
		for (Field field : allFields(object.getClass())) {
			Object value = field.get(object);
			// A null key is not walked; it is checked by its own FieldRestriction like a plain
			// field.
			if (field.isAnnotationPresent(EmbeddedId.class) && null != value) {
				unformalize(value, path + field.getName() + ".", bindingResult);
				continue;
			}
			FieldRestriction restriction = field.getAnnotation(FieldRestriction.class);
			if (null == restriction)
				continue;
			// Blank-to-null runs before the required check, so with 'B' the input "  " counts as
			// empty; without it only "" does.
			if ('B' == restriction.unformalize() && value instanceof String && StringUtils.isBlank((String) value)) {
				value = null;
				field.set(object, null);
			}
			// Without a binding result only the clean-up runs.
			if (!restriction.nullable() && null != bindingResult && isEmpty(value)) {
				// Only top-level properties are sure to exist on the bound target; deeper ones are
				// reported as global errors naming their path.
				if (path.isEmpty())
					bindingResult.rejectValue(field.getName(), "EMC00020", new Object[] { field.getName() }, "[EMC00020] {0} is required");
				else
					bindingResult.reject("EMC00020", new Object[] { path + field.getName() }, "[EMC00020] {0} is required");
			}
			// Only whether childClass is Void matters here; the value must then be a Map, whose
			// values are walked, or a Collection, else the cast fails.
			if (Void.class != restriction.childClass() && null != value) {
				Collection<?> children = value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value;
				int i = 0;
				// i advances only for non-null children, so paths such as "items[0].name" count
				// the non-null ones.
				for (Object child : children)
					if (null != child)
						unformalize(child, path + field.getName() + "[" + i++ + "].", bindingResult);
			}
		}
	}

	/**
	 * Empty means null, "", or a space or NUL char; a blank string is not empty, and a primitive
	 * number never is.
	 */
	private static boolean isEmpty(Object value) {
		return null == value || (value instanceof String && ((String) value).isEmpty())
				|| (value instanceof Character && (' ' == (Character) value || 0 == (Character) value));
	}

	/**
	 * Returns the entities that match the search entity, in key order, with the list projection.
	 */
	public List<T> list(T entity) throws Exception {
		return dao.findByCriteria(criteria -> {
			setProjections(criteria, entity);
			setWhereCriteria(criteria, entity);
			setOrderAsc(criteria, entity);
			return criteria;
		});
	}

	/**
	 * Returns the distinct values of the entity's {@link Group} field, in order; empty when it has
	 * none.
	 */
	@SuppressWarnings("unchecked")
	public List<String> listGroup(T entity) throws Exception {
		// Nothing is queried without a Group field; the search entity adds no condition.
		if (null == groupField)
			return Collections.emptyList();
		return (List<String>) dao.getHibernateTemplate().findByCriteria(DetachedCriteria.forClass(entityClass)
				.setProjection(Projections.distinct(Projections.property(groupField.getName()))).addOrder(Order.asc(groupField.getName())));
	}

	/**
	 * Returns the entities in the same {@link Group} as the entity.
	 */
	public List<T> getGroup(T entity) {
		// Needs a Group field, as groupField is read without a null check. Returns full entities,
		// not the list projection.
		return dao.findByCriteria(criteria -> {
			try {
				criteria.add(Restrictions.eq(groupField.getName(), groupField.get(entity)));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			setOrderAsc(criteria, entity);
			return criteria;
		});
	}

	/**
	 * Stores a new entity with its children.
	 * 
	 * @return the entity
	 */
	public T insert(T entity) throws Exception {
		dao.getHibernateTemplate().save(entity);
		return entity;
	}

	/**
	 * Stores the entity over the stored source: the children the source has and the entity has not
	 * go through {@link #deleteChild(Object)}, the rest is merged; a form without children leaves
	 * the entity an empty collection, which the merge keeps, where a null one would orphan the stored
	 * collection.
	 * 
	 * @return the entity
	 */
	public T update(T entity, T source) throws Exception {
		HibernateTemplate template = dao.getHibernateTemplate();
		boolean deleted = false;
		for (Field field : fields(entityClass)) {
			if (!field.isAnnotationPresent(OneToMany.class))
				continue;
			// CollectionFactory picks an implementation for an interface type, e.g. ArrayList for
			// List and LinkedHashMap for Map.
			if (null == field.get(entity))
				field.set(entity, Map.class.isAssignableFrom(field.getType()) ? CollectionFactory.createMap(field.getType(), 0)
						: CollectionFactory.createCollection(field.getType(), 0));
			// Children match by their Id or EmbeddedId value, or by the object itself (equals)
			// when they have neither.
			Set<Object> keys = new HashSet<>();
			for (Object child : children(field.get(entity)))
				keys.add(identifier(child));
			for (Object child : children(field.get(source)))
				if (!keys.contains(identifier(child))) {
					deleteChild(child);
					deleted = true;
				}
		}
		// Deletes go first, so the merge reads the children that are left.
		if (deleted)
			template.flush();
		// Returns the argument, not the managed copy that merge gives back.
		template.merge(entity);
		return entity;
	}

	/**
	 * Deletes the entity with its children.
	 */
	public void delete(T entity) throws Exception {
		HibernateTemplate template = dao.getHibernateTemplate();
		// Delete needs an instance of the session, so a detached entity is merged first and its
		// managed copy deleted.
		template.delete(template.contains(entity) ? entity : template.merge(entity));
	}

	/**
	 * Deletes a child that its parent no longer holds, as it is (detached or new with the key of a
	 * stored row), so its parent is not loaded again.
	 */
	protected void deleteChild(Object child) throws Exception {
		dao.getHibernateTemplate().delete(child);
	}

	/**
	 * A Map's children are its values and null means none; any other value must be a Collection.
	 */
	private static Collection<?> children(Object value) {
		if (value instanceof Map)
			return ((Map<?, ?>) value).values();
		return null == value ? Collections.emptyList() : (Collection<?>) value;
	}

	/**
	 * The first Id or EmbeddedId field, superclass fields first; an entity with neither stands for
	 * itself.
	 */
	private static Object identifier(Object entity) throws IllegalAccessException {
		for (Field field : fields(entity.getClass()))
			if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class))
				return field.get(entity);
		return entity;
	}

	/**
	 * Returns page pageNo of the entities that match the search entity, starting at the key (null
	 * for the first page), with the links of its group of {@link #PAGE_WIDTH} pages and of the
	 * groups around it.
	 */
	public Pagination<T> getPagination(int pageNo, int pageSize, PK key, T entity) throws Exception {
		// Without a key there is no position to page from, so page 1 is built from the first row.
		if (null == key)
			pageNo = 1;
		// First page of pageNo's group: pageNo 23 gives first 21 and before 2.
		final int first = (pageNo - 1) / PAGE_WIDTH * PAGE_WIDTH + 1;
		final int before = pageNo - first;
		// Rows before the key, last first: with pageSize 20, rows 0-19 are page 22, 20-39 page 21,
		// and 40-59 page 20, the prev link. pageSize 0 skips the query.
		List<T> prevs = null == key || 0 == pageSize ? Collections.emptyList() : dao.findByCriteria(criteria -> {
			setProjections(criteria, entity);
			setWhereCriteria(criteria, entity);
			setPrivilegeCriteria(criteria);
			// Strictly before, as the key's row is the first row of the current page, which the
			// next query returns.
			setPrevWhereCriteria(criteria, key, false);
			setOrderDesc(criteria, entity);
			return criteria;
		}, 0, (before + 1) * pageSize);
		// Rows from the key on, for pageNo to the group's end plus one: (31 - 23) * 20 + 1 = 161,
		// the last being page 31's first row when it exists.
		List<T> nexts = dao.findByCriteria(criteria -> {
			setProjections(criteria, entity);
			setWhereCriteria(criteria, entity);
			setPrivilegeCriteria(criteria);
			setNextWhereCriteria(criteria, key, true);
			setOrderAsc(criteria, entity);
			return criteria;
		}, 0, (first + PAGE_WIDTH - pageNo) * pageSize + 1);

		Pagination<T> pagination = new Pagination<>();
		List<Page<T>> pages = new ArrayList<>();
		for (int no = first; no < pageNo; no++) {
			// First row of page no in the reversed list: no 21 gives (23 - 21) * 20 - 1 = 39. A
			// page whose row was not fetched gets no link.
			int index = (pageNo - no) * pageSize - 1;
			if (index < prevs.size())
				pages.add(newPage(no, prevs.get(index), false));
		}
		// More rows than the pages before pageNo hold mean an earlier group exists; when fewer
		// than a full page of it came back, the earliest row fetched is used.
		if (prevs.size() > before * pageSize)
			pagination.setPrev(newPage(first - 1, prevs.get(Math.min((before + 1) * pageSize, prevs.size()) - 1), false));
		addNextPages(pagination, pages, nexts, pageNo, first + PAGE_WIDTH - pageNo, pageSize);
		return pagination;
	}

	/**
	 * Fills the pagination from the rows that start at page pageNo: its page, the links of count
	 * pages from pageNo on and the link to the page after them.
	 */
	protected void addNextPages(Pagination<T> pagination, List<Page<T>> pages, List<T> rows, int pageNo, int count, int pageSize)
			throws Exception {
		// Page pageNo + i starts at row i * pageSize; only the first is marked current.
		for (int i = 0; i < count && i * pageSize < rows.size(); i++)
			pages.add(newPage(pageNo + i, rows.get(i * pageSize), 0 == i));
		// The extra row fetched past count pages shows a further page exists and becomes the next
		// link.
		if (rows.size() > count * pageSize)
			pagination.setNext(newPage(pageNo + count, rows.get(count * pageSize), false));
		pagination.setPages(pages);
		// Copied so the page does not keep the whole fetched list alive as a subList view.
		pagination.setPage(new ArrayList<>(rows.subList(0, Math.min(pageSize, rows.size()))));
	}

	/**
	 * Makes the link of a page whose first entity is given; the link's query string holds the
	 * entity's key, e.g. "pk.interfaceId=I1&amp;pk.recordId=R1".
	 */
	protected Page<T> newPage(int pageNo, T entity, boolean current) throws Exception {
		PK key = getKey(entity);
		StringBuilder url = new StringBuilder();
		if (null == embeddedIdColumns) {
			appendParameter(url, identifierProperty, key);
		} else {
			for (EmbeddedIdColumn column : embeddedIdColumns)
				appendParameter(url, identifierProperty + "." + column.name, column.getter.invoke(key));
		}
		return new Page<>(pageNo, entity, current, url.toString());
	}

	private static void appendParameter(StringBuilder url, String name, Object value) {
		// A null key column is left out of the query string.
		if (null == value)
			return;
		if (0 < url.length())
			url.append('&');
		// Both sides are form-encoded in UTF-8: "a b&c" becomes "a+b%26c".
		url.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
	}

	/**
	 * Selects the list projection.
	 */
	protected void setProjections(DetachedCriteria criteria, T entity) {
		// The same rule serves as both the projection and the result transformer.
		criteria.setProjection(projectionRule.getProjection());
		criteria.setResultTransformer(projectionRule);
	}

	/**
	 * Adds the search conditions of the entity's fields and key columns by
	 * {@link FieldRestriction#where()}: 'k' starts with, 'I' contains ignoring case, 'E' equals. Null,
	 * blank and space values add none.
	 */
	protected void setWhereCriteria(DetachedCriteria criteria, T entity) {
		try {
			addWhere(criteria, entity, "");
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void addWhere(DetachedCriteria criteria, Object object, String path) throws IllegalAccessException {
		// Persistent fields only, so transient fields never become conditions.
		for (Field field : fields(object.getClass())) {
			Object value = field.get(object);
			if (field.isAnnotationPresent(EmbeddedId.class) && null != value) {
				addWhere(criteria, value, path + field.getName() + ".");
				continue;
			}
			FieldRestriction restriction = field.getAnnotation(FieldRestriction.class);
			// A primitive is never empty, so an int field with a where mode always adds its value,
			// 0 included.
			if (null == restriction || isEmpty(value) || (value instanceof String && StringUtils.isBlank((String) value)))
				continue;
			String property = path + field.getName();
			// 'N' and any other letter add no condition.
			switch (restriction.where()) {
			case 'k':
				// Only strings get a like; other types under 'k' or 'I' compare by equality.
				criteria.add(value instanceof String ? Restrictions.like(property, (String) value, MatchMode.START) : Restrictions.eq(property, value));
				break;
			case 'I':
				criteria.add(value instanceof String ? Restrictions.ilike(property, (String) value, MatchMode.ANYWHERE) : Restrictions.eq(property, value));
				break;
			case 'E':
				criteria.add(Restrictions.eq(property, value));
				break;
			}
		}
	}

	/**
	 * Narrows the criteria to what the user may see; nothing here.
	 */
	protected void setPrivilegeCriteria(DetachedCriteria criteria) {
	}

	/**
	 * Orders by the key, ascending.
	 */
	protected void setOrderAsc(DetachedCriteria criteria, T entity) {
		for (String property : keyProperties())
			criteria.addOrder(Order.asc(property));
	}

	/**
	 * Orders by the key, descending.
	 */
	protected void setOrderDesc(DetachedCriteria criteria, T entity) {
		for (String property : keyProperties())
			criteria.addOrder(Order.desc(property));
	}

	/**
	 * Column order follows the key class's field order; ordering and keyCriterion both use this
	 * list, so they agree.
	 */
	private List<String> keyProperties() {
		List<String> list = new ArrayList<>();
		if (null == embeddedIdColumns)
			list.add(identifierProperty);
		else
			for (EmbeddedIdColumn column : embeddedIdColumns)
				list.add(identifierProperty + "." + column.name);
		return list;
	}

	/**
	 * Keeps the rows after the key in key order (and the key's own row when equal); none when the
	 * key is null.
	 */
	protected void setNextWhereCriteria(DetachedCriteria criteria, PK key, boolean equal) {
		if (null != key)
			criteria.add(keyCriterion(key, true, equal));
	}

	/**
	 * Keeps the rows before the key in key order (and the key's own row when equal); none when the
	 * key is null.
	 */
	protected void setPrevWhereCriteria(DetachedCriteria criteria, PK key, boolean equal) {
		if (null != key)
			criteria.add(keyCriterion(key, false, equal));
	}

	/**
	 * (c1 &gt; k1) or (c1 = k1 and c2 &gt; k2) or ... over the key columns, with &gt;= on the last
	 * column when equal.
	 */
	private Criterion keyCriterion(PK key, boolean after, boolean equal) {
		// Example, key columns a, b and key (A1, B1), after and equal: (a > A1) or (a = A1 and b
		// >= B1). A simple key gives id > k, or id >= k.
		List<String> properties = keyProperties();
		Object[] values = new Object[properties.size()];
		try {
			for (int i = 0; i < values.length; i++)
				values[i] = null == embeddedIdColumns ? key : embeddedIdColumns.get(i).getter.invoke(key);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
		Disjunction disjunction = Restrictions.disjunction();
		for (int i = 0; i < values.length; i++) {
			Conjunction conjunction = Restrictions.conjunction();
			for (int j = 0; j < i; j++)
				conjunction.add(Restrictions.eq(properties.get(j), values[j]));
			boolean last = i == values.length - 1;
			String property = properties.get(i);
			conjunction.add(after ? (last && equal ? Restrictions.ge(property, values[i]) : Restrictions.gt(property, values[i]))
					: (last && equal ? Restrictions.le(property, values[i]) : Restrictions.lt(property, values[i])));
			disjunction.add(conjunction);
		}
		return disjunction;
	}
}
