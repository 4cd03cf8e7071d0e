/*
 * Loads and caches executable activity instances for activity meta records, choosing a class
 * loader per Java project. getActivity fetches the meta record, then returns the shared singleton
 * or builds an instance from the cached constructor, loading the activity on a miss.
 * DisposableBean singletons sit in an unbounded map until they are disposed and destroyed. All
 * other entries sit in a size-limited LRU map. The public loadActivity rebuilds a project's jar
 * loader and moves the activities of the old loader onto it.
 */
package com.quaredex.igate.rule.activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.JavaProject;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.apache.commons.collections4.map.LRUMap;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.ClassUtils;

public class ActivityManager extends MetaManager<String, com.quaredex.igate.repository.meta.Activity> implements ActivityManagerMBean {

	/*
	 * 액티비티 정보
	 */
	private static class ActivityInfo {
		/*
		 * 클래스 로더
		 */
		ClassLoader classLoader;
		/*
		 * 생성자
		 */
		Constructor<Activity> constructor;
		/*
		 * 액티비티
		 * ('singleton' 유형의 액티비티에만 설정)
		 */
		Activity activity;
		/*
		 * 로딩된 시각
		 */
		long loadedTimestamp;
	}

	/*
	 * 자바 액티비티의 디렉터리 경로
	 */
	private String activityPath = System.getProperty("igate.home") + File.separator + "lib";
	/*
	 * 캐시 크기
	 */
	private int cacheSize = 1000;
	/*
	 * 자바 액티비티의 URL 클래스 로더 정보
	 */
	private final Map<String, URLClassLoader> jarClassLoaders = new HashMap<>();
	/*
	 * 'DisposableBean'으로 제거하여야 하는 'singleton' 유형의 액티비티 정보
	 */
	private final Map<String, ActivityInfo> disposableActivities = new ConcurrentHashMap<>();
	/*
	 * 동적으로 관리되는 자바 액티비티 정보
	 */
	private Map<String, ActivityInfo> dynamicActivities;
	/*
	 * 캐쉬 히트율 - 'getActivity' 메쏘드의 호출 횟수
	 */
	private AtomicLong getCount;
	/*
	 * 캐쉬 히트율 - 캐쉬 히트 발생 횟수
	 */
	private AtomicLong hitCount;
	/*
	 * 자바 프로젝트 메타 관리자
	 */
	@Autowired
	@Qualifier("javaProject")
	protected Meta<String, JavaProject> javaProjectManager;

	public ActivityManager()
	throws Exception {
		super(com.quaredex.igate.repository.meta.Activity.class);
	}

	public void setActivityPath(String activityPath) {
		this.activityPath = activityPath;
	}

	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	@Override
	public void initialize()
	throws Exception {
		// Call setCacheSize first, because the LRU capacity is fixed here. An evicted entry is
		// reloaded as a miss on its next getActivity. getActivity and getHitRatio use the counters
		// created here.
		dynamicActivities = Collections.synchronizedMap(new LRUMap<String ,ActivityInfo>(cacheSize));
		getCount = new AtomicLong();
		hitCount = new AtomicLong();
		super.initialize();
	}

	@PreDestroy
	public void shutdown() {
		// Each pass unloads any remaining key. disposeActivity removes the entry before destroy,
		// so even a failing unload shrinks the map and the loop ends.
		while (true) {
			Optional<String> activityId = disposableActivities.keySet().stream().findFirst();
			if (!activityId.isPresent())
				break;
			try {
				unload(activityId.get());
			} catch (Throwable cause) {
				if (logger.isWarnEnabled())
					logger.warn(cause.getMessage(), cause);
			}
		}
	}

	@Override
	public void unload(String key)
	throws IGateException {
		// The finally block disposes the instance even when the meta unload throws.
		try {
			super.unload(key);
		} finally {
			disposeActivity(key);
		}
	}

	@Override
	protected DetachedCriteria makeDetachedCriteria() {
		DetachedCriteria detachedCriteria = super.makeDetachedCriteria();
		// Meta records whose activityType is 'F' are never loaded by this manager.
		detachedCriteria.add(Restrictions.ne("activityType", 'F'));
		return detachedCriteria;
	}

	@Override
	protected void putToCache(String key, com.quaredex.igate.repository.meta.Activity value)
	throws IGateException {
		super.putToCache(key, value);
		// This is the same logger name AbstractActivity builds, so the record's trimmed level
		// applies to that activity's logger.
		LogManager.setLevel(AbstractActivity.LOG_PREFIX + key, value.getActivityLogLevel().trim());
	}

	@Override
	protected String makeDump(com.quaredex.igate.repository.meta.Activity t)
	throws IGateException {
		ActivityInfo activityInfo = getActivityInfo(t.getActivityId());
		JsonNode jsonNode = JsonMarshaller.dumpToJsonNode(t);
		if (jsonNode instanceof ObjectNode) {
			((ObjectNode) jsonNode).put("loadedTimestamp", null == activityInfo
				? ""
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date(activityInfo.loadedTimestamp)));
			((ObjectNode) jsonNode).put("logLevel", LogManager.getLevelAsString(AbstractActivity.LOG_PREFIX + t.getActivityId()));
		}
		return JsonMarshaller.dumpObject(jsonNode);
	}

	@Override
	public String getHitRatio() {
		// Hits over calls as a percentage. For example, 3 hits in 4 calls gives 0.75, shown as 75%
		// in an English locale. The result is empty before any call.
		return 0l == getCount.get() ? "" : NumberFormat.getPercentInstance().format((double) hitCount.get()/getCount.get());
	}

	@Override
	public void loadActivity(String activityId)
	throws IGateException {
		Thread.currentThread().setContextClassLoader(entityClass.getClassLoader());
		com.quaredex.igate.repository.meta.Activity activity = get(activityId);
		JavaProject javaProject = null == activity.getActivityProject() ? null : javaProjectManager.get(activity.getActivityProject());
		URLClassLoader classLoader = null;
		try {
			ClassLoader classLoaderOld;
			ClassLoader classLoaderNew;
			synchronized (jarClassLoaders) {
				// Removing the cached loader makes getClassLoader build a fresh one from the
				// current jars. With no project, or a project never given its own loader,
				// classLoaderOld is null, so nothing is moved below and nothing is closed.
				classLoaderOld = classLoader = null == javaProject ? null : jarClassLoaders.remove(javaProject.getProjectId());
				classLoaderNew = getClassLoader(javaProject);
			}
			// If this activity already uses classLoaderNew, the existing entry is returned
			// unchanged. So reloading an activity on the shared loader does nothing.
			loadActivity(classLoaderNew, activity);
			// 이전 클래스 로더로 로딩된 액티비티를 새 클래스 로더로 다시 로딩
			String[] ids;
			synchronized (dynamicActivities) {
				// Iterating a synchronizedMap requires holding its lock. The ids are copied so the
				// reloads below run without that lock.
				ids = Stream.concat(
					disposableActivities.entrySet().stream().filter(entry -> entry.getValue().classLoader.equals(classLoaderOld)),
					dynamicActivities.entrySet().stream().filter(entry -> entry.getValue().classLoader.equals(classLoaderOld)))
					.map(Map.Entry::getKey).toArray(String[]::new);
			}
			for (String id : ids) {
				try {
					activity = get(id);
				} catch (Throwable ignored) {
					// An id whose meta record can no longer be read is disposed instead of
					// reloaded.
					disposeActivity(id);
					continue;
				}
				loadActivity(classLoaderNew, activity);
			}
		} catch (Throwable cause) {
			// Activities may still use the old loader, so it is kept open.
			classLoader = null;
			IGateException iGateException = cause instanceof IGateException
				? (IGateException) cause
				: new IGateException(cause, "EGCM0036", "[EGCM0036] Fail to create the activity {0}", new Object[] { null != activity ? activity.getActivityId() : "" });
			if (logger.isInfoEnabled())
				logger.info(iGateException.getMessage(), iGateException);
			throw iGateException;
		} finally {
			// classLoader is non-null here only on success, so the old project loader is closed
			// after its activities have moved.
			if (null != classLoader) {
				try {
					classLoader.close();
				} catch (Throwable cause) {
					if (logger.isWarnEnabled())
						logger.warn(cause.getMessage(), cause);
				}
			}
		}
	}

	public Activity getActivity(String activityId)
	throws IGateException {
		com.quaredex.igate.repository.meta.Activity activity = get(activityId);
		getCount.incrementAndGet();
		ActivityInfo activityInfo = getActivityInfo(activityId);
		if (null == activityInfo) {
			try {
				// A miss loads the activity with its project's loader. For a non-singleton, the
				// trial instance made while loading is discarded and another is built below.
				activityInfo = loadActivity(getClassLoader(null == activity.getActivityProject() ? null : javaProjectManager.get(activity.getActivityProject())), activity);
			} catch (Throwable cause) {
				throw new IGateException(cause, "EGCM0036", "[EGCM0036] Fail to create the activity {0}", new Object[] { activity.getActivityId() });
			}
		} else {
			hitCount.incrementAndGet();
		}
		try {
			// Singletons return the shared instance. Otherwise each call builds a new instance
			// from the cached constructor.
			Activity activityInst = null != activityInfo.activity ? activityInfo.activity : activityInfo.constructor.newInstance(activity);
			return activityInst;
		} catch (Throwable cause) {
			throw new IGateException(cause, "EGCM0036", "[EGCM0036] Fail to create the activity {0}", new Object[] { activity.getActivityId() });
		}
	}

	private ClassLoader getClassLoader(JavaProject javaProject)
	throws Exception {
		// Only projects of type 'A' get their own jar loader. All others share this manager's
		// loader.
		if (null == javaProject || 'A' != javaProject.getProjectType())
			return getClass().getClassLoader();
		synchronized (jarClassLoaders) {
			URLClassLoader classLoader = jarClassLoaders.get(javaProject.getProjectId());
			if (null == classLoader) {
				// The artifact comes first, then each classpath entry split on the path separator,
				// all under activityPath. For example, a.jar with b.jar:c.jar on Unix gives a.jar,
				// b.jar, c.jar.
				String[] jars = null == javaProject.getProjectClassPath() ? new String[0] : javaProject.getProjectClassPath().split(File.pathSeparator);
				URL[] urls = new URL[jars.length + 1];
				urls[0] = new File(activityPath, javaProject.getProjectArtifact()).toURI().toURL();
				for (int ix = 0; jars.length > ix; ix ++)
					urls[ix + 1] = new File(activityPath, jars[ix]).toURI().toURL();
				// The parent is the manager's loader. The new loader is cached per project id
				// until the public loadActivity removes it.
				classLoader = new URLClassLoader(urls, ActivityManager.class.getClassLoader());
				jarClassLoaders.put(javaProject.getProjectId(), classLoader);
			}
			return classLoader;
		}
	}

	private ActivityInfo getActivityInfo(String activityId) {
		ActivityInfo activity = disposableActivities.get(activityId);
		// Disposable entries are checked first. A get on the LRU map also counts as a use for
		// eviction.
		return null != activity ? activity : dynamicActivities.get(activityId);
	}

	private synchronized ActivityInfo loadActivity(ClassLoader classLoader, com.quaredex.igate.repository.meta.Activity activity)
	throws Exception {
		ActivityInfo activityInfoOld = getActivityInfo(activity.getActivityId());
		if (null != activityInfoOld && activityInfoOld.classLoader.equals(classLoader))
			return activityInfoOld;
		if (logger.isDebugEnabled())
			MessageLog.debug(logger, "DGCM0037", "[DGCM0037] loading the activity {0}", new Object[] { activity.getActivityId() });
		ActivityInfo activityInfoNew = new ActivityInfo();
		activityInfoNew.classLoader = classLoader;
		activityInfoNew.constructor = (Constructor<Activity>) ClassUtils.forName(activity.getActivityClassName(), classLoader).getConstructor(com.quaredex.igate.repository.meta.Activity.class);
		// The new instance is built before the old one is disposed. A missing class, a missing
		// constructor taking the meta record, or a failing constructor leaves the old entry in
		// place.
		Activity activityInst = activityInfoNew.constructor.newInstance(activity);
		disposeActivity(activity.getActivityId());
		// 새 액티비티 등록 
		if (activityInst.isSingleton()) {
			activityInfoNew.activity = activityInst;
			if (activityInst instanceof InitializingBean)
				((InitializingBean) activityInst).afterPropertiesSet();
			// DisposableBean singletons go to the unbounded map, so LRU eviction cannot drop them
			// without destroy being called.
			if (activityInst instanceof DisposableBean)
				disposableActivities.put(activity.getActivityId(), activityInfoNew);
			else
				dynamicActivities.put(activity.getActivityId(), activityInfoNew);
		} else {
			dynamicActivities.put(activity.getActivityId(), activityInfoNew);
		}
		activityInfoNew.loadedTimestamp = System.currentTimeMillis();
		return activityInfoNew;
	}

	private void disposeActivity(String activityId) {
		// The entry is removed before destroy, and destroy failures are only logged, so unload and
		// shutdown carry on.
		ActivityInfo activity = disposableActivities.remove(activityId);
		if (null != activity) {
			try {
				((DisposableBean) activity.activity).destroy();
			} catch (Throwable cause) {
				if (logger.isWarnEnabled())
					logger.warn(cause.getMessage(), cause);
			}
		} else {
			dynamicActivities.remove(activityId);
		}
	}
}
