/*
 * Keeps logger levels in step with the metadata database. On startup and then at a fixed period,
 * it reads the log-level property rows and applies each one as a logger level through LogManager,
 * and for instance types 'A' and 'M' it also reloads the injected instance. Destroying the bean
 * cancels the scheduled task.
 */
package com.quaredex.igate.util.logging;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.imanager.repository.meta.Property;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * <p>
 * 로그 레벨에 대한 감시한다.
 */
public class LogWatchDog {

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	/**
	 * Optional; when it is absent, setLevel only applies levels and skips the reload.
	 */
	@Autowired(required = false)
	protected IGateInstance iGateInstance;

	/**
	 * <p>
	 * 로그 레벨 감시 자원
	 */
	private ScheduledFuture<?> scheduledFuture;

	/**
	 * <p>
	 * 로그 레벨 감시를 초기화한다.
	 * 1. DB에 설정된 로그 레벨로 설정한다.
	 * 2. 그리고 감시를 등록한다.
	 */
	@PostConstruct
	public void initialize() {
		try {
			setLevel();

			// Period in milliseconds, taken from the igate.log.watchdog system property and 60000
			// when unset. A non-numeric value throws here and is logged below, leaving levels
			// applied once but never scheduled.
			long period = Long.parseLong(System.getProperty("igate.log.watchdog", "60000"));
			scheduledFuture = ThreadPoolManager.scheduledExecutorService
					.scheduleAtFixedRate(() -> setLevel(), period, period, TimeUnit.MILLISECONDS);
		} catch (Throwable th) {
			Log logger = LogFactory.getLog(getClass());
			if (logger.isWarnEnabled())
				logger.warn(th.getMessage(), th);
		}
	}

	/**
	 * <p>
	 * 로그 레벨 감시를 종료한다.
	 */
	@PreDestroy
	public void shutdown() {

		if (null != scheduledFuture)
			scheduledFuture.cancel(true);
	}

	/**
	 * <p>
	 * 로그레벨을 설정한다.
	 */
	protected void setLevel() {

		// Catching every failure keeps the fixed-rate task alive, since a scheduled task that
		// throws is not run again.
		try {
			// Each returned Property's key names a logger, and its trimmed value is level text
			// such as DEBUG. Text that toLevel does not know, such as N/A, sets a null level.
			hibernateTemplate.findByNamedQueryAndNamedParam("Property.Select.ById.1", "propertyId", "IgtOption.LogLevel")
					.forEach((entity) -> {
						Property property = (Property) entity;
						LogManager.setLevel(property.getPk().getPropertyKey(), property.getPropertyValue().trim());
					});

			if (null != iGateInstance)
				switch (iGateInstance.getInstanceType()) {
				case 'A':
				case 'M':
					iGateInstance.load();
					break;
				}
		} catch (Throwable th) {
			Log logger = LogFactory.getLog(getClass());
			if (logger.isWarnEnabled())
				logger.warn(th.getMessage(), th);
		}
	}
}
