/*
 * Stores queued adapter messages as rows of a database table and delivers them through a thread
 * pool. push serializes the parameter and the transaction context into a row with status R; if
 * saving fails, it writes the row to a file under the queue home's date/time directories, and
 * doCheck later replays those files into the table. doStart starts a receiver thread that polls R
 * and E rows in creation order and hands them to executeQueueValue. executeQueueValue claims each
 * row under a pessimistic lock by setting A, then flags it D once it is done or expired. A
 * scheduled deleteDone removes this instance's D rows in batches; the receiver and workers wake
 * each other through this object's monitor.
 */
package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.ClusterChannel;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.log.DbQueue;
import com.quaredex.igate.repository.log.DbQueuePK;
import com.quaredex.igate.repository.log.SafMessage;
import com.quaredex.igate.repository.log.SafMessagePK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import org.springframework.util.SerializationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.hibernate.LockMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 테이블 큐(Database Queue 방식).
 */
public class DbTableQueue extends AbstractQueue implements ClusteredQueue {
	/** 삭제 간격(Milisecond). */
	public static final String DELETE_INTERVAL = "queue.delete.interval";

	/** 클러스터 사용 여부. */
	private static final boolean activated = IGateInstance.getInstance().isActivated(ClusteredQueue.class.getName());
	
	/**
	 * 날짜 디렉토리 형식.
	 */
	protected final Pattern patternDate = Pattern.compile("\\d{8}");

	/**
	 * 시간 디렉토리 형식.
	 */
	protected final Pattern patternTime = Pattern.compile("\\d{6}");

	/** 저장 직렬 처리. */
	protected final ReentrantLock pushLock = new ReentrantLock();

	/** 파일 쓰기 동기화. */
	protected final ReentrantLock writeLock = new ReentrantLock();

	/**
	 * 클러스터 채널.
	 */
	protected final ClusterChannel clusterChannel;

	/** 삭제 간격. */
	protected long deleteInterval;

	/** 삭제 스케줄. */
	protected ScheduledFuture scheduledFuture;

	/** 수신 스레드. */
	protected Thread receiver;
	
	/**
	 * <code>DbTableQueue</code>의 인스턴스를 생성한다.
	 */
	public DbTableQueue(final ApplicationContext applicationConext, final Adapter adapter) throws IGateAdapterException {
		super(applicationConext, adapter);
		// The cluster channel is used after every push to tell other nodes that this queue has new
		// rows.
		clusterChannel = (ClusterChannel) applicationConext.getBean(ClusterChannel.BEAN);
	}

	@Override
	public int getMessageCount() {
		// The named count query returns a single value; it is read as a Number because the
		// concrete numeric type depends on the database and Hibernate.
		return ((Number) hibernateTemplate.findByNamedQueryAndNamedParam("dbQueue.select.count", "adapterId", getId()).get(0)).intValue();
	}

	/**
	 * 설정을 초기화한다.
	 */
	@Override
	public void setConfig(final Adapter adapter) throws IGateAdapterException {
		super.setConfig(adapter);
		// Defaults to 1000 ms when the property is absent; it becomes the fixed-rate period of the
		// deleteDone schedule started in doStart.
		deleteInterval = adapter.getProperty(DELETE_INTERVAL, 1000L);
	}

	@Override
	public void setDeployed(final boolean deployed) {
		// Deploying puts the queue in Down status; undeploying changes nothing here.
		if (deployed) {
			setStatus(Status.Down);
		}
	}
	
	/**
	 * 메시지 큐잉을 알린다.
	 */
	@Override
	public void notifyQueued() {
		// Wakes the receiver thread from its one-second idle wait on this monitor in runReceiver,
		// so new rows are polled immediately.
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public void push(final AdapterParameter adapterParameter, final int priority) throws IGateAdapterException {
		final DbQueue dbQueue = new DbQueue();

		try {
			// The concurrent flag is read once so that the lock and the unlock in finally follow
			// the same decision even if the field changes during the call.
			final boolean concurrentLocal = concurrent;
			if (concurrentLocal) {
				pushLock.lock();
			}
			
			try {
				final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				// The key is adapter id, current time and a random UUID; runReceiver orders by
				// timestamp and then UUID, so rows created in the same millisecond are delivered
				// in UUID order, not insertion order.
				dbQueue.setPk(new DbQueuePK(getId(), timestamp, UUID.randomUUID().toString()));
				
				dbQueue.setMessage(SerializationUtils.serialize(adapterParameter));
				dbQueue.setContext(SerializationUtils.serialize(transactionContextBean.exports()));
				dbQueue.setPriority(priority);
				// R is one of the two statuses runReceiver polls, so the row becomes eligible for
				// delivery as soon as it is committed.
				dbQueue.setStatus('R');
				dbQueue.setInstanceId(iGateInstance.getInstanceId());
				
				// The save runs in its own transaction, so a commit failure lands in the catch
				// below and triggers the file fallback.
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(final TransactionStatus status) {
						hibernateTemplate.save(dbQueue);
						return null;
					}
				});
			} finally {
				if (concurrentLocal) {
					pushLock.unlock();
				}
			}
		} catch (final Throwable t) {
			// The context is set last of the two serialized parts: without it there is nothing to file.
			if (null == dbQueue.getContext()) {
				throw new IGateAdapterException(adapter, t, "EGRT0119", "[EGRT0119] Error to put on the queue {0} : {1}", new Object[] { adapter.getAdapterId(), t.getMessage() });
			}

			// 파일 저장
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
			
			try {
				// The row already holds its key, message and context, so the file can be replayed
				// by doCheck as is.
				saveFile(dbQueue);
			} catch (final Throwable t2) {
				throw new IGateAdapterException(adapter, t2, "EGRT0119", "[EGRT0119] Error to put on the queue {0} : {1}", new Object[] { adapter.getAdapterId(), t2.getMessage() });
			}
		}

		try {
			// The local receiver is woken only while this queue is active, but other nodes are
			// always notified; a notification failure is logged and handled without failing the
			// push, since the message is already stored.
			if (isActive()) {
				notifyQueued();
			}

			clusterChannel.notifyQueue(getId());
		} catch (final IGateException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
			ExceptionManager.handleException(e);
		}
	}

	/**
	 * 파일에 저장한다.
	 */
	protected void saveFile(final DbQueue dbQueue) throws Exception {
		// 디렉토리 경로 - 날짜
		// 디렉토리 경로 - 시간
		String time = PatternUtils.dateFormatStandard.format(dbQueue.getPk().getCreateTimestamp());
		// doCheck only replays directories named by exactly 8 and then 6 digits, so the formatted
		// timestamp must split at these positions for the file to be found again.
		final String date = time.substring(0, 8);
		time = time.substring(8);
		File file = new File(getQueueHome(), date);
		// The result of mkdir is ignored: an existing directory is fine, and a real failure
		// surfaces when the output stream is opened.
		file.mkdir();
		file = new File(file, time);
		file.mkdir();

		// doCheck may list a file while it is still being written; because it takes this same lock
		// before reading, it waits until the write has finished.
		writeLock.lock();

		try {
			// 파일 쓰기
			try (
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(file, dbQueue.getPk().getUuid() + ".dbq")));
			) {
				oos.writeObject(dbQueue);
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	protected void doCheck() throws Exception {
		// Walks the date directories, their time directories and the .dbq files inside, saving
		// each file as a row and deleting what was consumed.
		super.doCheck();

		try (final DirectoryStream<Path> dateStream = Files.newDirectoryStream(getQueueHome().toPath(), (entry) -> Files.isDirectory(entry) && patternDate.matcher(entry.getFileName().toString()).matches())) {
			for (final Path pathDate : dateStream) {
				// Set to false when any time directory has to be kept, so that the date directory
				// above it is not deleted.
				boolean deleteTimes = true;

				try (final DirectoryStream<Path> timeStream = Files.newDirectoryStream(pathDate, (entry) -> Files.isDirectory(entry) && patternTime.matcher(entry.getFileName().toString()).matches())) {
					for (final Path pathTime : timeStream) {
						boolean deleteLogs = true;

						try (final DirectoryStream<Path> logStream = Files.newDirectoryStream(pathTime, "*.dbq")) {
							for (final Path path : logStream) {
								// Thread.interrupted also clears the interrupt flag; the break
								// stops reading files in the current time directory only.
								if (Thread.interrupted()) {
									break;
								}
								
								DbQueue dbQueue;
								
								writeLock.lock();

								try {
									try (
										ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path.toFile()));
									) {
										dbQueue = (DbQueue) ois.readObject();
									}
								} catch (final IOException | ClassNotFoundException e) {
									// The lock is released here because the finally further down
									// is never reached on a read failure; the unreadable file and
									// its directory are kept.
									writeLock.unlock();
									deleteLogs = false;
									if (logger.isWarnEnabled()) {
										logger.warn(e.getMessage(), e);
									}
									continue;
								}

								try {
									transactionTemplate.execute(new TransactionCallback<Object>() {
										@Override
										public Object doInTransaction(final TransactionStatus status) {
											hibernateTemplate.save(dbQueue);
	
											return null;
										}
									});
								} catch (final DataIntegrityViolationException de) {
									if (logger.isDebugEnabled()) {
										logger.debug(de.getMessage(), de);
									}
								} catch (final Throwable t) {
									// Any other failure keeps the file and its directory for the
									// next check.
									deleteLogs = false;
									if (logger.isWarnEnabled()) {
										logger.warn(t.getMessage(), t);
									}
									continue;
								} finally {
									writeLock.unlock();
								}
								
								// Reached only after a successful save or an integrity violation.
								Files.delete(path);
							}
						}

						// The time directory is deleted only when every file in it was consumed.
						if (deleteLogs) {
							Files.delete(pathTime);
						} else {
							deleteTimes = false;
						}
					}
				}

				if (deleteTimes) {
					Files.delete(pathDate);
				}
			}
		}
	}

	@Override
	protected void doStart() throws Exception {
		super.doStart();

		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(final TransactionStatus status) {
				// Runs the ready-update for this adapter and instance before the receiver thread
				// starts, so its effect is in place for the first poll.
				hibernateTemplate.updateByNamedQueryAndNamedParam("dbQueue.update.ready", new String[] { "adapterId", "instanceId" }, new Object[] { getId(), iGateInstance.getInstanceId() });
				return null;
			}
		});

		receiver = new Thread(() -> runReceiver(), getId() + "-Receiver");
		receiver.start();

		// 삭제 실행
		scheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> deleteDone(), 0, deleteInterval, TimeUnit.MILLISECONDS);
	}
	
	@Override
	protected void doStop() throws Exception {
		// 삭제 중지
		if (null != scheduledFuture) {
			// Cancelling with interrupt stops a deleteDone run that is in progress as well as the
			// future ones.
			scheduledFuture.cancel(true);
		}

		if (null != receiver) {
			// The interrupt breaks the receiver out of its sleeps and waits; its loop then checks
			// isActive again.
			receiver.interrupt();
		}
		
		super.doStop();
	}

	@Override
	protected final boolean isActivated() {
    	// Computed once when the class loads, so the cluster activation setting is shared by every
    	// instance of this queue.
    	return activated;
    }
	
	/**
	 * 수신 작업을 실행한다.
	 */
	protected void runReceiver() {
		// The label lets interrupts, refusals and rejections restart polling with a fresh query
		// instead of continuing through a stale list.
		receive:
		for (;isActive();) {
			// Records whether any row was handed to the pool in this round; if none was, the loop
			// idles for up to a second on the monitor.
			boolean executed = false;

			try {
				final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DbQueue.class);
				// Only the key and the last delivery time are selected, so the message and context
				// blobs are not loaded just to decide what to deliver.
				detachedCriteria.setProjection(Projections.projectionList().add(Projections.id()).add(Projections.property("lastDeliveryTimestamp")));
				detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
					private static final long serialVersionUID = -8144732622017295368L;

					@Override
					public Object transformTuple(final Object[] tuple, final String[] aliases) {
						final DbQueue dbQueue = new DbQueue();
						dbQueue.setPk((DbQueuePK) tuple[0]);
						dbQueue.setLastDeliveryTimestamp((Timestamp) tuple[1]);
						return dbQueue;
					}
				});
				detachedCriteria.add(Restrictions.eq("pk.adapterId", getId()));
				detachedCriteria.add(Restrictions.in("status", new Object[] { 'R', 'E' }));
				detachedCriteria.addOrder(Order.asc("pk.adapterId"));
				detachedCriteria.addOrder(Order.asc("pk.createTimestamp"));
				detachedCriteria.addOrder(Order.asc("pk.uuid"));
				
				// Fetches max(batchSize, consumerMax) rows; for example, batchSize 10 and
				// consumerMax 20 give 20 rows per poll.
				for (final DbQueue dbQueue : (List<DbQueue>) hibernateTemplate.findByCriteria(detachedCriteria, -1, batchSize > consumerMax ? batchSize : consumerMax)) {
					if (null != dbQueue.getLastDeliveryTimestamp()) {
						// Remaining back-off time: a row delivered 2000 ms ago with retryInterval
						// 5000 gives wait = 3000, so it is not yet due.
						final long wait = dbQueue.getLastDeliveryTimestamp().getTime() - System.currentTimeMillis() + retryInterval;
						if (0 < wait) {
							// Ordered mode sleeps until the head row is due, keeping delivery
							// order; unordered mode skips the row and tries later ones.
							if (ordered) {
								try {
									Thread.sleep(wait);
								} catch (final InterruptedException e) {
									continue receive;
								}
							} else {
								continue;
							}
						}
					}
	
					for (;;) {
						try {
							if (ordered) {
								try {
									// Ordered mode blocks on the result; false (row claimed
									// elsewhere or delivery failed) restarts the poll so that no
									// later row overtakes it.
									if (!((Boolean) threadPoolExecutor.submit(() -> executeQueueValue(dbQueue)).get())) {
										continue receive;
									}
								} catch (final InterruptedException | ExecutionException e) {
									// 실행하지 않은 것으로 간주
									continue receive;
								}
							} else {
								// Unordered rows may be fetched again by the next poll before a
								// worker runs; the status check in executeQueueValue keeps a row
								// from being delivered twice.
								threadPoolExecutor.execute(() -> executeQueueValue(dbQueue));
							}
						} catch (final RejectedExecutionException e) {
							synchronized (this) {
								// 실행을 기다린다
								try {
									// When the pool refuses the task, the thread waits up to a
									// second, or until a worker's notifyAll, and then retries the
									// same row.
									this.wait(1000L);
								} catch (final InterruptedException e1) {
									continue receive;
								}
								continue;
							}
						}

						executed = true;

						break;
					}
				}
			} catch (final Throwable t) {
				if (logger.isWarnEnabled()) {
					logger.warn(t.getMessage(), t);
				}
				// Any failure during polling is logged and handled, and the round ends in the idle
				// wait below instead of killing the thread.
				ExceptionManager.handleException(t);
			}

			if (!executed) {
				synchronized (this) {
					try {
						// The interrupt is swallowed; the loop condition decides whether to keep
						// running.
						this.wait(1000L);
					} catch (final InterruptedException e) {
					}
				}
			}
		}
	}
	
	/**
	 * 전송 실행
	 */
	protected boolean executeQueueValue(final DbQueue dbQueue) {
		try {
			final DbQueue clonedDbQueue = transactionTemplate.execute(new TransactionCallback<DbQueue>() {
				@Override
				public DbQueue doInTransaction(final TransactionStatus status) {
					// The pessimistic lock serializes claims: only an R or E row is switched to A
					// under this instance id, so concurrent pollers, local or on other nodes,
					// cannot both deliver it.
					final DbQueue clonedDbQueue = hibernateTemplate.load(DbQueue.class, dbQueue.getPk(), LockMode.PESSIMISTIC_WRITE);
					switch (clonedDbQueue.getStatus()) {
					case 'E':
					case 'R':
						hibernateTemplate.updateByNamedQueryAndNamedParam("dbQueue.update.status", new String[] { "status", "instanceId", "pk" }, new Object[] { Character.valueOf('A'), iGateInstance.getInstanceId(), clonedDbQueue.getPk() });
						break;
					default:
						return null;
					}
					return clonedDbQueue;
				}
			});

			// 중복 실행 등
			if (null == clonedDbQueue) {
				// Null means the row was no longer R or E when locked, so nothing was delivered.
				return false;
			}

			final QueueValue queueValue = new QueueValue((Map<String, Object>) SerializationUtils.deserialize(clonedDbQueue.getContext()), SerializationUtils.deserialize(clonedDbQueue.getMessage()), clonedDbQueue.getPriority());
			// The delivery count is carried over so that retry and expiry logic further on sees
			// the attempts made so far.
			queueValue.deliveryCount = clonedDbQueue.getDeliveryCount();
			
			final QueueTransactionContext onlineValue = retrieveQueueTransaction(queueValue);
			// A non-null key selects the finishing path that also updates the store-and-forward
			// record.
			final SafMessagePK safMessagePK = (SafMessagePK) transactionContextBean.getContext("-RunTime-Queue-SafMessageId");
			try {
				AdapterManagerBean.onEvent(onlineValue.adapterParameter);
				
				try {
					// Completion errors are logged and handled but not rethrown; the delivery
					// itself has already succeeded.
					if (null != safMessagePK) {
						finishSaf(safMessagePK, clonedDbQueue);
					} else {
						deleteFlag(clonedDbQueue);
					}
				} catch (final Throwable t) {
					if (logger.isErrorEnabled()) {
						logger.error(t.getMessage(), t);
					}
					ExceptionManager.handleException(t);
				}
			} catch (final Throwable t) {
				// The returned throwable is what gets logged, not necessarily the original one.
				final Throwable t2 = finishQueueTransaction(queueValue, onlineValue, t);
				if (logger.isWarnEnabled()) {
					logger.warn(t2.getMessage(), t2);
				}
				ExceptionManager.handleException(t2);

				// 만료된 경우
				if (transactionContextBean.isContext("-RunTime-Queue-Expired")) {
					try {
						final String adapterEvent = onlineValue.adapterParameter.getAdapterEvent();
						onlineValue.adapterParameter.setAdapterEvent("queue.expired");
						final boolean expiredCalled = AdapterManagerBean.onEvent(onlineValue.adapterParameter);

						try {
							// If no handler took the queue.expired event, the message is moved to
							// the store-and-forward table with its original event restored, or its
							// existing record is expired; if a handler took it, only an existing
							// record is expired.
							if (!expiredCalled) {
								if (null != safMessagePK) {
									expireSaf(safMessagePK, clonedDbQueue);
								} else {
									onlineValue.adapterParameter.setAdapterEvent(adapterEvent);
									saveSafMessage(queueValue, clonedDbQueue);
								}
							} else {
								if (null != safMessagePK) {
									expireSaf(safMessagePK, clonedDbQueue);
								}
							}
						} catch (final Throwable t3) {
							if (logger.isErrorEnabled()) {
								logger.error(t3.getMessage(), t3);
							}
							ExceptionManager.handleException(t3);
						}
					} finally {
						// The row is flagged D even if the expiry handling above failed, so an
						// expired message is never delivered again.
						deleteFlag(clonedDbQueue);
					}
					// Expiry counts as handled, so an ordered receiver moves on to the next row.
					return true;
				}

				// 전송 실패 처리
				// 재시도 없는 경우만 횟수 증가
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(final TransactionStatus status) {
						// The count grows only when the retry flag is absent; the timestamp is set
						// to now so that runReceiver holds the row back for retryInterval.
						if (!transactionContextBean.isContext("-RunTime-Queue-Retry")) {
							clonedDbQueue.setDeliveryCount(clonedDbQueue.getDeliveryCount() + 1);
						}
						hibernateTemplate.updateByNamedQueryAndNamedParam("dbQueue.update.delivery", new String[] { "lastDeliveryTimestamp", "deliveryCount", "pk" }, new Object[] { new Timestamp(System.currentTimeMillis()), clonedDbQueue.getDeliveryCount(), clonedDbQueue.getPk() });
						return null;
					}
				});
				
				// In ordered mode, false makes the receiver restart polling from the head row.
				return false;
			}

			finishQueueTransaction(queueValue, onlineValue, null);
		} catch (final Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
			ExceptionManager.handleException(t);
			return false;
		} finally {
			// 대기 중인 수신 스레드를 깨운다
			synchronized (this) {
				// Wakes the receiver whether delivery succeeded or not, so a rejected submit can
				// be retried as soon as a worker frees up.
				notifyAll();
			}
		}

		return true;
	}

	/**
	 * 재시도 저장 처리
	 */
	protected void saveSafMessage(final QueueValue queueValue, final DbQueue dbQueue) throws IOException {
		// Building the record happens outside the transaction, so a failure there leaves the row
		// untouched.
		final SafMessage safMessage = doCreateSafMessage(queueValue);
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(final TransactionStatus status) {
				hibernateTemplate.save(safMessage);
				// Saving the record and flagging the row share one transaction, so either both
				// commit or neither does.
				doDeleteFlag(dbQueue);
				return null;
			}
		});
	}
	
	/**
	 * 강제 만료 처리
	 */
	protected void expireSaf(final SafMessagePK safMessagePK, final DbQueue dbQueue) {
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(final TransactionStatus status) {
				// Expiring the record and flagging the row commit together.
				doExpireSaf(safMessagePK);
				doDeleteFlag(dbQueue);
				return null;
			}
		});
	}
	
	/**
	 * 재시도 완료 처리
	 */
	protected void finishSaf(final SafMessagePK safMessagePK, final DbQueue dbQueue) {
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(final TransactionStatus status) {
				// Finishing the record and flagging the row commit together.
				doFinishSaf(safMessagePK);
				doDeleteFlag(dbQueue);
				return null;
			}
		});
	}
	
	/**
	 * 삭제 플래그
	 */
	protected void deleteFlag(final DbQueue dbQueue) {
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(final TransactionStatus status) {
				// doDeleteFlag needs a surrounding transaction; this wrapper provides one for
				// callers that have none.
				doDeleteFlag(dbQueue);
				return null;
			}
		});
	}
	
	/**
	 * 삭제 플래그
	 */
	protected void doDeleteFlag(final DbQueue dbQueue) {
		// Writing this instance's id along with D makes this instance's deleteDone the one that
		// removes the row.
		hibernateTemplate.updateByNamedQueryAndNamedParam("dbQueue.update.status", new String[] { "status", "instanceId", "pk" }, new Object[] { Character.valueOf('D'), iGateInstance.getInstanceId(), dbQueue.getPk() });
	}
	
	/**
	 * 삭제 플래그된 항목 삭제
	 */
	protected void deleteDone() {
		// If the lock is already held, this scheduled run is skipped rather than queued behind it.
		if (!lock.tryLock()) {
			return;
		}

		try {
			// Repeats until no D rows remain; for example, 250 rows with batchSize 100 are deleted
			// as 100, 100 and 50, and the fourth, empty query ends the loop.
			for (;;) {
				final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DbQueue.class);
				detachedCriteria.setProjection(Projections.id());
				detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
					private static final long serialVersionUID = 3864121822873001428L;

					@Override
					public Object transformTuple(final Object[] tuple, final String[] aliases) {
						final DbQueue dbQueue = new DbQueue();
						dbQueue.setPk((DbQueuePK) tuple[0]);
						return dbQueue;
					}
				});
				detachedCriteria.add(Restrictions.eq("pk.adapterId", getId()));
				detachedCriteria.add(Restrictions.eq("status", 'D'));
				detachedCriteria.add(Restrictions.eq("instanceId", iGateInstance.getInstanceId()));

				// Only keys are selected; the transformer wraps each key in an otherwise empty
				// DbQueue so that deleteAll can remove it by identity.
				final List list = batchHibernateTemplate.findByCriteria(detachedCriteria, -1, batchSize);
				if (list.isEmpty()) {
					break;
				}
				
				batchTransactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(final TransactionStatus status) {
						batchHibernateTemplate.deleteAll(list);
						return null;
					}
				});
			}
		} catch (final Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
			ExceptionManager.handleException(t);
		} finally {
			// Released in finally so that an exception cannot block later runs.
			lock.unlock();
		}
	}
}
