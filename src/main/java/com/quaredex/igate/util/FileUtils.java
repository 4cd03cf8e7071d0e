/*
 * Manages file-transfer records for this gateway instance. It saves FileRepository rows through
 * Hibernate in short transactions and tracks their status for received ('R') and sent ('S') files.
 * It keeps file contents under a per-instance base directory, logs the start and end of each
 * transfer, and expands placeholder patterns into file dates, names and directories. initialize
 * must run first, because it creates the base directory that createRepositoryFile and
 * deleteRepositoryFiles use. activate claims a row under a write lock and moves it to a new
 * status, so a second claim of the same row returns null. Pattern expansion gives Spring's
 * property resolver the raw pattern plus a source that answers each placeholder from one of the
 * static Patterns.
 */
package com.quaredex.igate.util;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.context.CalendarManager;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.Activity;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.util.cron.CalendarBean;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class FileUtils {
	/**
	 * Keys of meta properties. checkStatus and the extract/send lookups read each key from the
	 * interface or service first and fall back to the adapter's value.
	 */
	public static final String FILE_DATE_EXTRACT = "file.date.extract";
	public static final String FILE_NAME_EXTRACT = "file.name.extract";
	public static final String FILE_DATE_SEND = "file.date.send";
	public static final String FILE_NAME_SEND = "file.name.send";
	public static final String FILE_DIR = "file.dir";
	public static final String FILE_OOB = "file.oob";
	public static final String FILE_PACKET = "file.packet";
	public static final String FILE_RETRY_COUNT = "file.retry.count";
	public static final String FILE_RETRY_INTERVAL = "file.retry.interval";

	/**
	 * Result of checkStatus. oob is the file.oob setting, expired means the file should not be
	 * delivered again, and retrying means its retry interval has not yet passed.
	 */
	public static class FileStatus {
		public final boolean oob;
		public final boolean expired;
		public final boolean retrying;

		/**
		 * The arguments come in the order oob, retrying, expired, which differs from the order the
		 * fields are declared in, so callers must pass them by this order.
		 */
		public FileStatus(boolean oob, boolean retrying, boolean expired) {
			this.oob = oob;
			this.retrying = retrying;
			this.expired = expired;
		}
	}

	/**
	 * Set to this bean by initialize, so it stays null until the Spring container has run that
	 * method.
	 */
	public static FileUtils SINGLETON;

	/**
	 * Each placeholder token may carry an optional "(offset)" or "(offset,length)" suffix: group 2
	 * captures the offset and group 4 the length. Only digits are accepted, so offsets are never
	 * negative here.
	 */
	protected static final Pattern patternAdapter = Pattern.compile("adapter(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	/**
	 * Takes an optional signed day count, such as businessDate(-3), unlike the substring patterns.
	 */
	protected static final Pattern patternBusinessDate = Pattern.compile("businessDate(\\((-?\\d+)\\)){0,1}");

	protected static final Pattern patternCreatedDateTime = Pattern.compile("createdDateTime(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	protected static final Pattern patternDir = Pattern.compile("dir(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	protected static final Pattern patternName = Pattern.compile("name(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	protected static final Pattern patternReceivedDateTime = Pattern.compile("receivedDateTime(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	protected static final Pattern patternReceiveFileDate = Pattern.compile("receiveFileDate(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	protected static final Pattern patternSendFileDate = Pattern.compile("sendFileDate(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	/**
	 * The optional number is a zero-padding width, not an offset.
	 */
	protected static final Pattern patternSequence = Pattern.compile("sequence(\\((\\d+)\\)){0,1}");

	protected static final Pattern patternSystemDate = Pattern.compile("systemDate(\\((-?\\d+)\\)){0,1}");

	protected static final Pattern patternSystemDateTime = Pattern.compile("systemDateTime(\\((\\d+)(\\,(\\d+)){0,1}\\)){0,1}");

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Number of days back from now that getReceived and getSending use as their lower file-date
	 * limit. It comes from the igate.file.process.duration system property and defaults to 50.
	 */
	@Value("#{systemProperties['igate.file.process.duration']?:'50'}")
	private int fileProcessDuration;

	public int getFileProcessDuration() {
		return fileProcessDuration;
	}

	@Autowired
	@Qualifier("logTemplate")
	protected ExtendedHibernateTemplate hibernateTemplate;

	/**
	 * The batch template and the batch transaction template are used only by
	 * deleteRepositoryFiles. Every other write goes through hibernateTemplate inside
	 * transactionTemplate.
	 */
	@Autowired
	@Qualifier("logBatchTemplate")
	protected ExtendedHibernateTemplate batchHibernateTemplate;

	@Autowired
	@Qualifier("logTransactionTemplate")
	protected TransactionTemplate transactionTemplate;

	@Autowired
	@Qualifier("logBatchTransactionTemplate")
	protected TransactionTemplate batchTransactionTemplate;

	@Autowired
	protected IGateInstance iGateInstance;

	@Autowired
	@Qualifier("service")
	protected Meta<String, Service> serviceManager;

	@Autowired
	@Qualifier("interface")
	protected Meta<String, Interface> interfaceManager;

	@Autowired
	@Qualifier("adapter")
	protected Meta<String, Adapter> adapterManager;

	@Autowired
	public ActivityManager activityManager;

	@Autowired
	protected CalendarManager calendarManager;

	/**
	 * Base directory of repository files. Each day gets a subdirectory named by the first eight
	 * characters of dateFormatFull.
	 */
	private File files;

	/**
	 * Cached "LoggingTrace" activity. It stays null until a lookup succeeds, so a failed lookup is
	 * tried again on the next end-of-transfer log.
	 */
	private Activity loggingActivity;

	@PostConstruct
	public void initialize() {
		// The igate.file.dir system property overrides the default path, which is
		// igate.home/files/<instance id>. mkdirs creates any missing parents.
		files = new File(System.getProperty("igate.file.dir", System.getProperty("igate.home") + File.separator + "files" + File.separator + iGateInstance.getInstanceId()));
		files.mkdirs();

		SINGLETON = this;
	}

	/**
	 * Runs the two instance-scoped status updates in one transaction, so either both named queries
	 * take effect or neither does.
	 */
	public void resetStatus() {
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.active", "instanceId", iGateInstance.getInstanceId());
				hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.process", "instanceId", iGateInstance.getInstanceId());

				return null;
			}
		});
	}

	/**
	 * The directory name is the first eight characters of the current time, and the file name is a
	 * random UUID followed by the rest of that time string. This keeps names unique even within
	 * the same millisecond.
	 */
	public File createRepositoryFile() {
		String curr = PatternUtils.dateFormatFull.format(System.currentTimeMillis());
		File dir = new File(files, curr.substring(0, 8));
		// mkdir creates only this last level, which works because initialize has already created
		// the base directory. Its result is ignored when the directory already exists.
		dir.mkdir();

		return new File(dir, UUID.randomUUID().toString() + "-" + curr.substring(8) + ".frp");
	}

	public FileRepository getFileRepository(final FileRepositoryPK fileRepositoryPK) {
		return hibernateTemplate.get(FileRepository.class, fileRepositoryPK);
	}

	/**
	 * Inserts a new row. When autoIncrease is set, a clash on the unique key is resolved by trying
	 * the next file sequence. Any file mode other than 'R' or 'S' is rejected.
	 */
	public void saveFileRepository(final FileRepository fileRepository, boolean autoIncrease) {
		switch (fileRepository.getPk()
				.getFileMode()) {
		case 'R':
		case 'S': {
			// Fills in defaults before the first save: the transaction id from the current
			// context, a creation time, a fresh repository file path, and this instance's id.
			// Values the caller already set for time and path are kept.
			fileRepository.setTransactionId((String) TransactionContext.getValue("TID", (String) null));

			if (null == fileRepository.getCreateDateTime()) {
				fileRepository.setCreateDateTime(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
			}

			if (null == fileRepository.getFilePath()) {
				fileRepository.setFilePath(createRepositoryFile().getAbsolutePath());
			}

			fileRepository.setInstanceId(iGateInstance.getInstanceId());

			// Each attempt runs in its own transaction. For example, if sequence 3 already exists,
			// autoIncrease moves to 4, then 5, until a save succeeds. The loop leaves only by
			// returning or by throwing.
			while (true) {
				try {
					transactionTemplate.execute(new TransactionCallback<Object>() {
						@Override
						public Object doInTransaction(TransactionStatus status) {
							hibernateTemplate.save(fileRepository);

							return null;
						}
					});

					return;
				} catch (DataIntegrityViolationException e) {
					if (autoIncrease) {
						fileRepository.getPk()
								.setFileSequence(fileRepository.getPk()
										.getFileSequence() + 1);

					} else {
						throw e;
					}
				}
			}
		}
		// The 'R'/'S' case above always returns or throws, so only other modes reach this line.
		// The exception message is the bad mode character.
		default:
			throw new IllegalArgumentException(Character.toString(fileRepository.getPk()
					.getFileMode()));
		}
	}

	public void updateFileRepository(final FileRepository fileRepository) {
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.update(fileRepository);

				return null;
			}
		});
	}

	public void deleteFileRepository(final FileRepository fileRepository) {
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.delete(fileRepository);

				return null;
			}
		});
	}

	/**
	 * The cutoff is now minus fileProcessDuration days, formatted and cut to its first eight
	 * characters. Rows older than that are not returned.
	 */
	public List<FileRepository> getReceived() {
		String date = PatternUtils.dateFormatStandard.format(ZonedDateTime.now()
				.minusDays(fileProcessDuration)
				.toEpochSecond() * 1000L)
				.substring(0, 8);

		return (List) hibernateTemplate.findByNamedQueryAndNamedParam("fileRepository.select.recv", new String[] {
				"fileDate", "instanceId"
		}, new Object[] {
				date, iGateInstance.getInstanceId()
		});
	}

	public List<String> getSending() {
		// A single clock is read for both the date cutoff and the createDateTime parameter, so
		// both bounds come from the same time source.
		Clock clock = Clock.systemDefaultZone();

		String date = PatternUtils.dateFormatStandard.format(ZonedDateTime.now(clock)
				.minusDays(fileProcessDuration)
				.toEpochSecond() * 1000L)
				.substring(0, 8);

		return (List) hibernateTemplate.findByNamedQueryAndNamedParam("fileRepository.select.send.adapter", new String[] {
				"fileDate", "createDateTime", "instanceId"
		}, new Object[] {
				date, PatternUtils.dateFormatConverter.format(clock.millis()), iGateInstance.getInstanceId()
		});
	}

	public List<FileRepository> getSending(String adapterId, boolean isWait) {
		Clock clock = Clock.systemDefaultZone();

		String date = PatternUtils.dateFormatStandard.format(ZonedDateTime.now(clock)
				.minusDays(fileProcessDuration)
				.toEpochSecond() * 1000L)
				.substring(0, 8);

		// isWait picks between the wait and ready named queries, which take the same three
		// parameters.
		return (List) hibernateTemplate.findByNamedQueryAndNamedParam((isWait ? "fileRepository.select.send.wait" : "fileRepository.select.send.ready"), new String[] {
				"fileDate", "adapterId", "createDateTime"
		}, new Object[] {
				date, adapterId, PatternUtils.dateFormatConverter.format(clock.millis())
		});
	}

	public List<FileRepository> getSending(String fileDate, String fileName, String adapterId) {
		return (List) hibernateTemplate.findByNamedQueryAndNamedParam("fileRepository.select.send.dateNname", new String[] {
				"fileDate", "fileName", "adapterId"
		}, new Object[] {
				fileDate, fileName, adapterId
		});
	}

	/**
	 * Decides whether a file may be sent again. A missing meta, including one whose lookup fails
	 * with code EGCM0033, counts as expired. Otherwise, error files are checked against the retry
	 * count and the retry interval.
	 */
	public FileStatus checkStatus(FileRepository fileRepository) throws IGateException {
		Adapter adapter = null;
		PropertiedMeta propertiedMeta = null;

		boolean isError = false;

		try {
			// The adapter is looked up before the meta. If it fails, propertiedMeta stays null, so
			// adapter is never null whenever propertiedMeta is set below.
			adapter = adapterManager.get(fileRepository.getPk()
					.getAdapterId());

			switch (fileRepository.getPk()
					.getFileMode()) {
			case 'R':
				propertiedMeta = (null != fileRepository.getInterfaceServiceId() ? interfaceManager.get(fileRepository.getInterfaceServiceId()) : null);
				// The error status differs by mode: 'F' marks a failed received file and 'E' a
				// failed sent file.
				isError = ('F' == fileRepository.getFileStatus());
				break;
			case 'S':
				propertiedMeta = (null != fileRepository.getInterfaceServiceId() ? serviceManager.get(fileRepository.getInterfaceServiceId()) : null);
				isError = ('E' == fileRepository.getFileStatus());
				break;
			default:
				break;
			}
		} catch (IGateException e) {
			// Only EGCM0033 is absorbed. That leaves propertiedMeta null, so the file is reported
			// as expired.
			if (!"EGCM0033".equals(e.code)) {
				throw e;
			}
		}

		if (null != propertiedMeta) {
			// file.oob is true when either the meta or the adapter sets it. The meta is checked
			// first.
			boolean oob = (propertiedMeta.getProperty(FILE_OOB, false) ? true : adapter.getProperty(FILE_OOB, false));

			if (isError) {
				String propertyStr = propertiedMeta.getProperty(FILE_RETRY_COUNT, (String) null);
				if (null == propertyStr) {
					propertyStr = adapter.getProperty(FILE_RETRY_COUNT, "0");
				}

				int retryCount = Integer.parseInt(propertyStr);

				// With a retry count of 2, delivery counts 0 to 2 may still be retried, and a
				// count of 3 is expired.
				if (fileRepository.getDeliveryCount() > retryCount) {
					return new FileStatus(oob, false, true);
				}

				propertyStr = propertiedMeta.getProperty(FILE_RETRY_INTERVAL, (String) null);
				if (null == propertyStr) {
					propertyStr = adapter.getProperty(FILE_RETRY_INTERVAL, "1000");
				}

				long retryInterval = Long.parseLong(propertyStr);

				// With the default interval of 1000 ms and a last delivery at time t, a check at
				// t+400 reports retrying, and one at t+1000 or later does not.
				if (System.currentTimeMillis() < fileRepository.getLastDeliveryTimestamp()
						.getTime() + retryInterval) {
					return new FileStatus(oob, true, false);
				}
			}

			return new FileStatus(oob, false, false);
		} else {
			return new FileStatus(false, false, true);
		}
	}

	/**
	 * Claims a row for work inside one transaction. It returns the row with its new status, or
	 * null when the row may not be claimed now. The pessimistic write lock holds the row until
	 * commit, so a concurrent caller waits and then sees the status written here.
	 */
	public FileRepository activate(final FileRepositoryPK fileRepositoryPk, final boolean transmit) {
		return transactionTemplate.execute(new TransactionCallback<FileRepository>() {
			@Override
			public FileRepository doInTransaction(TransactionStatus status) {
				FileRepository fileRepositoryLocal = hibernateTemplate.load(FileRepository.class, fileRepositoryPk, LockMode.PESSIMISTIC_WRITE);

				if (transmit) {
					// The cases fall through on purpose. 'D' in mode 'S' continues into the 'E'
					// checks. 'E' in mode 'R', or a sent file that is neither expired nor
					// retrying, reaches the break and becomes 'A'. 'R' and 'W' become 'A'
					// directly.
					switch (fileRepositoryLocal.getFileStatus()) {
					case 'D':
						if ('R' == fileRepositoryLocal.getPk()
								.getFileMode()) {
							return null;
						}
					case 'E':
						if ('S' == fileRepositoryLocal.getPk()
								.getFileMode()) {
							try {
								FileStatus fileStatus = checkStatus(fileRepositoryLocal);
								if (fileStatus.expired) {
									// An expired sent file is marked 'X' in both the entity and
									// the database and is not returned.
									fileRepositoryLocal.setFileStatus('X');
									hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.short", new String[] {
											"fileStatus", "pk"
									}, new Object[] {
											fileRepositoryLocal.getFileStatus(), fileRepositoryPk
									});

									return null;
								}

								if (fileStatus.retrying) {
									return null;
								}
							} catch (IGateException e) {
								if (logger.isWarnEnabled()) {
									logger.warn(e.getMessage(), e);
								}

								return null;
							}
						}
					case 'R':
					case 'W':
						break;
					default:
						return null;
					}

					fileRepositoryLocal.setFileStatus('A');
					hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.short", new String[] {
							"fileStatus", "pk"
					}, new Object[] {
							'A', fileRepositoryPk
					});

					return fileRepositoryLocal;
				} else {
					// For the non-transmit path only 'D' and 'F' rows are claimed, by moving them
					// to 'P'. Any other status, including 'P' from an earlier claim, returns null.
					switch (fileRepositoryLocal.getFileStatus()) {
					case 'D':
					case 'F':
						fileRepositoryLocal.setFileStatus('P');
						hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.short", new String[] {
								"fileStatus", "pk"
						}, new Object[] {
								'P', fileRepositoryPk
						});

						return fileRepositoryLocal;
					default:
						return null;
					}
				}
			}
		});
	}

	public void updateLength(final FileRepository fileRepository) {
		// Each update method reads the key before the transaction. Inside it, it sets only the
		// named columns by key, so other unsaved changes on the entity are not written.
		final FileRepositoryPK fileRepositoryPk = fileRepository.getPk();

		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.length", new String[] {
						"fileLength", "pk"
				}, new Object[] {
						fileRepository.getFileLength(), fileRepositoryPk
				});

				return null;
			}
		});
	}

	public void updateOffset(final FileRepository fileRepository) {
		final FileRepositoryPK fileRepositoryPk = fileRepository.getPk();

		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// The current time is stored as lastDeliveryTimestamp together with the offset.
				// checkStatus measures the retry interval from this timestamp.
				hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.offset", new String[] {
						"fileOffset", "lastDeliveryTimestamp", "pk"
				}, new Object[] {
						fileRepository.getFileOffset(), new Timestamp(System.currentTimeMillis()), fileRepositoryPk
				});

				return null;
			}
		});
	}

	public void updateRemoteName(final FileRepository fileRepository) {
		final FileRepositoryPK fileRepositoryPk = fileRepository.getPk();

		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.remoteName", new String[] {
						"fileRemoteName", "pk"
				}, new Object[] {
						fileRepository.getFileRemoteName(), fileRepositoryPk
				});

				return null;
			}
		});
	}

	public void updateStatus(final FileRepository fileRepository, final boolean deliveryTimestamp) {
		final FileRepositoryPK fileRepositoryPk = fileRepository.getPk();

		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// deliveryTimestamp selects the middle query, which also stamps
				// lastDeliveryTimestamp. The short query writes only the status.
				if (deliveryTimestamp) {
					hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.middle", new String[] {
							"fileStatus", "lastDeliveryTimestamp", "pk"
					}, new Object[] {
							fileRepository.getFileStatus(), new Timestamp(System.currentTimeMillis()), fileRepositoryPk
					});
				} else {
					hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.short", new String[] {
							"fileStatus", "pk"
					}, new Object[] {
							fileRepository.getFileStatus(), fileRepositoryPk
					});
				}

				return null;
			}
		});
	}

	public void updateStatusWithDeliveryCount(final FileRepository fileRepository) {
		final FileRepositoryPK fileRepositoryPk = fileRepository.getPk();

		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// Takes the same parameters as the middle query. Any change to the delivery count
				// is defined inside the named query "fileRepository.update.status.full".
				hibernateTemplate.updateByNamedQueryAndNamedParam("fileRepository.update.status.full", new String[] {
						"fileStatus", "lastDeliveryTimestamp", "pk"
				}, new Object[] {
						fileRepository.getFileStatus(), new Timestamp(System.currentTimeMillis()), fileRepositoryPk
				});

				return null;
			}
		});
	}

	/**
	 * Deletes rows and their files dated before now minus fileSaveDuration days, batchSize rows
	 * per pass. Once no rows remain, it deletes the old day directories. For example, 250 matching
	 * rows with a batch size of 100 take passes of 100, 100 and 50, then a fourth, empty query.
	 */
	public void deleteRepositoryFiles(int fileSaveDuration, int batchSize) throws IOException {
		String date = PatternUtils.dateFormatStandard.format(ZonedDateTime.now()
				.minusDays(fileSaveDuration)
				.toEpochSecond() * 1000L)
				.substring(0, 8);

		while (true) {
			DetachedCriteria detachedCriteria = DetachedCriteria.forClass(FileRepository.class);
			// Only the key and the path are selected. The transformer below builds a
			// FileRepository from each pair.
			detachedCriteria.setProjection(Projections.projectionList().add(Projections.id()).add(Projections.property("filePath")));
			// Builds FileRepository objects holding the key, which is enough for deleteAll to
			// delete by id, and the path of the file to remove.
			detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
				private static final long serialVersionUID = -1008087931346251654L;

				public Object transformTuple(Object[] tuple, String[] aliases) {
					FileRepository fileRepository = new FileRepository();
					fileRepository.setPk((FileRepositoryPK) tuple[0]);
					fileRepository.setFilePath((String) tuple[1]);

					return fileRepository;
				}
			});
			detachedCriteria.add(Restrictions.in("pk.fileMode", new Object[] {
					'R', 'S'
			}));
			// fileDate is compared as a string, so the eight-character cutoff works as a date
			// limit only if stored dates use the same eight-character form.
			detachedCriteria.add(Restrictions.lt("pk.fileDate", date));
			detachedCriteria.add(Restrictions.eq("instanceId", iGateInstance.getInstanceId()));

			List<FileRepository> list = (List<FileRepository>) batchHibernateTemplate.findByCriteria(detachedCriteria, -1, batchSize);
			if (list.isEmpty()) {
				// Day directories whose names sort before the cutoff are removed. File.delete
				// removes only empty directories, so a directory that still holds files stays.
				try (Stream<Path> paths = Files.list(files.toPath())) {
					paths.filter(Files::isDirectory)
							.filter(path -> 0 < date.compareTo(path.getFileName()
									.toString()))
							.forEach(path -> path.toFile()
									.delete());
				}

				break;
			}

			// Files are deleted before their rows, and the result of each delete is not checked.
			// The rows are removed afterwards, which keeps the next query from returning this
			// batch again.
			for (FileRepository fileRepository: list) {
				(new File(fileRepository.getFilePath())).delete();
			}

			batchTransactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					batchHibernateTemplate.deleteAll(list);

					return null;
				}
			});
		}
	}

	/**
	 * Writes a begin ('B') or end ('E') log row for a transfer. At the end it also attaches the
	 * file to the adapter parameter's request data (received) or response data (sent) and passes
	 * it to the LoggingTrace activity.
	 */
	public void saveFileLog(final boolean isEnd, final AdapterParameter adapterParameter, FileRepository fileRepository, Throwable t) {
		long current = System.currentTimeMillis();

		final BatchLog fileLog = new BatchLog();
		fileLog.setPk(new LogPK(null, UUID.randomUUID()
				.toString()));

		fileLog.setTransactionId((String) TransactionContext.getValue("TID", (String) null));
		// The log code is the file mode followed by B or E, for example "SE" for the end of a
		// send.
		fileLog.setLogCode(Character.toString(fileRepository.getPk()
				.getFileMode())
				+ (isEnd ? "E" : "B"));

		fileLog.setInstanceId(iGateInstance.getInstanceId());
		fileLog.setAdapterId(adapterParameter.getAdapterId());

		Connector connector = adapterParameter.getConnector();
		if (null != connector) {
			// A connector's instance id replaces this instance's id, so the log records the
			// instance that owns the connection.
			fileLog.setInstanceId(connector.getIGateInstanceId());
			fileLog.setConnectorId(connector.getId());
		}

		fileLog.setSessionId(adapterParameter.getSessionId());
		fileLog.setRemoteAddr(adapterParameter.getRemoteAddr());
		fileLog.setInterfaceServiceId(fileRepository.getInterfaceServiceId());
		fileLog.setFileDate(fileRepository.getPk()
				.getFileDate());
		fileLog.setFileName(fileRepository.getPk()
				.getFileName());
		fileLog.setFileSequence(fileRepository.getPk()
				.getFileSequence());

		// An exception held by the adapter parameter takes priority over t. An IGateException
		// supplies its code and message; any other throwable is stored as its toString text.
		Throwable throwable = (null != adapterParameter.getException() ? adapterParameter.getException() : t);
		if (null != throwable) {
			if (throwable instanceof IGateException) {
				fileLog.setExceptionCode(((IGateException) throwable).code);
				fileLog.setExceptionMessage(throwable.getMessage());
			} else {
				fileLog.setExceptionMessage(throwable.toString());
			}
		}

		if (null != adapterParameter.getScheduledTimestamp()) {
			fileLog.setScheduledTimestamp(new Timestamp(adapterParameter.getScheduledTimestamp()
					.getTime()));
		}

		// A begin log is keyed and stamped by the request start; an end log is keyed by the
		// request end and stores both times. Missing timestamps fall back to the time at method
		// entry.
		if (!isEnd) {
			fileLog.getPk()
					.setLogDateTime(
							PatternUtils.dateFormatConverter.format(makeTimestamp(adapterParameter.getRequestStartTimestamp(), current)));

			fileLog.setStartTimestamp(makeTimestamp(adapterParameter.getRequestStartTimestamp(), current));
		} else {
			fileLog.getPk()
					.setLogDateTime(
							PatternUtils.dateFormatConverter.format(makeTimestamp(adapterParameter.getRequestEndTimestamp(), current)));

			fileLog.setStartTimestamp(makeTimestamp(adapterParameter.getRequestStartTimestamp(), current));
			fileLog.setEndTimestamp(makeTimestamp(adapterParameter.getRequestEndTimestamp(), current));
		}

		// Saves through saveFileLog are serialized on this bean, so concurrent transfers insert
		// their log rows one at a time.
		synchronized (this) {
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					hibernateTemplate.save(fileLog);

					return null;
				}
			});
		}

		if (isEnd) {
			switch (fileRepository.getPk()
					.getFileMode()) {
			case 'R': {
				Object result = adapterParameter.getRequestData();
				// The first file is stored alone, the second turns it into a LinkedList of both,
				// and later files are appended. A value of any other type is replaced by the file.
				if (result instanceof Collection) {
					((Collection<FileRepository>) result).add(fileRepository);
				} else if (result instanceof FileRepository) {
					List<FileRepository> list = new LinkedList<FileRepository>();
					list.add((FileRepository) result);
					list.add(fileRepository);

					adapterParameter.setRequestData(list);
				} else {
					adapterParameter.setRequestData(fileRepository);
				}
				break;
			}
			case 'S': {
				Object result = adapterParameter.getResponseData();
				if (result instanceof Collection) {
					((Collection<FileRepository>) result).add(fileRepository);
				} else if (result instanceof FileRepository) {
					List<FileRepository> list = new LinkedList<FileRepository>();
					list.add((FileRepository) result);
					list.add(fileRepository);

					adapterParameter.setResponseData(list);
				} else {
					adapterParameter.setResponseData(fileRepository);
				}
				break;
			}
			default:
				break;
			}

			if (loggingActivity == null) {
				try {
					loggingActivity = activityManager.getActivity("LoggingTrace");
				} catch (IGateException e) {
					if (logger.isWarnEnabled()) {
						logger.warn(e.getMessage(), e);
					}
				}
			}

			if (loggingActivity != null) {
				// The activity gets a copy of the parameter whose request data is just this file,
				// so the original parameter's collected data is untouched. Failures in the
				// activity are logged only.
				AdapterParameter logAdapterParameter = new AdapterParameter(adapterParameter);
				logAdapterParameter.setRequestData(fileRepository);

				try {
					loggingActivity.execute(new Object[] {
							('R' == fileRepository.getPk()
									.getFileMode() ? "ITR" : "STS"), logAdapterParameter, throwable
					});
				} catch (Throwable te) {
					if (logger.isWarnEnabled()) {
						logger.warn(te.getMessage(), te);
					}
				}
			}
		}
	}

	/**
	 * Uses the given date when present, otherwise the fallback time in milliseconds.
	 */
	protected Timestamp makeTimestamp(Date date, long current) {
		return new Timestamp(null != date ? date.getTime() : current);
	}

	/**
	 * Builds an interface's file date from file.date.extract, taking the interface value before
	 * the adapter's. It returns null when neither sets the property. Placeholders are answered by
	 * getFileDateProperty using the scheduled fire time.
	 */
	public String getFileDate(Interface interfaceMeta, LocalDateTime scheduledFireTime) throws IGateException {
		String datePattern = interfaceMeta.getProperty(FILE_DATE_EXTRACT, (String) null);
		if (null == datePattern) {
			datePattern = adapterManager.get(interfaceMeta.getAdapterId())
					.getProperty(FILE_DATE_EXTRACT, (String) null);
		}

		if (null != datePattern) {
			Properties properties = new Properties();
			properties.setProperty("file.date", datePattern);

			MutablePropertySources mutablePropertySources = new MutablePropertySources();
			mutablePropertySources.addFirst(new PropertySource<Interface>("file.date.src", interfaceMeta) {
				@Override
				public Object getProperty(String name) {
					return getFileDateProperty(name, interfaceMeta, scheduledFireTime);
				}
			});

			// Added first, so the raw pattern is found under "file.date" before the placeholder
			// source is asked. Placeholders in the pattern are then looked up through both sources
			// in this order.
			mutablePropertySources.addFirst(new PropertiesPropertySource("file.date.tgt", properties));

			return (new PropertySourcesPropertyResolver(new MutablePropertySources(mutablePropertySources))).getProperty("file.date");
		}

		return null;
	}

	/**
	 * Same resolution as getFileDate, with file.name.extract and getFileNameProperty. In this
	 * overload only receiveFileDate and systemDateTime resolve.
	 */
	public String getFileName(Interface interfaceMeta, LocalDateTime scheduledFireTime, String fileDate) throws IGateException {
		String filePattern = interfaceMeta.getProperty(FILE_NAME_EXTRACT, (String) null);
		if (null == filePattern) {
			filePattern = adapterManager.get(interfaceMeta.getAdapterId())
					.getProperty(FILE_NAME_EXTRACT, (String) null);
		}

		if (null != filePattern) {
			Properties properties = new Properties();
			properties.setProperty("file.name", filePattern);

			MutablePropertySources mutablePropertySources = new MutablePropertySources();
			mutablePropertySources.addFirst(new PropertySource<Interface>("file.name.src", interfaceMeta) {
				@Override
				public Object getProperty(String name) {
					return getFileNameProperty(name, interfaceMeta, scheduledFireTime, fileDate);
				}
			});

			mutablePropertySources.addFirst(new PropertiesPropertySource("file.name.tgt", properties));

			return (new PropertySourcesPropertyResolver(new MutablePropertySources(mutablePropertySources))).getProperty("file.name");
		}

		return null;
	}

	/**
	 * Unlike the extract lookups, file.dir is read only from the interface, with no adapter
	 * fallback.
	 */
	public String getFileDir(Interface interfaceMeta, LocalDateTime scheduledFireTime, String fileDate) throws IGateException {
		String filePattern = interfaceMeta.getProperty(FILE_DIR, (String) null);
		if (null != filePattern) {
			Properties properties = new Properties();
			properties.setProperty(FILE_DIR, filePattern);

			MutablePropertySources mutablePropertySources = new MutablePropertySources();
			mutablePropertySources.addFirst(new PropertySource<Interface>("file.dir.src", interfaceMeta) {
				@Override
				public Object getProperty(String name) {
					return getFileNameProperty(name, interfaceMeta, scheduledFireTime, fileDate);
				}
			});

			mutablePropertySources.addFirst(new PropertiesPropertySource("file.dir.tgt", properties));

			return (new PropertySourcesPropertyResolver(new MutablePropertySources(mutablePropertySources))).getProperty(FILE_DIR);
		}

		return null;
	}

	/**
	 * Uses file.date.send from the service, then the adapter, and finally "${receiveFileDate}",
	 * which gives the received file's date. No send date is passed, so sendFileDate placeholders
	 * do not resolve here.
	 */
	public String getFileDate(Service service, FileRepository receivedFile) throws IGateException {
		String fileName = service.getProperty(FILE_DATE_SEND, (String) null);
		if (null == fileName) {
			fileName = adapterManager.get(service.getAdapterId())
					.getProperty(FILE_DATE_SEND, "${receiveFileDate}");
		}

		Properties properties = new Properties();
		properties.setProperty("file.date", fileName);

		MutablePropertySources mutablePropertySources = new MutablePropertySources();
		mutablePropertySources.addFirst(new PropertySource<FileRepository>("file.date.src", receivedFile) {
			@Override
			public Object getProperty(String name) {
				return getFileNameProperty(name, service, receivedFile, null);
			}
		});

		mutablePropertySources.addFirst(new PropertiesPropertySource("file.date.tgt", properties));

		return (new PropertySourcesPropertyResolver(new MutablePropertySources(mutablePropertySources))).getProperty("file.date");
	}

	/**
	 * The final default "${name}" yields the received file's base name. The fileDate passed in is
	 * what answers sendFileDate placeholders.
	 */
	public String getFileName(Service service, FileRepository receivedFile, String fileDate) throws IGateException {
		String fileName = service.getProperty(FILE_NAME_SEND, (String) null);
		if (null == fileName) {
			fileName = adapterManager.get(service.getAdapterId())
					.getProperty(FILE_NAME_SEND, "${name}");
		}

		Properties properties = new Properties();
		properties.setProperty("file.name", fileName);

		MutablePropertySources mutablePropertySources = new MutablePropertySources();
		mutablePropertySources.addFirst(new PropertySource<FileRepository>("file.name.src", receivedFile) {
			@Override
			public Object getProperty(String name) {
				return getFileNameProperty(name, service, receivedFile, fileDate);
			}
		});

		mutablePropertySources.addFirst(new PropertiesPropertySource("file.name.tgt", properties));

		return (new PropertySourcesPropertyResolver(new MutablePropertySources(mutablePropertySources))).getProperty("file.name");
	}

	/**
	 * systemDate(n) shifts the scheduled time by n calendar days. businessDate(n) counts n days
	 * the interface's calendar includes. Each returns the first eight characters of the standard
	 * format, and other names return null.
	 */
	protected String getFileDateProperty(String name, Interface interfaceMeta, LocalDateTime localDateTime) {
		Matcher matcher = patternSystemDate.matcher(name);
		if (matcher.matches()) {
			if (null != matcher.group(2)) {
				localDateTime = localDateTime.plusDays(Integer.parseInt(matcher.group(2)));
			}

			return PatternUtils.dateFormatStandard.format(Date.from(localDateTime.atZone(ZoneId.systemDefault())
					.toInstant()))
					.substring(0, 8);
		}

		matcher = patternBusinessDate.matcher(name);
		if (matcher.matches()) {
			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));
				int count = (0 <= offset ? offset : -offset);

				// step day by day, counting only days included in the calendar
				for (int idx = 0; count > idx;) {
					localDateTime = localDateTime.plusDays(0 <= offset ? 1 : -1);

					CalendarBean calendarBean;
					try {
						calendarBean = calendarManager.getCalendarBean(interfaceMeta.getCalendarId());
					} catch (IGateException e) {
						if (logger.isErrorEnabled()) {
							logger.error(e.getMessage(), e);
						}
						// A calendar lookup failure is logged and rethrown unchecked, because
						// PropertySource.getProperty cannot throw IGateException.
						throw new RuntimeException(e);
					}

					if (!calendarBean.isTimeIncluded(localDateTime.toLocalDate())) {
						continue;
					}

					++idx;
				}
			}

			return PatternUtils.dateFormatStandard.format(Date.from(localDateTime.atZone(ZoneId.systemDefault())
					.toInstant()))
					.substring(0, 8);
		}

		return null;
	}

	/**
	 * Answers only receiveFileDate and systemDateTime for interface patterns. Any other name
	 * returns null.
	 */
	protected Object getFileNameProperty(String name, Interface interfaceMeta, LocalDateTime localDateTime, String fileDate) {
		Matcher matcher = patternReceiveFileDate.matcher(name);
		if (matcher.matches()) {
			// Without a file date, today's date, cut to eight characters, is used instead.
			if (null == fileDate) {
				fileDate = PatternUtils.dateFormatStandard.format(System.currentTimeMillis())
						.substring(0, 8);
			}

			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					// For an eight-character date, receiveFileDate(4,2) returns the characters at
					// indexes 4 and 5, and receiveFileDate(6) returns the last two.
					return fileDate.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return fileDate.substring(offset);
			}

			return fileDate;
		}

		matcher = patternSystemDateTime.matcher(name);
		if (matcher.matches()) {
			// The time comes from the scheduled fire time, not from the clock.
			String date = PatternUtils.dateFormatFull.format(Date.from(localDateTime.atZone(ZoneId.systemDefault())
					.toInstant()));

			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return date.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return date.substring(offset);
			}

			return date;
		}

		return null;
	}

	/**
	 * Resolves placeholders for send patterns from the received file. Names are tried in a fixed
	 * order, and an unknown name returns null.
	 */
	protected String getFileNameProperty(String name, Service service, FileRepository receivedFile, String sendFileDate) {
		Matcher matcher = patternReceiveFileDate.matcher(name);
		if (matcher.matches()) {
			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return receivedFile.getPk()
							.getFileDate()
							.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return receivedFile.getPk()
						.getFileDate()
						.substring(offset);
			}

			return receivedFile.getPk()
					.getFileDate();
		}

		// sendFileDate is recognized only when a send date is supplied. Otherwise the name falls
		// through to the later checks and ends up null.
		if (null != sendFileDate) {
			matcher = patternSendFileDate.matcher(name);
			if (matcher.matches()) {
				if (null != matcher.group(2)) {
					int offset = Integer.parseInt(matcher.group(2));

					if (null != matcher.group(4)) {
						return sendFileDate.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
					}

					return sendFileDate.substring(offset);
				}

				return sendFileDate;
			}
		}

		matcher = patternName.matcher(name);
		if (matcher.matches()) {
			String fileName = receivedFile.getPk()
					.getFileName();
			// The name is the part after the last '/'. For "in/a/report.txt" it is "report.txt",
			// and name(0,6) gives "report".
			int offset = fileName.lastIndexOf('/');
			if (0 <= offset) {
				fileName = fileName.substring(offset + 1);
			}

			if (null != matcher.group(2)) {
				offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return fileName.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return fileName.substring(offset);
			}

			return fileName;
		}

		matcher = patternDir.matcher(name);
		if (matcher.matches()) {
			String dirName = receivedFile.getPk()
					.getFileName();
			int offset = dirName.lastIndexOf('/');
			// With no '/' the directory is "." and any offset or length is ignored. For
			// "in/a/report.txt" it is "in/a".
			if (0 > offset) {
				return ".";
			}

			dirName = dirName.substring(0, offset);

			if (null != matcher.group(2)) {
				offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return dirName.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return dirName.substring(offset);
			}

			return dirName;
		}

		matcher = patternAdapter.matcher(name);
		if (matcher.matches()) {
			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return receivedFile.getPk()
							.getAdapterId()
							.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return receivedFile.getPk()
						.getAdapterId()
						.substring(offset);
			}

			return receivedFile.getPk()
					.getAdapterId();
		}

		matcher = patternSequence.matcher(name);
		if (matcher.matches()) {
			if (null != matcher.group(2)) {
				// The width zero-pads the sequence, so sequence 7 with sequence(4) becomes "0007".
				return String.format("%0" + Integer.parseInt(matcher.group(2)) + "d", receivedFile.getPk()
						.getFileSequence());
			}

			return Integer.toString(receivedFile.getPk()
					.getFileSequence());
		}

		matcher = patternSystemDateTime.matcher(name);
		if (matcher.matches()) {
			// Unlike the interface overload, the time here is the current clock time.
			String date = PatternUtils.dateFormatFull.format(System.currentTimeMillis());

			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return date.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return date.substring(offset);
			}

			return date;
		}

		matcher = patternCreatedDateTime.matcher(name);
		if (matcher.matches()) {
			String date = receivedFile.getCreateDateTime();

			// Removes the single characters at indexes 4, 7, 10, 13, 16 and 19 and stops before
			// index 23, leaving 17 characters. createDateTime must therefore be at least 23
			// characters long.
			date = date.subSequence(0, 4) + date.substring(5, 7) + date.substring(8, 10) + date.substring(11, 13) + date.substring(14, 16)
					+ date.substring(17, 19) + date.substring(20, 23);

			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return date.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return date.substring(offset);
			}

			return date;
		}

		matcher = patternReceivedDateTime.matcher(name);
		if (matcher.matches()) {
			// Formats the time of the file's last delivery, which updateOffset and the status
			// updates stamp.
			String date = PatternUtils.dateFormatFull.format(receivedFile.getLastDeliveryTimestamp());

			if (null != matcher.group(2)) {
				int offset = Integer.parseInt(matcher.group(2));

				if (null != matcher.group(4)) {
					return date.substring(offset, (offset + Integer.parseInt(matcher.group(4))));
				}

				return date.substring(offset);
			}

			return date;
		}

		// The literal names "service" and "interface" take no arguments. They return the service
		// id and the received file's interface/service id.
		if ("service".equals(name)) {
			return service.getServiceId();
		} else if ("interface".equals(name)) {
			return receivedFile.getInterfaceServiceId();
		}

		return null;
	}
}
