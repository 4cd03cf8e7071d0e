/*
 * SSHD base file system whose paths are FileRepositoryPath objects. Its own state is an open flag;
 * it reports a single "unix" attribute view and offers no user principal lookup.
 */
package com.quaredex.igate.session.file;

import java.io.IOException;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.common.file.util.BaseFileSystem;

public class FileRepositoryFileSystem extends BaseFileSystem<FileRepositoryPath> {
	private final AtomicBoolean open = new AtomicBoolean(true);

	public FileRepositoryFileSystem(FileSystemProvider fileSystemProvider) {
		super(fileSystemProvider);
	}

	@Override
	public void close() throws IOException {
		// Closing only clears the flag, so isOpen returns false afterwards, and a repeated close
		// has no further effect.
		this.open.getAndSet(false);
	}

	@Override
	public boolean isOpen() {
		return this.open.get();
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		return Collections.singleton("unix");
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		throw new UnsupportedOperationException("getUserPrincipalLookupService() N/A");
	}

	@Override
	protected FileRepositoryPath create(String root, List<String> names) {
		return new FileRepositoryPath(this, root, names);
	}
}
