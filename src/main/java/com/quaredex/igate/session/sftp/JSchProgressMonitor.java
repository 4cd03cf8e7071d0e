package com.quaredex.igate.session.sftp;

import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.util.FileUtils;
import com.jcraft.jsch.SftpProgressMonitor;

/**
 * sFTP 전송 상태를 처리하는 모니터
 * 
 * @see com.jcraft.jsch.SftpProgressMonitor
 */
public class JSchProgressMonitor implements SftpProgressMonitor {

	/** 파일 레퍼지토리 */
	protected final FileRepository fileRepository;

	/** 기록 시점 */
	private long timestamp;

	/**
	 * 생성자
	 * 
	 * @param fileRepository   파일 레퍼지토리
	 */
	public JSchProgressMonitor(final FileRepository fileRepository) {
		this.fileRepository = fileRepository;
	}

	/* @see com.jcraft.jsch.SftpProgressMonitor#init(int, java.lang.String, java.lang.String, long) */
	@Override
	public void init(final int op, final String src, final String dest, final long max) {
		this.timestamp = System.currentTimeMillis();

		// 수신 상태이라면?
		if ('R' == this.fileRepository.getPk().getFileMode()) {
			// Only receive mode takes the total length from JSch's reported size.
			this.fileRepository.setFileLength(max);
			FileUtils.SINGLETON.updateLength(this.fileRepository);
		}

		// Restarts at zero so count() sums only this transfer's bytes.
		this.fileRepository.setFileOffset(0);
	}

	/* @see com.jcraft.jsch.SftpProgressMonitor#count(long) */
	@Override
	public boolean count(final long count) {
		// 전송한 길이를 누적함
		this.fileRepository.setFileOffset(this.fileRepository.getFileOffset() + count);

		long now = System.currentTimeMillis();

		// 기록 시점으로부터 1초가 지났다면
		if (this.timestamp + 1000 <= now) {
			// Persists the offset at most once per second, not per chunk.
			FileUtils.SINGLETON.updateOffset(this.fileRepository);
			this.timestamp = now;
		}

		// Returning false makes JSch cancel the transfer, so it always continues.
		return true;
	}

	/* @see com.jcraft.jsch.SftpProgressMonitor#end() */
	@Override
	public void end() {
		// 별도 처리 없음
	}

}
