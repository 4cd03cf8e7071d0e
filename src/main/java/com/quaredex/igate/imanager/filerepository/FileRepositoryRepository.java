/*
 * Reads and updates FileRepository log records. Search adds a createDateTime range on top of the
 * inherited filters. The two transitions load the stored record and check its file mode and
 * status, and only then run a named update query, returning that query's row count, or 0 when the
 * status does not qualify.
 */
package com.quaredex.igate.imanager.filerepository;

import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.repository.LogRepository;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class FileRepositoryRepository extends LogRepository<FileRepositoryPK, FileRepository> {
	public FileRepositoryRepository() {
		super(FileRepository.class);
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, FileRepository entity) {
		super.setWhereCriteria(criteria, entity);

		if (null != entity.getFromCreateDateTime()) {
			// The lower bound is inclusive and is formatted with the same converter as the upper
			// bound.
			criteria.add(Restrictions.ge("createDateTime", PatternUtils.dateFormatConverter.format(entity.getFromCreateDateTime())));
		}
		if (null != entity.getToCreateDateTime()) {
			// Widen the upper bound to the end of the given minute or second
			long timeInMills = entity.getToCreateDateTime().getTime();
			// Example: 12:30:00.000 falls on a whole minute, so 59999 ms are added and the bound
			// becomes 12:30:59.999. 12:30:15.000 falls on a whole second and gets 999 ms, giving
			// 12:30:15.999. 12:30:15.250 is left unchanged. The resulting bound is exclusive.
			long sec1 = timeInMills % 60000L;

			if (0 == sec1) {
				timeInMills += 0x0000EA5F;
			} else {
				long sec2 = sec1 % 1000L;

				if (0 == sec2) {
					timeInMills += 0x000003E7;
				}
			}
			criteria.add(Restrictions.lt("createDateTime", PatternUtils.dateFormatConverter.format(timeInMills)));
		}
	}

	public int updateReady(FileRepository entity) {
		FileRepository fileRepository = (FileRepository) dao.get(entity.getPk());

		// Mode 'S' accepts statuses X, C, D and S, and every other mode accepts X, C and H; both
		// branches run the same ready query with the caller's key.
		if (fileRepository.getPk().getFileMode() == 'S') {
			if (fileRepository.getFileStatus() == 'X' || fileRepository.getFileStatus() == 'C' || fileRepository.getFileStatus() == 'D'
					|| fileRepository.getFileStatus() == 'S') {
				return dao.updateByNamedQueryAndNamedParam("fileRepository.update.status.ready", new String[] { "pk" }, new Object[] { entity.getPk() });
			}
		} else {
			if (fileRepository.getFileStatus() == 'X' || fileRepository.getFileStatus() == 'C' || fileRepository.getFileStatus() == 'H') {
				return dao.updateByNamedQueryAndNamedParam("fileRepository.update.status.ready", new String[] { "pk" }, new Object[] { entity.getPk() });
			}
		}

		return 0;
	}

	public int updateCancel(FileRepository entity) {
		FileRepository fileRepository = (FileRepository) dao.get(entity.getPk());

		// Cancel uses a separate named query per mode: mode 'S' cancels from R, W or E, and every
		// other mode cancels from A, E or F.
		if (fileRepository.getPk().getFileMode() == 'S') {
			if (fileRepository.getFileStatus() == 'R' || fileRepository.getFileStatus() == 'W' || fileRepository.getFileStatus() == 'E') {
				return dao.updateByNamedQueryAndNamedParam("fileRepository.update.status.cancel.s", new String[] { "pk" }, new Object[] { entity.getPk() });
			}
		} else {
			if (fileRepository.getFileStatus() == 'A' || fileRepository.getFileStatus() == 'E' || fileRepository.getFileStatus() == 'F') {
				return dao.updateByNamedQueryAndNamedParam("fileRepository.update.status.cancel.r", new String[] { "pk" }, new Object[] { entity.getPk() });
			}
		}

		return 0;
	}
}
