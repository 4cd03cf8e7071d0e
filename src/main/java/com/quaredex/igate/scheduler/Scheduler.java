/*
 * Keeps an in-memory table of cron-driven tasks keyed by schedule type and name, and fires them on
 * executors once a second. runSchedule expands each non-reserved task's cron times into a sorted
 * queue and submits the entries that are due. For reserved tasks, saveReserve writes the coming
 * firings ahead as database rows. runReserve then polls the due rows and queues them through
 * execute(ReservedSchedule), and runSchedule claims each row under a pessimistic lock before
 * running it and records the outcome. scheduleMap and scheduleList are guarded by this object's
 * monitor, reserveRunning serializes the two database timers, and setJobManager starts all three
 * timers, so hibernateTemplate must already be set when it is called.
 */
package com.quaredex.igate.scheduler;

import com.quaredex.igate.context.CalendarManager;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.job.JobManager;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.igate.repository.log.ReservedSchedule;
import com.quaredex.igate.repository.log.ReservedSchedulePK;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.cron.CronExpression;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.hibernate.type.CharacterType;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 
 * 스케줄을 작업을 관리한다.
 */
@Component
public class Scheduler {
	
	/**
	 * Type strings used as scheduleType; saveReserve stores them as 'I' and 'J' in the database,
	 * any other type as a space, and rows read back map 'I' to interface and every other character
	 * to job.
	 */
	public static final String SCHEDULE_INTERFACE = "interface";
	public static final String SCHEDULE_JOB = "job";
	
	/**
	 * Value key of scheduleMap and ScheduleDate; equality and hash cover both fields, and two null
	 * fields count as equal.
	 */
	private static class ScheduleKey {
		private final String scheduleType;
		private final String scheduleName;
		private ScheduleKey(String scheduleType, String scheduleName) {
			this.scheduleType = scheduleType;
			this.scheduleName = scheduleName;
		}
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((scheduleName == null) ? 0 : scheduleName.hashCode());
			result = prime * result + ((scheduleType == null) ? 0 : scheduleType.hashCode());
			return result;
		}
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ScheduleKey other = (ScheduleKey) obj;
			if (scheduleName == null) {
				if (other.scheduleName != null)
					return false;
			} else if (!scheduleName.equals(other.scheduleName))
				return false;
			if (scheduleType == null) {
				if (other.scheduleType != null)
					return false;
			} else if (!scheduleType.equals(other.scheduleType))
				return false;
			return true;
		}
	}
	
	/**
	 * One registered schedule plus its runtime state; a null cron expression means runSchedule and
	 * saveReserve never expand it, so only execute() can run it.
	 */
	private static class ScheduleTask {
		private final boolean reserved;
		private final CronExpression cronExpression;
		private final String calendarId;
		private final boolean concurrentEnabled;
		private final boolean concurrentDrop;
		private final Task task;
		private final Executor executor;
		/**
		 * Times already expanded into scheduleList for this task, ascending because runSchedule
		 * appends successive cron results; the last element is where the next expansion resumes.
		 */
		private final LinkedList<LocalDateTime> scheduledTimes = new LinkedList<>();
		/**
		 * Not final so that schedule() can hand the previous registration's counter to its
		 * replacement, keeping in-flight runs counted against the concurrency rules.
		 */
		private AtomicInteger executingCount = new AtomicInteger();
		/**
		 * Contexts of runs in progress; synchronized because worker threads add and remove entries
		 * while interrupt() drains the list from another thread.
		 */
		private final List<ScheduleContext> scheduledContext =
				Collections.synchronizedList(new LinkedList<ScheduleContext>());
		/**
		 * Day boundary up to which saveReserve has written rows; null means nothing is written
		 * yet, which saveReserve treats like deleteReserved.
		 */
		private volatile LocalDateTime reservedDate;
		/**
		 * Set when a re-registration changes the reserved flag or the cron, or when saveReserve
		 * finds rows it did not expect; the next saveReserve pass deletes pending rows before
		 * rewriting them.
		 */
		private boolean deleteReserved = false;
		private ScheduleTask(boolean reserved,
				String cronExpression,
				String calendarId,
				boolean concurrentEnabled,
				boolean concurrentDrop,
				Task task,
				Executor executor) {
			this.reserved = reserved;
			this.cronExpression = (null != cronExpression ? new CronExpression(cronExpression) : null);
			this.calendarId = calendarId;
			this.concurrentEnabled = concurrentEnabled;
			this.concurrentDrop = concurrentDrop;
			this.task = task;
			this.executor = executor;
		}
	}
	
	/**
	 * One pending firing in scheduleList; parameter comes only from execute(type, name,
	 * parameter), and reservedSchedule is non-null only for firings backed by a database row.
	 */
	private static class ScheduleDate {
		private final ScheduleKey scheduleKey;
		private final LocalDateTime scheduledTime;
		private final Object parameter;
		private final ReservedSchedule reservedSchedule;
		private ScheduleDate(ScheduleKey scheduleKey, LocalDateTime scheduledTime, Object parameter,
				ReservedSchedule reservedSchedule) {
			this.scheduleKey = scheduleKey;
			this.scheduledTime = scheduledTime;
			this.parameter = parameter;
			this.reservedSchedule = reservedSchedule;
		}
	}

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Makes a runSchedule tick return at once while the previous tick is still running.
	 */
	private final AtomicBoolean scheduleRunning = new AtomicBoolean(false);
	
	/**
	 * Serializes saveReserve and runReserve, which both read and change reserved rows of this
	 * instance.
	 */
	private final ReentrantLock reserveRunning = new ReentrantLock();

	@Autowired
	@Qualifier("logBatchTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	@Qualifier("logBatchTransactionTemplate")
	protected TransactionTemplate transactionTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	@Autowired
	protected ThreadPoolManager threadPoolManager;
	
	@Autowired
	protected CalendarManager calendarManager;
	
	@Autowired
	protected TransactionContextBean transactionContextBean;
	
	/**
	 * Row limit for the queries in runReserve and for the cleanup in saveReserve; it is set in
	 * setJobManager.
	 */
	private int batchSize;

	/**
	 * Number of days ahead that saveReserve writes reserved rows for, taken from a system property
	 * with a default of 3.
	 */
	@Value("#{systemProperties['igate.reserve.schedule']?:'3'}")
	private int reserveSchedule;
	
	protected MetaManager<String, Interface> interfaceMetaManager;
	
	protected JobManager jobManager;
	
	/**
	 * Both collections are touched only inside synchronized (this); scheduleList is kept sorted
	 * ascending by scheduledTime.
	 */
	private Map<ScheduleKey, ScheduleTask> scheduleMap = new HashMap<>();
	private LinkedList<ScheduleDate> scheduleList = new LinkedList<>();
	
	private ScheduledFuture<?> scheduledFuture;
	private ScheduledFuture<?> reservedFuture;
	private ScheduledFuture<?> reservingFuture;

	/**
	 * 연계 인터페이스의 메타정보를 Setter Injection 한다.
	 * 
	 * @param interfaceMetaManager meta manager
	 */
	public void setInterfaceMetaManager(MetaManager<String, Interface> interfaceMetaManager) {
		this.interfaceMetaManager = interfaceMetaManager;
	}
	
	/**
	 * Job 메타정보를 Setter Injection 한다.
	 * 
	 * @param jobManager job manager
	 */
	public void setJobManager(JobManager jobManager) {
		// Uses Hibernate's JDBC batch size, falling back to the igate.datasource.log.batchSize
		// property (default 4000) when that is zero or negative.
		batchSize = hibernateTemplate.getSessionFactory().getSessionFactoryOptions().getJdbcBatchSize();
		if (0 >= batchSize)
			batchSize = Integer.getInteger("igate.datasource.log.batchSize", 4000);
		this.jobManager = jobManager;
		// Timers are created only on the first call, so later calls just replace jobManager.
		if (null == scheduledFuture) {
			// Aligns the timers to the next whole second: at millisecond 250 of a second the delay
			// becomes 750; the else branch is taken only for a negative clock value.
			long initialDelay = (System.currentTimeMillis() % 1000L);
			if (0 <= initialDelay)
				initialDelay = 1000L - initialDelay;
			else
				initialDelay = 1000L;
			// runSchedule starts one second later than runReserve's first tick and then also runs
			// every second.
			scheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> {
				runSchedule();
			}, initialDelay + 1000L, 1000L, TimeUnit.MILLISECONDS);
			// In local debug mode no reserved rows are written or polled, so reserved tasks never
			// fire.
			if (false == IGateInstance.isLocalDebug()) {
				reservedFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> {
					runReserve();
				}, initialDelay, 1000L, TimeUnit.MILLISECONDS);
				// saveReserve is not aligned and starts immediately.
				reservingFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> {
					saveReserve();
				}, 0L, 1000L, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * 스케줄러를 종료한다.
	 */
	@PreDestroy
	public void shutdown() {
		// Cancels only what setJobManager started; the reserve timers exist only outside local
		// debug, matching the same check there.
		if (null != scheduledFuture) {
			if (false == IGateInstance.isLocalDebug()) {
				reservedFuture.cancel(true);
				reservingFuture.cancel(true);
			}
			scheduledFuture.cancel(true);
		}
	}
	
	/**
	 * 스케줄을 등록한다.
	 * 
	 * @param scheduleType schedule type
	 * @param scheduleName schedule name
	 * @param reserved reserved schedule enabled
	 * @param cronExpression cron expression
	 * @param calendarId calendar bean id
	 * @param concurrentEnabled concurrent execution enabled
	 * @param concurrentDrop drop concurrent execution
	 * @param task task
	 * @param executor executor 
	 */
	public void schedule(String scheduleType, String scheduleName,
			boolean reserved, String cronExpression, String calendarId, boolean concurrentEnabled,
			boolean concurrentDrop, Task task, Executor executor) {
		// Registering an existing key replaces its task; the new task starts with empty
		// scheduledTimes, so runSchedule expands its cron again from the current time.
		ScheduleKey scheduleKey = new ScheduleKey(scheduleType, scheduleName);
		ScheduleTask scheduleTaskNew = new ScheduleTask(reserved, cronExpression, calendarId, concurrentEnabled,
				concurrentDrop, task, executor);
		ScheduleTask scheduleTaskOld;
		synchronized (this) {
			scheduleTaskOld = scheduleMap.put(scheduleKey, scheduleTaskNew);
			if (null != scheduleTaskOld) {
				// In-flight runs of the old task keep counting, so a non-concurrent task cannot
				// start a second run right after re-registration.
				scheduleTaskNew.executingCount = scheduleTaskOld.executingCount;
				// Objects.equals compares the expressions through CronExpression.equals; when both
				// settings match, reservedDate is kept and saveReserve leaves the rows alone,
				// otherwise reservedDate stays null and the rows are deleted and rewritten.
				if ((reserved == scheduleTaskOld.reserved) &&
						Objects.equals(scheduleTaskNew.cronExpression, scheduleTaskOld.cronExpression))
					scheduleTaskNew.reservedDate = scheduleTaskOld.reservedDate;
				else
					scheduleTaskNew.deleteReserved = true;
				// Drops every queued firing of the key, including immediate and reserved ones;
				// reserved rows still in status 'R' are queued again by runReserve.
				Iterator<ScheduleDate> it = scheduleList.iterator();
				while (it.hasNext()) {
					if (it.next().scheduleKey.equals(scheduleKey))
						it.remove();
				}
			}
		}
		
	}
	
	/**
	 * 등록된 스케줄 인지를 확인한다.
	 * 
	 * @param scheduleType schedule type
	 * @param scheduleName schedule name
	 * @return true/false
	 */
	public boolean isScheduled(String scheduleType, String scheduleName) {
		ScheduleKey scheduleKey = new ScheduleKey(scheduleType, scheduleName);
		synchronized (this) {
			return scheduleMap.containsKey(scheduleKey);
		}
	}

	/**
	 * 스케줄을 해지한다.
	 * 
	 * @param scheduleType schedule type
	 * @param scheduleName schedule name
	 */
	public void unschedule(String scheduleType, String scheduleName) {
		// Only the map entry goes; queued firings stay until runSchedule finds them due, warns and
		// drops them, and runReserve deletes this key's rows unless the matching meta manager is
		// still loading.
		ScheduleKey scheduleKey = new ScheduleKey(scheduleType, scheduleName);
		synchronized (this) {
			scheduleMap.remove(scheduleKey);
		}
	}
	
	/**
	 * 예약되지 않은 스케줄을 즉시 실행한다.
	 * 
	 * @param scheduleType schedule type
	 * @param scheduleName schedule name
	 * @param parameter parameter
	 */
	public void execute(String scheduleType, String scheduleName, Object parameter) {
		// Stamped with the current time, so it fires on the next runSchedule tick under the usual
		// concurrency rules, and it is dropped if the key is not registered by then.
		ScheduleDate scheduleDate = new ScheduleDate(
				new ScheduleKey(scheduleType, scheduleName),
				LocalDateTime.now(), parameter, null);
		synchronized (this) {
			scheduleList.addFirst(scheduleDate);
			Collections.sort(scheduleList, (o1, o2) -> {
				return (0 <= o1.scheduledTime.compareTo(o2.scheduledTime) ? 1 : -1);
			});
		}
	}
	
	/**
	 * 일정 시간 후에 실행될 예약된 스케줄을 실행한다.
	 * 
	 * @param reservedSchedule reserved schedule
	 */
	public void execute(ReservedSchedule reservedSchedule) throws DateTimeParseException {
		// The key type comes from the row's type character and the time is parsed with
		// PatternUtils' pattern; a DateTimeParseException reaches runReserve, which logs it and
		// leaves the row in place.
		ScheduleDate scheduleDate = new ScheduleDate(
				new ScheduleKey('I' == reservedSchedule.getPk().getScheduleType() ?
						SCHEDULE_INTERFACE : SCHEDULE_JOB, reservedSchedule.getPk().getReserveSchedule()),
				LocalDateTime.parse(reservedSchedule.getPk().getReserveDateTime(),
						DateTimeFormatter.ofPattern(PatternUtils.dateFormatConverter.getPattern())), null,
				reservedSchedule);
		synchronized (this) {
			// Duplicate check over the sorted list: earlier entries are skipped and the first
			// later one ends the walk; among equal times, a row-backed entry with the same key
			// means the row is already queued, so runReserve's polling each second does not queue
			// it twice.
			for (ScheduleDate scheduleDateList : scheduleList) {
				int ret = scheduleDate.scheduledTime.compareTo(scheduleDateList.scheduledTime);
				if (0 < ret)
					continue;
				if (0 > ret)
					break;
				if ((null != scheduleDateList.reservedSchedule) &&
						(scheduleDate.scheduleKey.equals(scheduleDateList.scheduleKey)))
					return;
			}
			scheduleList.addFirst(scheduleDate);
			Collections.sort(scheduleList, (o1, o2) -> {
				return (0 <= o1.scheduledTime.compareTo(o2.scheduledTime) ? 1 : -1);
			});
		}
	}
	
	/**
	 * 스케줄을 수행중인 Thread를 중지한다.
	 * 
	 * @param scheduleType schedule type
	 * @param scheduleName schedule name
	 */
	public void interrupt(String scheduleType, String scheduleName) {
		// Reads the task under the monitor, then drains its contexts outside it, interrupting each
		// thread once; runs that start afterwards are not affected, and each worker clears its
		// interrupt flag when it finishes.
		ScheduleKey scheduleKey = new ScheduleKey(scheduleType, scheduleName);
		ScheduleTask scheduleTask;
		synchronized (this) {
			scheduleTask = scheduleMap.get(scheduleKey);
		}
		while (null != scheduleTask) {
			if (scheduleTask.scheduledContext.isEmpty())
				break;
			try {
				scheduleTask.scheduledContext.remove(0).thread.interrupt();
			} catch (Throwable th) {
				if (logger.isWarnEnabled())
					logger.warn(th.getMessage(), th);
			}
		}
	}

	/**
	 * 주기적으로 스케줄을 실행하는 스케줄러
	 */
	protected void runSchedule() {
		if (scheduleRunning.getAndSet(true))	
			return;
		try {
			// Truncated to whole seconds so it compares evenly with cron times.
			LocalDateTime date = LocalDateTime.now()
					.truncatedTo(ChronoUnit.SECONDS);
			synchronized (this) {
				boolean	added = false;
				for (Map.Entry<ScheduleKey, ScheduleTask> entry : scheduleMap.entrySet()) {
					// 예약 스케줄이 아닌 작업의 다음 실행 시각을 산출한다.
					ScheduleTask scheduleTask = entry.getValue();
					// Expansion resumes after the last time already queued, or from now when none
					// is queued.
					LocalDateTime last;
					if (scheduleTask.scheduledTimes.isEmpty())
						last = date;
					else
						last = entry.getValue().scheduledTimes.getLast();
					// Keeps adding cron times until one lies after now, so each task holds one
					// future firing plus any due ones; if next returns 12:00:10 from 12:00:05,
					// that time is queued and the loop stops because it is later than date.
					while (false == scheduleTask.reserved &&
							(null != scheduleTask.cronExpression) &&
							(0 <= date.compareTo(last))) {
						try {
							last = scheduleTask.cronExpression.next(last,
									(null == scheduleTask.calendarId ? null : calendarManager.getCalendarBean(scheduleTask.calendarId)));
							scheduleList.add(new ScheduleDate(entry.getKey(), last, null, null));
							scheduleTask.scheduledTimes.add(last);
							added = true;
						} catch (IGateException e) {
							if (logger.isWarnEnabled())
								logger.warn(e.getMessage(), e);
							ExceptionManager.handleException(e);
							break;
						}
					}
				}
				if (added) {
					Collections.sort(scheduleList, (o1, o2) -> {
						return (0 <= o1.scheduledTime.compareTo(o2.scheduledTime) ? 1 : -1);
					});
				}
				// 예약된 스케줄중 현재 시각이 지난 것을 찾아 스케줄을 수행한다.
				int index = 0;
				Set<ScheduleKey> skipSet = new HashSet<>();
				while (scheduleList.size() > index) {
					ScheduleDate scheduleDate = scheduleList.get(index);
					if (0 > date.compareTo(scheduleDate.scheduledTime)) {
						break;
					}
					// Once a key is held back, later due firings of that key are held back too, so
					// they still run in time order.
					if (skipSet.contains(scheduleDate.scheduleKey)) {
						index++;
						continue;
					}
					ScheduleTask scheduleTask = scheduleMap.get(scheduleDate.scheduleKey);
					if (null == scheduleTask) {
						if (logger.isWarnEnabled())
							logger.warn("Invalid ScheduleKey : " +
									scheduleDate.scheduleKey.scheduleType + "-" + scheduleDate.scheduleKey.scheduleName);
						scheduleList.remove(index);
						continue;
					}
					// A non-concurrent task with a run in flight either drops this firing and its
					// matching scheduledTimes entry (the walk stops once it passes the time) or
					// keeps it queued and skips the key for this tick.
					if ((false == scheduleTask.concurrentEnabled) &&
							(0 < scheduleTask.executingCount.get())) {
						if (scheduleTask.concurrentDrop) {
							scheduleList.remove(index);
							Iterator<LocalDateTime> it = scheduleTask.scheduledTimes.iterator();
							while (it.hasNext()) {
								int ret = scheduleDate.scheduledTime.compareTo(it.next());
								if (0 == ret) {
									it.remove();
									break;
								}
								if (0 > ret)
									break;
							}
							continue;
						} else {
							skipSet.add(scheduleDate.scheduleKey);
							index++;
							continue;
						}
					}
					// Counted before submission so later firings in this same scan already see the
					// run as active.
					scheduleTask.executingCount.incrementAndGet();
					try {
						// Uses the task's own executor, or else the thread pool for its schedule
						// type.
						Executor executor = (null != scheduleTask.executor ? scheduleTask.executor :
							threadPoolManager.getThreadPoolExecutor(scheduleDate.scheduleKey.scheduleType));
						executor.execute(() -> {
							ScheduleContext scheduleContext = null;
							boolean actived = false;
							try {
								transactionContextBean.initVariables();
								// A row-backed firing first claims its row in a separate
								// transaction under a pessimistic write lock; only status 'R' is
								// moved to 'A' and run, so a row already claimed or changed is not
								// run again.
								if (null != scheduleDate.reservedSchedule) {
									actived = transactionTemplate.execute(
											new TransactionCallback<Boolean>() {
										@Override
										public Boolean doInTransaction(
												org.springframework.transaction.TransactionStatus status) {
											return hibernateTemplate.executeWithNativeSession(new HibernateCallback<Boolean>() {
												@Override
												public Boolean doInHibernate(Session session)
														throws HibernateException {
													ReservedSchedule reservedSchedule = session.load(ReservedSchedule.class,
															scheduleDate.reservedSchedule.getPk(), LockMode.PESSIMISTIC_WRITE);
													if ('R' == reservedSchedule.getExecuteStatus()) {
														reservedSchedule.setExecuteStatus('A');
														reservedSchedule.setExecuteTimestamp(
																new Timestamp(System.currentTimeMillis()));
														session.update(reservedSchedule);
														return Boolean.TRUE;
													}
													return Boolean.FALSE;
												}
											});
										}
									});
									// Returning here still goes through the finally block, which
									// releases the concurrency count.
									if (false == actived)
										return;
								}
								scheduleContext = new ScheduleContext(scheduleDate.scheduleKey.scheduleType,
										scheduleDate.scheduleKey.scheduleName, scheduleDate.scheduledTime,
										scheduleDate.parameter);
								// Registered so that interrupt() can reach this run.
								scheduleTask.scheduledContext.add(scheduleContext);
								boolean executed = scheduleTask.task.execute(scheduleContext);
								// Only a claimed row records the outcome, 'D' when the task
								// returned true and 'S' when it returned false, in its own
								// transaction.
								if (actived) {
									scheduleDate.reservedSchedule.setExecuteStatus(executed ? 'D' : 'S');
									scheduleDate.reservedSchedule.setExecuteTimestamp(
											new Timestamp(System.currentTimeMillis()));
									transactionTemplate.execute(
											new TransactionCallback<Object>() {
										@Override
										public Object doInTransaction(
												org.springframework.transaction.TransactionStatus status) {
											hibernateTemplate.update(scheduleDate.reservedSchedule);
											return null;
										}
									});
								}
							} catch (Throwable th) {
								// TaskException is not logged here, while other throwables are.
								if (!(th instanceof TaskException)) {
									if (logger.isWarnEnabled())
										logger.warn(th.getMessage(), th);
								}
								// For a claimed row, a TaskException supplies an existing
								// exception-log key and its cause is recorded; otherwise
								// ExceptionManager logs the throwable and returns the key stored
								// on the row with status 'E'.
								if (actived) {
									ExceptionLogPK exceptionLogPK = null;
									if (th instanceof TaskException) {
										exceptionLogPK = ((TaskException) th).exceptionLogPK;
										th = th.getCause();
									}
									if (null == exceptionLogPK)
										exceptionLogPK = ExceptionManager.handleException(th);
									scheduleDate.reservedSchedule.setExecuteStatus('E');
									scheduleDate.reservedSchedule.setExecuteTimestamp(new Timestamp(System.currentTimeMillis()));
									scheduleDate.reservedSchedule.setExceptionDateTime(exceptionLogPK.getExceptionDateTime());
									scheduleDate.reservedSchedule.setExceptionId(exceptionLogPK.getExceptionId());
									scheduleDate.reservedSchedule.setExceptionMessage(
											th instanceof IGateException ? th.getMessage() : th.toString());
									transactionTemplate.execute(
											new TransactionCallback<Object>() {
										@Override
										public Object doInTransaction(
												org.springframework.transaction.TransactionStatus status) {
											hibernateTemplate.update(scheduleDate.reservedSchedule);
											return null;
										}
									});
								}
							} finally {
								// Always releases the count and the context, then clears any
								// interrupt left on the pooled thread so it does not carry over to
								// the next work.
								scheduleTask.executingCount.decrementAndGet();
								if (null != scheduleContext) {
									scheduleTask.scheduledContext.remove(scheduleContext);
								}
								while (Thread.interrupted());
							}
						});
						// After submission removes the firing and every scheduledTimes entry
						// strictly earlier than it; the equal entry stays as the point from which
						// expansion resumes.
						scheduleList.remove(index);
						Iterator<LocalDateTime> it = scheduleTask.scheduledTimes.iterator();
						while (it.hasNext()) {
							if (0 < scheduleDate.scheduledTime.compareTo(it.next())) {
								it.remove();
							}
						}
					} catch (Throwable th) {
						scheduleTask.executingCount.decrementAndGet();
						skipSet.add(scheduleDate.scheduleKey);
						index++;
						if (logger.isWarnEnabled())
							logger.warn(th.getMessage(), th);
						ExceptionManager.handleException(th);
					}
				}
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled())
				logger.warn(th.getMessage(), th);
			ExceptionManager.handleException(th);
		} finally {
			scheduleRunning.set(false);
		}
	}
	
	/**
	 * 예약된 스케줄을 DB에 저장하는 스케줄러
	 */
	protected void saveReserve() {
		// Blocks until runReserve has finished, unlike runReserve, which gives up.
		reserveRunning.lock();
		try {
			final LocalDateTime today = LocalDateTime.now();
			// Horizon is midnight at the start of the day reserveSchedule days ahead: at 14:30
			// with the default 3, it is 00:00 three days later.
			final LocalDateTime tomorrow = today.plusDays(reserveSchedule)
					.truncatedTo(ChronoUnit.DAYS);
			LinkedList<Object[]> reserveList = new LinkedList<>();
			synchronized (this) {
				// Collects tasks marked for deletion, never written, or whose horizon has moved
				// past reservedDate on a new day; database work runs after the monitor is
				// released, so runSchedule is not held up.
				for (Map.Entry<ScheduleKey, ScheduleTask> entry : scheduleMap.entrySet()) {
					ScheduleTask scheduleTask = entry.getValue();
					boolean deleteReserved = scheduleTask.deleteReserved ||
							(null == scheduleTask.reservedDate);
					if (deleteReserved ||
							(0 < tomorrow.compareTo(scheduleTask.reservedDate)))
					reserveList.add(new Object[] { entry.getKey(), scheduleTask, new Boolean(deleteReserved) });
				}
			}
			for (Object[] entry : reserveList) {
				final ScheduleKey scheduleKey = (ScheduleKey ) entry[0];
				final ScheduleTask scheduleTask = (ScheduleTask) entry[1];
				final boolean deleteReserved = (boolean ) entry[2];
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(org.springframework.transaction.TransactionStatus status) {
						hibernateTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
							@Override
							public Object doInHibernate(Session session) throws HibernateException {
								char scheduleType;
								switch (scheduleKey.scheduleType) {
								case SCHEDULE_INTERFACE:
									scheduleType = 'I';
									break;
								case SCHEDULE_JOB:
									scheduleType = 'J';
									break;
								default:
									scheduleType = ' ';
									break;
								}
								// Keys of this instance's rows for this schedule, from a named
								// query given the current time, instance id, name and type
								// character.
								List<ReservedSchedulePK> list = session.createNamedQuery("reservedSchedule.select.reserved")
										.setParameter("reserveDateTime", PatternUtils.dateFormatConverter.format(
												today.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L),
												StringType.INSTANCE)
										.setParameter("instanceId", iGateInstance.getInstanceId(), StringType.INSTANCE)
										.setParameter("reserveSchedule", scheduleKey.scheduleName, StringType.INSTANCE)
										.setParameter("scheduleType", scheduleType, CharacterType.INSTANCE)
										.list();
								// Deletes rows in every status other than 'A', 'D', 'E' and 'S',
								// so runs already claimed or finished keep their records, then
								// clears the flag and rewrites.
								if (deleteReserved) {
									for (ReservedSchedulePK reservedSchedulePK : list) {
										ReservedSchedule reservedSchedule = session.load(ReservedSchedule.class,
												reservedSchedulePK, LockMode.PESSIMISTIC_WRITE);
										switch (reservedSchedule.getExecuteStatus()) {
										case 'A':
										case 'D':
										case 'E':
										case 'S':
											break;
										default:
											session.delete(reservedSchedule);
											break;
										}
									}
									session.flush();
									scheduleTask.deleteReserved = false;
								} else if (false == list.isEmpty()) {
									scheduleTask.deleteReserved = true;
									return null;
								}
								ReservedSchedule reservedSchedule = null;
								// Starting one second before now lets the first cron result fall
								// on the current second.
								LocalDateTime last = today.minusSeconds(1L);
								// Writes one row per cron time before the horizon and stops at the
								// first time not before it; with an unknown type no row is built,
								// so the loop ends after one time.
								while (scheduleTask.reserved &&
										(null != scheduleTask.cronExpression)) {
									try {
										last = scheduleTask.cronExpression.next(last,
												(null == scheduleTask.calendarId ? null :
													calendarManager.getCalendarBean(scheduleTask.calendarId)));
										if (0 < tomorrow.compareTo(last)) {
											ReservedSchedulePK reservedSchedulePK = new ReservedSchedulePK();
											reservedSchedulePK.setReserveDateTime(
													PatternUtils.dateFormatConverter.format(last
															.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L));
											reservedSchedulePK.setInstanceId(iGateInstance.getInstanceId());
											reservedSchedulePK.setReserveSchedule(scheduleKey.scheduleName);
											switch (scheduleKey.scheduleType) {
											case SCHEDULE_INTERFACE:
												reservedSchedulePK.setScheduleType('I');
												reservedSchedule = new ReservedSchedule();
												reservedSchedule.setPk(reservedSchedulePK);
												Interface interfaceMeta = interfaceMetaManager.get(scheduleKey.scheduleName);
												// Interface rows become 'W' when the interface
												// meta's schedule type is 'T', otherwise 'R';
												// runReserve runs only 'R' rows and marks due 'W'
												// rows as 'E'.
												reservedSchedule.setExecuteStatus('T' == interfaceMeta.getScheduleType() ? 'W' : 'R');
												break;
											case SCHEDULE_JOB:
												reservedSchedulePK.setScheduleType('J');
												reservedSchedule = new ReservedSchedule();
												reservedSchedule.setPk(reservedSchedulePK);
												reservedSchedule.setExecuteStatus('R');
												break;
											}
											if (null != reservedSchedule) {
												session.save(reservedSchedule);
												continue;
											}
										}
									} catch (IGateException e) {
										// Wrapped as a runtime exception so TransactionTemplate
										// rolls the rows back; reservedDate is not set, so the
										// next pass tries again.
										throw new RuntimeException(e.getMessage(), e);
									}
									break;
								}
								session.flush();
								// The task is skipped until a later day moves the horizon past
								// this value.
								scheduleTask.reservedDate = tomorrow;
								return null;
							}
						});
						return null;
					}
				});
			}
			// 예약할 스케줄이 없으면 오래된 예약 데이터를 삭제한다.
			if (reserveList.isEmpty()) {
				String old = PatternUtils.dateFormatConverter.format(today.minusDays(Integer.getInteger("igate.scheduler.reserve.duration", 100))
						.minusNanos(1L).atZone(ZoneId.systemDefault()).toEpochSecond() * 1000L);
				final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ReservedSchedule.class);
				detachedCriteria.setProjection(Projections.id());
				// Builds entities holding only the key, which is all deleteAll needs to remove
				// them.
				detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
					private static final long serialVersionUID = -8192520371169015268L;

					@Override
					public Object transformTuple(Object[] tuple, String[] aliases) {
						ReservedSchedule reservedSchedule = new ReservedSchedule();
						reservedSchedule.setPk((ReservedSchedulePK)tuple[0]);
						return reservedSchedule;
					}
				});
				detachedCriteria.add(Restrictions.lt("pk.reserveDateTime", old));
				detachedCriteria.add(Restrictions.eq("pk.instanceId", iGateInstance.getInstanceId()));
				final List<ReservedSchedule> list = (List<ReservedSchedule>) hibernateTemplate.findByCriteria(detachedCriteria, -1, batchSize);
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(org.springframework.transaction.TransactionStatus status) {
						hibernateTemplate.deleteAll(list);
						return null;
					}
				});
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled())
				logger.warn(th.getMessage(), th);
			ExceptionManager.handleException(th);
		} finally {
			reserveRunning.unlock();
		}
	}

	/**
	 * 만기된 예약 스케줄을 찾아 실행하는 스케줄러
	 */
	protected void runReserve() {
		try {
			// Skips the tick when the lock is not free within the short wait or the wait is
			// interrupted.
			if (false == reserveRunning.tryLock(500L, TimeUnit.MICROSECONDS))
				return;
		} catch (InterruptedException e) {
			return;
		}
		try {
			// 예약된 연계 스케줄 중 현재 시간이 지난 스케줄을 실행한다.
			List<ReservedSchedule> deleteList = new LinkedList<>();
			DetachedCriteria criteria = DetachedCriteria.forClass(ReservedSchedule.class);
			// Due rows are those up to one second ahead of now for this instance in status 'R' or
			// 'W', oldest first and at most batchSize per tick.
			criteria.add(Restrictions.le("pk.reserveDateTime",
					PatternUtils.dateFormatConverter.format(System.currentTimeMillis() + 1000L)));
			criteria.add(Restrictions.eq("pk.instanceId", iGateInstance.getInstanceId()));
			criteria.add(Restrictions.in("executeStatus", new Object[] { 'R', 'W' }));
			criteria.addOrder(Order.asc("pk.reserveDateTime"));
			List<ReservedSchedule> list = (List<ReservedSchedule>) hibernateTemplate.findByCriteria(criteria, -1, batchSize);
			for (ReservedSchedule reservedSchedule : list) {
				ScheduleTask scheduleTask = scheduleMap.get(new ScheduleKey('I' == reservedSchedule.getPk().getScheduleType() ?
						SCHEDULE_INTERFACE : SCHEDULE_JOB, reservedSchedule.getPk().getReserveSchedule()));
				// A row without a registration is kept while its meta manager is loading and
				// deleted otherwise; a type character other than 'I' or 'J' is always deleted.
				if (null == scheduleTask) {
					switch (reservedSchedule.getPk().getScheduleType()) {
					case 'I':
						if (interfaceMetaManager.isLoading())
							continue;
						break;
					case 'J':
						if (jobManager.isLoading())
							continue;
						break;
					}
					deleteList.add(reservedSchedule);
					continue;
				}
				// Rows of a task that is no longer reserved are deleted.
				if (false == scheduleTask.reserved) {
					deleteList.add(reservedSchedule);
					continue;
				}
				try {
					// 'R' rows go to the in-memory queue, where duplicates are filtered and
					// runSchedule claims them; a due 'W' row is locked, checked again and marked
					// 'E' with an EGRT0120 exception log.
					if ('R' == reservedSchedule.getExecuteStatus())
						execute(reservedSchedule);
					else {
						transactionTemplate.execute(new TransactionCallback<Object>() {
							@Override
							public Object doInTransaction(org.springframework.transaction.TransactionStatus status) {
								hibernateTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
									@Override
									public Object doInHibernate(Session session) throws HibernateException {
										ReservedSchedule reservedSchedule2 = session.load(ReservedSchedule.class,
												reservedSchedule.getPk(), LockMode.PESSIMISTIC_WRITE);
										if ('W' == reservedSchedule2.getExecuteStatus()) {
											IGateException ige = new IGateException("EGRT0120",
													"[EGRT0120] The interface {0} was not triggered",
													new Object[] { reservedSchedule2.getPk().getReserveSchedule() });
											ExceptionLogPK exceptionLogPK = ExceptionManager.handleException(ige);
											reservedSchedule2.setExecuteStatus('E');
											reservedSchedule2.setExecuteTimestamp(new Timestamp(System.currentTimeMillis()));
											reservedSchedule2.setExceptionDateTime(exceptionLogPK.getExceptionDateTime());
											reservedSchedule2.setExceptionId(exceptionLogPK.getExceptionId());
											reservedSchedule2.setExceptionMessage(ige.getMessage());
											session.update(reservedSchedule2);
										}
										return null;
									}
								});
								return null;
							}
						});
					}
				} catch (DateTimeParseException e) {
					if (logger.isWarnEnabled())
						logger.warn(e.getMessage(), e);
				}
			}
			// All rows gathered for deletion go in one transaction after the loop.
			if (false == deleteList.isEmpty()) {
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(org.springframework.transaction.TransactionStatus status) {
						hibernateTemplate.deleteAll(deleteList);
						return null;
					}
				});
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled())
				logger.warn(th.getMessage(), th);
			ExceptionManager.handleException(th);
		} finally {
			reserveRunning.unlock();
		}
	}
}
