package com.quaredex.igate.session.file;

import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.sshd.common.file.util.BasePath;

/**
 * A path of the file repository as the SFTP view shows it: "/" lists the file dates, "/&lt;yyyyMMdd&gt;" the
 * file names of that date, and "/&lt;yyyyMMdd&gt;/&lt;name&gt;" is a repository file of the connector's adapter:
 * mode 'S' (sent by iGate) when read, mode 'R' (received by iGate) when written.
 */
public class FileRepositoryPath extends BasePath<FileRepositoryPath, FileRepositoryFileSystem> {
	/**
	 * Eight digits with no check on the date. Example: "99999999" counts as a date directory.
	 */
	private static final Pattern patternDate = Pattern.compile("\\d{8}");

	private boolean makeDirectory;

	public FileRepositoryPath(FileRepositoryFileSystem fileSystem, String root, List<String> names) {
		super(fileSystem, root, names);
	}

	/**
	 * Marks the path as a directory being made, which does not exist until it is.
	 */
	public void setMakeDirectory(boolean makeDirectory) {
		this.makeDirectory = makeDirectory;
	}

	public boolean isMakeDirectory() {
		return this.makeDirectory;
	}

	/**
	 * True for "/" and "/&lt;yyyyMMdd&gt;".
	 */
	public boolean isDirectory() {
		List<String> list = toAbsolutePath().normalize().names;
		// && binds before ||. Example: "/12345678" is a directory, while "/12345678/a.txt" and
		// "/abc" are not.
		return list.isEmpty() || 1 == list.size() && patternDate.matcher(list.get(0)).matches();
	}

	/**
	 * Returns the key a file of this path has in the repository, or null when the path is no file path or the
	 * connector's "fileRepository.mode" (both, read or write) does not allow the access.
	 */
	public FileRepositoryPK generateFileRepositoryPK(boolean write) {
		List<String> list = toAbsolutePath().normalize().names;
		FileRepositoryFileSystemProvider provider = (FileRepositoryFileSystemProvider) getFileSystem().provider();

		// Null for deeper or shallower paths, a first name that is not eight digits, or a mode the
		// connector does not allow.
		if (2 != list.size() || !patternDate.matcher(list.get(0)).matches() || !provider.isAllowed(write))
			return null;

		// Sequence 0 is not used by the provider lookup, which orders by sequence instead.
		return new FileRepositoryPK(write ? 'R' : 'S', provider.getConnector().getAdapter().getAdapterId(), list.get(0), list.get(1), 0);
	}

	/**
	 * Returns the repository file of this path with the highest sequence, or null.
	 */
	public FileRepository findFileRepository(boolean write) {
		FileRepositoryPK pk = generateFileRepositoryPK(write);

		return null == pk ? null : ((FileRepositoryFileSystemProvider) getFileSystem().provider()).findFileRepository(pk);
	}

	@Override
	public Path toRealPath(LinkOption... options) throws IOException {
		// Links are not followed and existence is not checked. The path is only made absolute and
		// normalized.
		return toAbsolutePath().normalize();
	}
}
