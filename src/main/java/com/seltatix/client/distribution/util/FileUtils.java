package com.seltatix.client.distribution.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.file.PathUtils;
import org.apache.commons.lang3.function.FailableConsumer;

//@formatter:off
/**
 * Static utilities to handle any work with files.
 */
public final class FileUtils {
	/** The logger for the {@link FileUtils}. */
	private static final Logger LOG = Logger.getLogger(FileUtils.class.getSimpleName());

	/**
	 * Dummy constructor to prevent users from create instances of this static class.
	 */
	private FileUtils() {
		super();
	}

	/**
	 * Deletes the given file or directory without throwing an exception.
	 *
	 * @param aFile
	 *            the file to delete.
	 * @return {@code true} if no error occurred while deleting, {@code false} otherwise.
	 */
	public static boolean simpleDelete(final File aFile) {
		try {
			delete(aFile);
			return true;
		} catch (final IOException e) {
			// Failures are only logged at FINE, so callers must check the result to notice them.
			LOG.log(Level.FINE, e, () -> "Could not delete file '" + aFile.toPath() + "'!");
			return false;
		}
	}

	/**
	 * Deletes the given file or directory.
	 * 
	 * @param aFile
	 *            the file or directory to delete.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void delete(final File aFile) throws IOException {
		delete(aFile.toPath());
	}

	/**
	 * Deletes the given file or directory.
	 * 
	 * @param aPath
	 *            the file or directory to delete.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void delete(final Path aPath) throws IOException {
		// Files.notExists is false when existence cannot be determined, so such paths go on to
		// deletion and fail there. For a missing path, isDirectory is always false, so the message
		// always says "file".
		if (Files.notExists(aPath)) {
			LOG.log(Level.FINE,
					() -> "Deletion of " + (isDirectory(aPath) ? "directory" : "file") + " '"
							+ aPath.toAbsolutePath() + "' not necessary since it does not exsit!");
			return;
		}
		LOG.log(Level.FINE,
				() -> "Delete " + (isDirectory(aPath) ? "directory" : "file") + " '" + aPath.toAbsolutePath() + '\'');
		// Regular files are deleted directly. Anything else is walked as a tree, which also
		// removes a symbolic link itself, because the walk does not follow links.
		if (Files.isRegularFile(aPath)) {
			Files.delete(aPath);
			return;
		}
		// Files are deleted as they are visited and each directory after its contents, so every
		// directory is already empty when Files.delete reaches it.
		deleteDir(aPath, Files::delete, Files::delete);
	}

	/**
	 * Clears a directory.
	 *
	 * @param aPath
	 *            the path of the directory to clear.
	 * @param aExcludeFile
	 *            the optional list of files not to delete.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void deleteDirContent(final Path aPath, final Path... aExcludeFile) throws IOException {
		final FailableConsumer<Path, IOException> dirProcessor = d -> {
			// The root itself is always kept. A directory that still holds an excluded file is not
			// empty, so it survives as well.
			if (!aPath.equals(d) && PathUtils.isEmptyDirectory(d)) {
				Files.delete(d);
			}
		};
		// Excluded paths are matched with Path.equals against the paths produced by the walk,
		// which are resolved from aPath. An exclusion therefore has to be written in the same
		// form, for example absolute against absolute.
		final Set<Path> exclude = aExcludeFile.length == 0 ? null : new HashSet<>(Arrays.asList(aExcludeFile));
		// Without exclusions every file is deleted, without a set lookup.
		final FailableConsumer<Path, IOException> fileProcessor = exclude == null ? Files::delete : f -> {
			if (!exclude.contains(f)) {
				Files.delete(f);
			}
		};
		deleteDir(aPath, dirProcessor, fileProcessor);
	}

	/**
	 * Delete directory.
	 *
	 * @param aPath
	 *            the path.
	 * @param aPostDirProcessor
	 *            the post directory processor.
	 * @param aFileProcessor
	 *            the file processor.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static void deleteDir(final Path aPath, final FailableConsumer<Path, IOException> aPostDirProcessor,
			final FailableConsumer<Path, IOException> aFileProcessor) throws IOException {
		Files.walkFileTree(aPath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(final Path aCurrent, final BasicFileAttributes aAttrs)
					throws IOException {
				aFileProcessor.accept(aCurrent);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(final Path aDir, final IOException aExc) throws IOException {
				// An error while listing a directory stops the whole walk and reaches the caller.
				// SimpleFileVisitor also rethrows errors from visiting a file.
				if (aExc != null) {
					throw aExc;
				}
				aPostDirProcessor.accept(aDir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the file with the given name to the file with the given destination.
	 * 
	 * @param aFrom
	 *            the source file to copy from.
	 * @param aTo
	 *            the destination file to copy to.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see Files#copy(Path, Path, java.nio.file.CopyOption...)
	 * @see BasicFileAttributes#creationTime()
	 * @see BasicFileAttributes#lastModifiedTime()
	 * @see BasicFileAttributes#lastAccessTime()
	 */
	public static void copy(final File aFrom, final File aTo) throws IOException {
		copy(aFrom.toPath(), aTo.toPath());
	}

	/**
	 * Copies the file with the given name to the file with the given destination.
	 * 
	 * @param aFrom
	 *            the source file to copy from.
	 * @param aTo
	 *            the destination file to copy to.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see Files#copy(Path, Path, java.nio.file.CopyOption...)
	 * @see BasicFileAttributes#creationTime()
	 * @see BasicFileAttributes#lastModifiedTime()
	 * @see BasicFileAttributes#lastAccessTime()
	 */
	public static void copy(final Path aFrom, final Path aTo) throws IOException {
		LOG.log(Level.FINE, "Copy file {0} to file {1}.", new Object[] { aFrom, aTo });
		// Source attributes are read before the copy, so the times applied afterwards are those of
		// the original source.
		final BasicFileAttributes fromAttr = Files.readAttributes(aFrom, BasicFileAttributes.class);
		// The existing destination's attributes are captured before it is overwritten, so its
		// original creation time can be kept.
		final BasicFileAttributes toAttr = exists(aTo) ? Files.readAttributes(aTo, BasicFileAttributes.class) : null;
		// Without REPLACE_EXISTING, an existing destination would make Files.copy throw
		// FileAlreadyExistsException.
		Files.copy(aFrom, aTo, StandardCopyOption.REPLACE_EXISTING);
		final BasicFileAttributeView toAttrView = Files.getFileAttributeView(aTo, BasicFileAttributeView.class);
		// Modified and access times come from the source. The creation time is the old
		// destination's if one existed, otherwise the source's. File systems that do not support a
		// given time ignore it.
		toAttrView.setTimes(fromAttr.lastModifiedTime(), fromAttr.lastAccessTime(),
				toAttr != null ? toAttr.creationTime() : fromAttr.creationTime());
	}

	/**
	 * Checks if two files are NOT equal. If this method returns {@code true} then {@link #equals(File, File)} returns
	 * {@code false} and vice versa.
	 * 
	 * @param aFirst
	 *            the first file to compare.
	 * @param aSecond
	 *            the second file to compare.
	 * @return {@code true} if and only if the files are NOT the same, {@code false} otherwise.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see #equals(File, File)
	 */
	public static boolean notEquals(final File aFirst, final File aSecond) throws IOException {
		return !equals(aFirst, aSecond);
	}

	/**
	 * Checks if two files are equal.
	 * 
	 * @param aFirst
	 *            the first file to compare.
	 * @param aSecond
	 *            the second file to compare.
	 * @return {@code true} if and only if the files are the same, {@code false} otherwise.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@SuppressWarnings("squid:S1142")
	public static boolean equals(final File aFirst, final File aSecond) throws IOException {
		LOG.log(Level.FINE, "Compare file {0} and file {1}.", new Object[] { aFirst.getPath(), aSecond.getPath() });
		// Comparing lengths first avoids reading files that differ in size. File.length returns 0
		// for a missing file, so a missing file only fails once it is opened below.
		if (aFirst.length() != aSecond.length()) {
			return false;
		}
		try (FileChannel inFirst = (FileChannel) Files.newByteChannel(aFirst.toPath(), StandardOpenOption.READ)) {
			try (FileChannel inSecond = (FileChannel) Files.newByteChannel(aSecond.toPath(), StandardOpenOption.READ)) {
				// 4 << 12 is 16384 bytes per chunk and file.
				ByteBuffer bufferFirst = ByteBuffer.allocate(4 << 12);
				ByteBuffer bufferSecond = ByteBuffer.allocate(4 << 12);
				for (;;) {
					int byteCount = inFirst.read(bufferFirst);
					// Both reads must return the same count. Because the lengths are equal, both
					// channels reach -1 in the same round.
					if (byteCount != inSecond.read(bufferSecond)) {
						return false;
					}
					if (byteCount == -1) {
						return true;
					}
					// compare only the bytes just read
					bufferFirst.flip();
					bufferSecond.flip();
					// compareTo compares only the bytes between position and limit, which after
					// flip are the bytes just read.
					if (bufferFirst.compareTo(bufferSecond) != 0) {
						return false;
					}
					// Resets both buffers to full capacity before the next read.
					bufferFirst.clear();
					bufferSecond.clear();
				}
			}
		}
	}

	/**
	 * Loads the file with the given name.
	 * 
	 * @param aFile
	 *            the file to load.
	 * @return a buffer containing the content of the given file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static byte[] load(final File aFile) throws IOException {
		return load(aFile.toPath());
	}

	/**
	 * Loads the file with the given name.
	 * 
	 * @param aFile
	 *            the file to load.
	 * @return a buffer containing the content of the given file.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static byte[] load(final Path aFile) throws IOException {
		try {
			// On AccessDeniedException, the user groups and the file's ACLs are logged before the
			// exception is rethrown as a plain IOException.
			return Files.readAllBytes(aFile);
		} catch (final AccessDeniedException e) {
			AclUtils.logUserGroups(Level.SEVERE);
			LOG.severe("No permission to load file '" + aFile + "'!\nACLs are:\n" + AclUtils.dumpAcls(aFile, true));
			throw new IOException("No permission to load file '" + aFile + "'!", e);
		}
	}

	/**
	 * Saves the file with the given file location.
	 * 
	 * @param aFile
	 *            the file to save.
	 * @param aContent
	 *            the content to save.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void save(final File aFile, final byte... aContent) throws IOException {
		// An existing file is not an error and is overwritten below. createNewFile throws if the
		// parent directory is missing.
		if (!aFile.createNewFile()) {
			LOG.log(Level.FINE, "file {0} already exists", aFile.getName());
		}
		try {
			// TRUNCATE_EXISTING stops shorter content from leaving old trailing bytes. SYNC makes
			// each write reach the storage device before returning.
			Files.write(aFile.toPath(), aContent, StandardOpenOption.WRITE, StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
		} catch (final AccessDeniedException e) {
			AclUtils.logUserGroups(Level.SEVERE);
			LOG.severe("No permission to save file '" + aFile + "'!\nACLs are:\n"
					+ AclUtils.dumpAcls(aFile.toPath(), true));
			throw new IOException("No permission to save file '" + aFile + "'!", e);
		}
	}

	/**
	 * Gets if the given file does not exist.
	 * 
	 * @param aPath
	 *            the path.
	 * @return {@code true} if not existing, {@code false} otherwise.
	 * @see #exists(Path)
	 */
	public static boolean notExists(final Path aPath) {
		return !exists(aPath);
	}

	/**
	 * Gets if the given file does not exist.
	 * 
	 * @param aFile
	 *            the file.
	 * @return {@code true} if not existing, {@code false} otherwise.
	 * @see #exists(File)
	 */
	public static boolean notExists(final File aFile) {
		return !exists(aFile);
	}

	/**
	 * Gets if the given file exists.
	 * 
	 * @param aPath
	 *            the path to check.
	 * @return {@code true} exists, {@code false} otherwise.
	 */
	public static boolean exists(final Path aPath) {
		// Files.exists follows symbolic links, so a dangling link counts as not existing.
		return Files.exists(aPath);
	}

	/**
	 * Gets if the given file exists.
	 * 
	 * @param aFile
	 *            the file to check.
	 * @return {@code true} exists, {@code false} otherwise.
	 */
	public static boolean exists(final File aFile) {
		return aFile.exists();
	}

	/**
	 * Gets if the given path is NOT a directory.
	 * 
	 * @param aPath
	 *            the path to check.
	 * @return {@code true} if not a directory, {@code false} otherwise.
	 * @see #isDirectory(Path)
	 */
	public static boolean isNotDirectory(final Path aPath) {
		return !isDirectory(aPath);
	}

	/**
	 * Gets if the given file is not a directory.
	 *
	 * @param aFile
	 *            the file to check.
	 * @return {@code true} if not a directory, {@code false} otherwise.
	 * @see #isDirectory(File)
	 */
	public static boolean isNotDirectory(final File aFile) {
		return !isDirectory(aFile);
	}

	/**
	 * Gets if the given path is a directory.
	 * 
	 * @param aPath
	 *            the path to check.
	 * @return {@code true} if a directory, {@code false} otherwise.
	 */
	public static boolean isDirectory(final Path aPath) {
		return Files.isDirectory(aPath);
	}

	/**
	 * Gets if the given file is a directory.
	 *
	 * @param aFile
	 *            the file to check.
	 * @return {@code true} if a directory, {@code false} otherwise.
	 */
	public static boolean isDirectory(final File aFile) {
		return aFile.isDirectory();
	}
}
//@formatter:on
