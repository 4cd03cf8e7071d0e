/*
 * Maps a two-level virtual tree onto file-repository rows. The root lists the distinct file dates,
 * a date directory lists the distinct file names for that date, and a file resolves to the
 * filesystem path stored in its row. Every Hibernate query passes through restrict, which pins the
 * connector's adapter and, depending on the connector's fileRepository.mode, a single file mode.
 * Channel, attribute and access calls first resolve the virtual path through toRealPath and then
 * delegate to java.nio.file.Files. All other operations either do nothing or throw
 * UnsupportedOperationException.
 */
package com.quaredex.igate.session.file;

import com.quaredex.igate.connector.socket.ServerSocketConnector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.util.FileUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * Provider of the SFTP view of the file repository ({@link FileRepositoryPath}). Directories are virtual
 * and take the attributes of the instance home; a file reads, writes and takes its attributes from the file
 * the repository keeps for it. Renames, copies and file stores are not supported.
 */
public class FileRepositoryFileSystemProvider extends FileSystemProvider {
	/**
	 * Supplies the adapter id and the fileRepository.mode property. Both are read on every query,
	 * not cached here.
	 */
	private final ServerSocketConnector connector;

	private final HibernateTemplate hibernateTemplate;

	public FileRepositoryFileSystemProvider(ServerSocketConnector connector) {
		this.connector = connector;
		// Looks up the logTemplate bean at construction, so the application context must already
		// be available when the provider is created.
		this.hibernateTemplate = (HibernateTemplate) Context.getApplicationContext().getBean("logTemplate");
	}

	public ServerSocketConnector getConnector() {
		return this.connector;
	}

	/**
	 * Whether the connector's "fileRepository.mode" (both, read, write; default both) allows reading or
	 * writing.
	 */
	public boolean isAllowed(boolean write) {
		// Example: with mode "read", isAllowed(false) is true and isAllowed(true) is false. Any
		// value other than both, read or write allows neither direction.
		String mode = this.connector.getProperty("fileRepository.mode", "both");
		return "both".equals(mode) || (write ? "write" : "read").equals(mode);
	}

	/**
	 * Returns the file of the key's mode, adapter, date and name with the highest sequence, or null.
	 */
	public FileRepository findFileRepository(FileRepositoryPK pk) {
		// The date restriction is added only when the key carries a date. The mode and name
		// conditions are combined with those from restrict, so a key whose mode is filtered out by
		// restrict finds nothing.
		DetachedCriteria criteria = restrict(DetachedCriteria.forClass(FileRepository.class), pk.getFileDate());
		criteria.add(Restrictions.eq("pk.fileMode", pk.getFileMode()));
		criteria.add(Restrictions.eq("pk.fileName", pk.getFileName()));
		criteria.addOrder(Order.desc("pk.fileSequence"));

		// Offset 0 with a maximum of 1 returns only the highest-sequence row. An empty result
		// yields null.
		List<?> list = this.hibernateTemplate.findByCriteria(criteria, 0, 1);
		return list.isEmpty() ? null : (FileRepository) list.get(0);
	}

	private DetachedCriteria restrict(DetachedCriteria criteria, String fileDate) {
		// Every query is limited to this connector's adapter, so rows that belong to other
		// adapters never show up.
		criteria.add(Restrictions.eq("pk.adapterId", this.connector.getAdapter().getAdapterId()));
		// A null date leaves all dates visible; the root listing relies on this.
		if (null != fileDate)
			criteria.add(Restrictions.eq("pk.fileDate", fileDate));

		// Only the modes the connector allows are shown.
		if (!isAllowed(true))
			criteria.add(Restrictions.eq("pk.fileMode", 'S'));
		else if (!isAllowed(false))
			criteria.add(Restrictions.eq("pk.fileMode", 'R'));

		// Returns the same criteria object after adding the conditions to it, so callers can keep
		// chaining restrictions.
		return criteria;
	}

	private FileRepository findFile(Path path) {
		FileRepositoryPath p = (FileRepositoryPath) path;
		// The lookup with false is tried first; the lookup with true runs only when the first one
		// returns null.
		FileRepository fileRepository = p.findFileRepository(false);
		return null != fileRepository ? fileRepository : p.findFileRepository(true);
	}

	/**
	 * The real path behind a virtual one: the instance home for a directory, the repository's file for a
	 * file.
	 */
	private Path toRealPath(Path path) throws IOException {
		FileRepositoryPath p = (FileRepositoryPath) path;
		// A path marked as a directory being made resolves to nothing, so checkAccess and
		// readAttributes report it as missing.
		if (p.isMakeDirectory())
			throw new NoSuchFileException(path.toString());
		// Every virtual directory, the root included, resolves to igate.home, or to the working
		// directory when that property is unset.
		if (p.isDirectory())
			return Paths.get(System.getProperty("igate.home", "."));

		FileRepository fileRepository = findFile(path);
		if (null == fileRepository)
			throw new NoSuchFileException(path.toString());

		// The row's stored path is used exactly as it is, without any check that the file is still
		// present.
		return Paths.get(fileRepository.getFilePath());
	}

	@Override
	public String getScheme() {
		return "igatefr";
	}

	@Override
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
		throw new UnsupportedOperationException("newFileSystem");
	}

	@Override
	public FileSystem getFileSystem(URI uri) {
		throw new UnsupportedOperationException("getFileSystem");
	}

	@Override
	public Path getPath(URI uri) {
		throw new UnsupportedOperationException("getPath");
	}

	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
		// The open options apply to the real file. A path with no repository row fails in
		// toRealPath with NoSuchFileException, so only files that already have a row can be
		// opened.
		return Files.newByteChannel(toRealPath(path), options, attrs);
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
		// Normalizing first means a path such as "/D/." is counted as one name level.
		FileRepositoryPath path = (FileRepositoryPath) dir.toAbsolutePath().normalize();
		if (!path.isDirectory())
			throw new NoSuchFileException(dir.toString());

		// The root lists the dates, a date its file names.
		boolean root = 0 == path.getNameCount();
		// At the root no date is restricted and dates are projected. Example: for "/D" the name
		// count is 1, so the query lists the distinct file names whose date is "D".
		DetachedCriteria criteria = restrict(DetachedCriteria.forClass(FileRepository.class), root ? null : path.getFileName().toString());
		criteria.setProjection(Projections.distinct(Projections.property(root ? "pk.fileDate" : "pk.fileName")));

		List<Path> entries = new ArrayList<>();
		// The TreeSet sorts the names ascending and removes duplicates. Each value is cast to
		// String, so the projected column must hold text.
		for (Object name : new TreeSet<Object>(this.hibernateTemplate.findByCriteria(criteria))) {
			// Entries are resolved against the caller's dir, not the normalized path, so they keep
			// the form the caller used.
			Path entry = dir.resolve((String) name);
			if (filter.accept(entry))
				entries.add(entry);
		}

		// The listing is fully built before the stream is returned, so iterating never queries the
		// database and close has nothing to release.
		return new DirectoryStream<Path>() {
			@Override
			public Iterator<Path> iterator() {
				return entries.iterator();
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * Only a date directory being made can be made; it exists as soon as files have that date.
	 */
	@Override
	public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
		FileRepositoryPath path = (FileRepositoryPath) dir;
		// The call passes, with nothing stored, only for a date-level directory flagged as being
		// made. Any other path, including the root, gets AccessDeniedException.
		if (!path.isMakeDirectory() || !path.isDirectory() || 0 == path.toAbsolutePath().normalize().getNameCount())
			throw new AccessDeniedException(dir.toString());
	}

	/**
	 * Deletes a written file with its repository entry; an empty directory needs no deleting.
	 */
	@Override
	public void delete(Path path) throws IOException {
		FileRepositoryPath p = (FileRepositoryPath) path;
		if (p.isDirectory()) {
			// The listing applies the same mode restriction, so files hidden by the mode do not
			// count toward a non-empty directory.
			try (DirectoryStream<Path> stream = newDirectoryStream(path, entry -> true)) {
				if (stream.iterator().hasNext())
					throw new DirectoryNotEmptyException(path.toString());
			}
			return;
		}

		// Only the lookup with true is used here, with no fallback to false.
		FileRepository fileRepository = p.findFileRepository(true);
		if (null == fileRepository)
			throw new NoSuchFileException(path.toString());

		// The repository entry is removed before the physical file. If the file deletion fails,
		// the entry is already gone.
		FileUtils.SINGLETON.deleteFileRepository(fileRepository);
		Files.deleteIfExists(Paths.get(fileRepository.getFilePath()));
	}

	@Override
	public void copy(Path source, Path target, CopyOption... options) throws IOException {
		throw new UnsupportedOperationException("copy");
	}

	@Override
	public void move(Path source, Path target, CopyOption... options) throws IOException {
		throw new UnsupportedOperationException("move");
	}

	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException {
		// Compares normalized absolute paths only; no repository lookup is made.
		return path.toAbsolutePath().normalize().equals(path2.toAbsolutePath().normalize());
	}

	@Override
	public boolean isHidden(Path path) throws IOException {
		return false;
	}

	@Override
	public FileStore getFileStore(Path path) throws IOException {
		throw new UnsupportedOperationException("getFileStore");
	}

	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException {
		// The access modes are not examined. The call fails only when toRealPath cannot resolve
		// the path.
		toRealPath(path);
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
		// No attribute view is offered, so callers that ask for a view receive null.
		return null;
	}

	@Override
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
		// Directories report the attributes of the igate.home directory, and files report those of
		// their stored file.
		return Files.readAttributes(toRealPath(path), type, options);
	}

	@Override
	public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
		return Files.readAttributes(toRealPath(path), attributes, options);
	}

	/**
	 * Sets the attribute on a file; directories keep theirs.
	 */
	@Override
	public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
		// A directory is skipped silently because it has no file of its own to change.
		if (!((FileRepositoryPath) path).isDirectory())
			Files.setAttribute(toRealPath(path), attribute, value, options);
	}
}
