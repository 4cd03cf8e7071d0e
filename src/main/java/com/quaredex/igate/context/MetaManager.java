/*
 * Caches every row of one JPA entity class in an Ehcache cache named after the class and keeps it
 * in step with the database. initialize pages all rows into the cache, in the background or
 * inline. loadAll reloads in the background and then evicts keys that no longer exist, while load
 * and unload refresh or drop single keys. During a reload, loadingThread, oldKeys and dirtyKeys
 * are shared between the loader and other threads, so a single-key change is not overwritten by
 * the bulk pass. A MetaManagerFilter, when set, transforms entities on load and dump and is told
 * about removals.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.EmbeddedIdColumn;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.statistics.extended.ExtendedStatistics;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.util.ClassUtils;

public class MetaManager<PK extends Serializable, T extends Serializable> extends Meta<PK, T> implements MetaMBean<PK> {
	/**
	 * When the igate.meta.load system property is true, cache misses fall back to the database.
	 */
	private static final boolean META_LOAD = Boolean.getBoolean("igate.meta.load");

	protected final Log logger;
	protected final Class<T> entityClass;
	/**
	 * Getter for the entity's identifier, used to read each loaded row's key.
	 */
	protected final Method entityKey;

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	protected Cache cache;

	protected MetaManagerFilter<PK, T> filter;

	/**
	 * Non-null only while a bulk load runs; the three fields below exist only for that time.
	 */
	private boolean isBackground = true;
	private volatile Thread loadingThread = null;
	/**
	 * Keys cached before a reload that the reload has not seen yet; whatever is left at the end is
	 * evicted.
	 */
	private Set<PK> oldKeys;
	/**
	 * Keys changed by other threads during a reload, which the loader must not overwrite.
	 */
	private Set<PK> dirtyKeys;

	public MetaManager(Class<T> entityClass) throws Exception {
		logger = LogFactory.getLog("com.quaredex.igate.context.meta." + ClassUtils.getShortName(entityClass));
		this.entityClass = entityClass;

		// The getter name comes from the first field annotated @Id or @EmbeddedId: a field
		// propertyId gives getPropertyId.
		String methodName = null;
		for (Field field : entityClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class)) {
				String name = field.getName();
				methodName = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
				break;
			}
		}

		entityKey = entityClass.getMethod(methodName);
	}

	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}

	public void setFilter(MetaManagerFilter<PK, T> filter) {
		// The filter is given this manager so that it can call back into it.
		this.filter = filter;
		if (null != this.filter) {
			this.filter.setMetaManager(this);
		}
	}

	public boolean isLoading() {
		return null != loadingThread;
	}

	/**
	 * Creates and registers the cache before any load, because putToCache and getInternal need it.
	 */
	@PostConstruct
	public void initialize() throws Exception {
		CacheManager.getInstance().addCache(entityClass.getName());
		cache = CacheManager.getInstance().getCache(entityClass.getName());
		if (IGateInstance.isLocalDebug()) {
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized");
			}
		} else {
			// Instance Validate
			iGateInstance.verifyExpired();

			// In the background the bean is available before its data, and misses load single rows
			// because loadingThread is set. A failure ends the process with exit code -1 rather
			// than leaving a partly filled cache.
			if (isBackground) {
				ThreadPoolManager.executorService.execute(() -> {
					Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());
					try {
						// Starts with an empty oldKeys because nothing was cached yet, so nothing
						// is evicted after the first load.
						oldKeys = Collections.synchronizedSet(new HashSet<>());
						dirtyKeys = Collections.synchronizedSet(new HashSet<>());
						loadingThread = Thread.currentThread();

						doLoadAll();

						if (logger.isInfoEnabled()) {
							MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized");
						}

						dirtyKeys.clear();
						loadingThread = null;
						oldKeys = null;
						dirtyKeys = null;
					} catch (Throwable th) {
						if (logger.isFatalEnabled()) {
							logger.fatal(th.getMessage(), th);
						}
						System.exit(-1);
					}
				});
			} else {
				// The inline path leaves loadingThread null, so no dirty tracking applies.
				doLoadAll();

				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized");
				}
			}
		}
	}

	// MBean Methods
	@SuppressWarnings("unchecked")
	@Override
	public void load(PK key) throws IGateException {
		// Reads one row straight from the database and caches it. An unknown key raises EGCM0033,
		// which getInternal turns into a null result.
		if (!IGateInstance.isLocalDebug()) {
			Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());

			// Instance Validate
			iGateInstance.verifyExpired();
		}

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0031", "[IGCM0031] Loading the {0}", key);
		}
		T t = hibernateTemplate.get(entityClass, key);
		if (null == t) {
			throw new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", ClassUtils.getShortName(entityClass), key);
		}
		putToCache(key, t);
	}

	@Override
	public String dump(PK key) throws IGateException {
		Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());

		// Goes through get, so a missing key raises EGCM0033 or is loaded on demand as getInternal
		// allows.
		T t = get(key);
		if (null != filter) {
			t = filter.dump(t);
		}
		String msg = makeDump(t);
		if (logger.isFatalEnabled()) {
			MessageLog.fatal(logger, "IGCM0034", "[IGCM0034] Dump the {0}(Hit Ratio={2})\n{1}", key, msg, getHitRatio());
		}

		return msg;
	}

	@Override
	public void unload(PK key) throws IGateException {
		Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());

		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0032", "[IGCM0032] Unloading the {0}", key);
		}

		// An unload by another thread during a reload marks the key dirty, so the loader will not
		// put the row back.
		if (null != loadingThread && !loadingThread.equals(Thread.currentThread())) {
			dirtyKeys.add(key);
		}
		// The filter is notified only when an entry was actually removed.
		Element element = cache.removeAndReturnElement(key);
		if (null != element && null != filter) {
			filter.unload(key, (T) element.getObjectValue());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get(PK key) throws IGateException {
		// Unlike contains, a miss here is reported as EGCM0033.
		T t = getInternal(key);
		if (null != t) {
			return t;
		}
		throw new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}", ClassUtils.getShortName(entityClass), key.toString());
	}

	@Override
	public Collection<PK> getKeys() {
		// Only keys currently in the cache; rows not yet loaded are not listed.
		return cache.getKeys();
	}

	@Override
	public boolean contains(PK key) throws IGateException {
		return null != getInternal(key);
	}

	// Instance Methods
	public void loadAll() throws Exception {
		ThreadPoolManager.executorService.execute(() -> {
			Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());
			try {
				// Starts from the keys cached now, so that each one the reload does not meet again
				// is evicted afterwards.
				oldKeys = Collections.synchronizedSet(new HashSet<>(cache.getKeys()));
				dirtyKeys = Collections.synchronizedSet(new HashSet<>());
				loadingThread = Thread.currentThread();

				// Loading
				doLoadAll();

				// Evicting
				synchronized (oldKeys) {
					// Eviction runs under the set's lock; a failure on one key is logged and the
					// remaining keys are still processed.
					for (PK key : oldKeys) {
						try {
							Element element = cache.removeAndReturnElement(key);
							if (null != element && null != filter) {
								filter.unload(key, (T) element.getObjectValue());
							}
						} catch (Throwable th) {
							if (logger.isWarnEnabled()) {
								logger.warn(th.getMessage(), th);
							}
						}
					}
				}

				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGCM0031", "[IGCM0031] Loading the {0}", "");
				}

				dirtyKeys.clear();
				loadingThread = null;
				oldKeys = null;
				dirtyKeys = null;
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
				// A failed reload also clears the loader state, so normal caching resumes and
				// isLoading turns false.
				loadingThread = null;
				oldKeys = null;
				dirtyKeys = null;
			}
		});
	}

	// Internal Methods
	@SuppressWarnings("unchecked")
	protected void doLoadAll() throws Exception {
		// Pages through the table in key order, using each page's last key as the lower bound for
		// the next query.
		String identifierProperty = null;
		LinkedList<EmbeddedIdColumn> embeddedIdColumns = new LinkedList<>();
		for (Field field : entityClass.getDeclaredFields()) {
			if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class)) {
				identifierProperty = field.getName();
				// For a composite key, each @Column field of the key class becomes one ordered key
				// column; fields that cannot be described are skipped.
				if (field.isAnnotationPresent(EmbeddedId.class)) {
					Class<?> pkClazz = field.getType();
					for (Field idField : pkClazz.getDeclaredFields()) {
						if (idField.isAnnotationPresent(Column.class)) {
							try {
								embeddedIdColumns.add(new EmbeddedIdColumn((Class<Serializable>) pkClazz, idField));
							} catch (Throwable t) {
							}
						}
					}
				}
				break;
			}
		}

		PK key = null;
		for (;;) {
			DetachedCriteria detachedCriteria = makeDetachedCriteria();
			// The first page has no lower bound; later pages ask for keys after the last key seen.
			if (null != key) {
				if (embeddedIdColumns.isEmpty()) {
					detachedCriteria.add(Restrictions.gt(identifierProperty, key));
				} else {
					// Builds a lexicographic "greater than": for columns a and b after key (1, 5)
					// it is a > 1 OR (a = 1 AND b > 5).
					LinkedList<Criterion> criterions = new LinkedList<>();
					LinkedList<EmbeddedIdColumn> precedingColumns = new LinkedList<>();
					for (EmbeddedIdColumn embeddedIdColumn : embeddedIdColumns) {
						Criterion[] subCriterions = new Criterion[precedingColumns.size() + 1];
						int index = 0;
						for (EmbeddedIdColumn precedingColumn : precedingColumns) {
							subCriterions[index++] = Restrictions.eq(identifierProperty + "." + precedingColumn.name,
								precedingColumn.getter.invoke(key));
						}
						subCriterions[index] = Restrictions.gt(identifierProperty + "." + embeddedIdColumn.name,
							embeddedIdColumn.getter.invoke(key));

						// Only the first column stands alone; later columns need an AND with the
						// equalities that come before them.
						criterions.add(1 <= index ? Restrictions.and(subCriterions) : subCriterions[index]);
						precedingColumns.add(embeddedIdColumn);
					}
					detachedCriteria.add(Restrictions.or(criterions.toArray(new Criterion[criterions.size()])));
				}
			}

			// The ordering must match the key comparison above, or pages would skip or repeat
			// rows.
			if (embeddedIdColumns.isEmpty()) {
				detachedCriteria.addOrder(Order.asc(identifierProperty));
			} else {
				for (EmbeddedIdColumn embeddedIdColumn : embeddedIdColumns) {
					detachedCriteria.addOrder(Order.asc(identifierProperty + "." + embeddedIdColumn.name));
				}
			}
			// Each page holds up to the cache's heap entry limit and always starts at offset 0,
			// because the key bound moves instead of the offset.
			List<T> list = (List<T>) hibernateTemplate.findByCriteria(detachedCriteria, 0, (int) cache.getCacheConfiguration().getMaxEntriesLocalHeap());
			if (list.isEmpty()) {
				break;
			}

			for (T t : list) {
				key = (PK) entityKey.invoke(t, (Object[]) null);
				// Keys met by the loader are removed from the eviction set.
				if (null != loadingThread) {
					oldKeys.remove(key);
				}
				putToCache(key, t);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public T getInternal(PK key) throws IGateException {
		// Checked before the get, which can bring the element back into memory, so the warning
		// reports where it was before the read.
		boolean outMemory = logger.isWarnEnabled() && !cache.isElementInMemory(key);
		Element element = cache.get(key);
		if (null != element) {
			if (outMemory) {
				MessageLog.warn(logger, "WGCM0035", "[WGCM0035] Missing the {0}", key);
			}
			return (T) element.getObjectValue();
		}

		// A miss goes to the database only during a bulk load, with igate.meta.load set, or in
		// local debug; otherwise it yields null.
		if (null != loadingThread || META_LOAD || IGateInstance.isLocalDebug()) {
			try {
				load(key);
			} catch (IGateException ige) {
				if ("EGCM0033" == ige.code) {
					return null;
				}
				throw ige;
			}
			// A manager may keep a loaded row out of the cache (PropertyManager caches only
			// cacheYn 'Y'); such a row is read from the database again.
			Element loaded = cache.get(key);
			return null != loaded ? (T) loaded.getObjectValue() : hibernateTemplate.get(entityClass, key);
		}
		return null;
	}

	/**
	 * Hook for subclasses to narrow which rows a bulk load reads.
	 */
	protected DetachedCriteria makeDetachedCriteria() {
		return DetachedCriteria.forClass(entityClass);
	}

	protected void putToCache(PK key, T t) throws IGateException {
		// On the loader thread, a key already marked dirty is skipped. On other threads, a write
		// removes the key from eviction and marks it dirty, so the value written outside the bulk
		// pass stays in the cache.
		if (null != loadingThread) {
			if (loadingThread.equals(Thread.currentThread())) {
				if (dirtyKeys.contains(key)) {
					return;
				}
			} else {
				oldKeys.remove(key);
				dirtyKeys.add(key);
			}
		}

		// The filter's result is what gets cached, not the raw entity.
		if (null != filter) {
			t = filter.load(t);
		}

		Element element = new Element(key, t);
		cache.put(element);
	}

	protected String makeDump(T t) throws IGateException {
		return JsonMarshaller.dumpObject(t);
	}

	public String getHitRatio() {
		ExtendedStatistics.Statistic<Double> rate = cache.getStatistics().cacheHitOperation().rate();
		// Empty when hit statistics are not active; otherwise formatted as a locale percentage,
		// for example 0.5 as 50%.
		return rate.active() ? NumberFormat.getPercentInstance().format(rate.value()) : "";
	}
}
