/*
 * Spring service for FileRepository log records that wires in FileRepositoryRepository and exposes
 * its two status transitions. Each transition runs under the logTransaction transaction manager,
 * so the status read and the conditional update inside the repository share one transaction.
 */
package com.quaredex.igate.imanager.filerepository;

import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.imanager.service.LogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileRepositoryService extends LogService<FileRepositoryPK, FileRepository> {

	@Autowired
	public void setFileRepositoryRepository(FileRepositoryRepository fileRepositoryRepository) {
		this.setRepository(fileRepositoryRepository);
	}

	@Transactional(value = "logTransaction")
	public int updateReady(FileRepository entity) {
		return ((FileRepositoryRepository) repository).updateReady(entity);
	}

	@Transactional(value = "logTransaction")
	public int updateCancel(FileRepository entity) {
		return ((FileRepositoryRepository) repository).updateCancel(entity);
	}
}
