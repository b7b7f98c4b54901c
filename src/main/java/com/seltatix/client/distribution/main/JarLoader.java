package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.main.config.LauncherConfig;
import com.seltatix.client.distribution.util.DownloadUtils;
import com.seltatix.client.distribution.util.FileUtils;
import com.seltatix.client.distribution.util.HttpHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Load jar files from the configured codebase and the installation directory.
 * 
 * Allows checking, updating and validating jar files.
 */
public final class JarLoader {

	private static final Logger LOG = Logger.getLogger(JarLoader.class.getSimpleName());

	private final String codebase;
	private final Path installationDir;
	private final ForkJoinPool threadPool;
	private boolean forceUpdate;
	private X509Certificate certificate;

	/**
	 * Construct loader.
	 * 
	 * @param aCodebase Codebase for remote loading.
	 * @param aInstallationDir Installation directory for loaded jars.
	 */
	public JarLoader(final String aCodebase, final Path aInstallationDir) {
		super();
		// Artifact paths are appended directly, so the codebase must end with a slash.
		codebase = StringUtils.appendIfMissing(aCodebase, "/");
		installationDir = aInstallationDir;
		installationDir.toFile().mkdirs();
		// The pool is capped at eight workers, or fewer on smaller machines.
		threadPool = new ForkJoinPool(Math.min(Runtime.getRuntime().availableProcessors(), 8));
	}

	/**
	 * Check if the given jar files needs to be downloaded.
	 * 
	 * Unless a forced update is requested, a jar with a version not containing 'SNAPSHOT' is never updated!
	 * Otherwise snapshot jars are checked by comparing local file properties
	 * with the remote ones.
	 * 
	 * @param aJar The jar file to check.
	 * @return The action needed to bring the jar file up to date.
	 */
	public JarAction checkForUpdate(final Jar aJar) {
		if (isForceUpdate()) {
			return JarAction.DOWNLOAD;
		}
		// A versioned jar without 'SNAPSHOT' causes no remote request at all.
		if (aJar.hasVersion() && aJar.isNoSnapshotVersion()) {
			return JarAction.NONE;
		}
		final HttpHeader localHeader = new HttpHeader(aJar.getModification(), aJar.getLength());
		// The compressed artifact is tried first. Only when its header can't be read is the plain
		// jar checked, and a mismatch there requests the uncompressed download.
		HttpHeader remoteHeader = getHttpHeader(aJar.getCompressedArtifactPath());
		if (remoteHeader != null) {
			return Objects.equals(localHeader, remoteHeader) ? JarAction.NONE : JarAction.DOWNLOAD;
		}
		remoteHeader = getHttpHeader(aJar.getArtifactPath());
		if (remoteHeader != null) {
			return Objects.equals(localHeader, remoteHeader) ? JarAction.NONE : JarAction.DOWNLOAD_UNCOMPRESSED;
		}
		// When neither artifact answers a header request, the jar is reported missing rather than
		// treated as current.
		throw new IllegalStateException("Jar '" + aJar.getFullName() + "' does not exist!");
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(final boolean aValue) {
		forceUpdate = aValue;
	}

	private HttpHeader getHttpHeader(final String aJarName) {
		try {
			// Any IOException, including a malformed URL, becomes null, which callers read as
			// "artifact unavailable".
			return DownloadUtils.getHeader(new URL(codebase + aJarName));
		} catch (final IOException e) {
			return null;
		}
	}

	/**
	 * Update installation directory to the new list of jar files.
	 * 
	 * @param aExisting currently available jars.
	 * @param aNew jars of updated installation setup.
	 */
	public void update(final List<Jar> aExisting, final List<Jar> aNew) {
		final ProgressSplash splash = ProgressSplash.getInstance();
		splash.addSteps(aNew.size() * 2);
		// This is a working copy. Matched jars are removed from it, so what remains afterwards are
		// the obsolete local jars.
		final List<Jar> existing = new ArrayList<>(aExisting);
		final Map<Jar, JarAction> toDownload = new HashMap<>(aNew.size());
		for (final Jar current : aNew) {
			// Jars match by full name and path only, not by version or modification data.
			final Jar found =
					existing
					.stream()
					.filter(aJar -> equals(aJar, current))
					.findAny()
					.orElse(null);
			if (found == null) {
				toDownload.put(current, JarAction.DOWNLOAD);
			} else if (isInvalid(found)) {
				toDownload.put(current, JarAction.DOWNLOAD);
				existing.remove(found);
			} else {
				existing.remove(found);
				// The new entry keeps the installed file's metadata in case no download replaces
				// it.
				current.setModification(found.getModification());
				current.setLength(found.getLength());
				// Only snapshot, unversioned or forced jars cost a remote header request.
				if (found.isSnapshotVersion() || found.hasNoVersion() || isForceUpdate()) {
					final JarAction action = checkForUpdate(found);
					if (action != JarAction.NONE) {
						toDownload.put(current, action);
					}
				}
			}
			splash.addProgress();
		}
		// Worked count: 10 new jars, 2 to download and 1 obsolete give 20+6+1 = 27 steps. Progress
		// is 10 in the loop, 8 here, 4 per download and 1 at the end, also 27.
		splash.addSteps(toDownload.size() * 3 + existing.size());
		splash.addProgress(aNew.size() - toDownload.size());
		// Running the parallel stream inside threadPool keeps the downloads on its at most eight
		// workers. join waits for all of them and rethrows a failed download unchecked.
		threadPool
		.submit(() -> toDownload
				.entrySet()
				.parallelStream()
				.forEach(aJar -> download(aJar.getKey(), aJar.getValue()))
				)
		.join();
		// Obsolete jars are deleted only on a client OS, but their progress is counted either way.
		if (SystemInfo.getInstance().isClientOS()) {
			existing
			.parallelStream()
			.map(aJar -> installationDir.resolve(aJar.toFilePath()).toFile())
			.forEach(FileUtils::simpleDelete);
		}
		splash.addProgress(existing.size());
	}

	/**
	 * Update installation directory to the new list of snapshot jars.
	 * 
	 * @param aJarList Jars of updated installation setup.
	 * @return True if the number of checked snapshot jars differs from the number of jars left to validate.
	 */
	public boolean updateSnapshots(final List<Jar> aJarList) {
		final ProgressSplash splash = ProgressSplash.getInstance();
		splash.addSteps(aJarList.size() * 2 + 1);
		final Map<Jar, JarAction> checkedJars =
				aJarList
				.parallelStream()
				.filter(this::isSnapshot)
				.collect(Collectors.toConcurrentMap(aJar -> aJar, this::checkForUpdate));
		final Map<Jar, JarAction> toDownload =
				checkedJars
				.entrySet()
				.stream()
				.filter(aEntry -> aEntry.getValue() != JarAction.NONE)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		splash.addSteps(toDownload.size() * 3);
		splash.addProgress(aJarList.size());
		final List<Jar> toValidate = new ArrayList<>(aJarList);
		threadPool
		.submit(() -> toDownload
				.entrySet()
				.parallelStream()
				.forEach(aEntry -> download(aEntry.getKey(), aEntry.getValue()))
				)
		.join();
		// Downloaded jars were already verified by download0, so only the rest are revalidated.
		toValidate.removeAll(toDownload.keySet());
		if (LauncherConfig.getInstance().isValidateExistingJarsEnabled()) {
			validate(toValidate);
		} else {
			LOG.info(() -> "Validation of " + toValidate.size() + " existing jars disabled");
			splash.addProgress(toValidate.size());
		}
		splash.addProgress();
		// For example, 5 jars with 2 snapshots and 1 download compare 2 against 4 and return true.
		return checkedJars.size() != toValidate.size();
	}

	private void validate(final List<Jar> aJars) {
		LOG.finest(() -> "Validating " + aJars.size() + " existing jar files...");
		final List<Jar> invalid =
				threadPool
				.submit(() -> aJars.parallelStream().filter(j -> isInvalid(j, true)).collect(Collectors.toList()))
				.join();
		LOG.finest(() -> "Validation detects " + invalid.size() + " invalid jar files to download again");
		ProgressSplash.getInstance().addSteps(invalid.size() * 3);
		ProgressSplash.getInstance().addProgress(aJars.size() - invalid.size());
		threadPool
		.submit(() -> invalid.parallelStream().forEach(this::download))
		.join();
	}

	private boolean isSnapshot(final Jar aJar) {
		ProgressSplash.getInstance().addProgress();
		return aJar.isSnapshotVersion() || aJar.hasNoVersion();
	}

	/**
	 * Load application jar file.
	 * 
	 * @param aJar Application jar to get.
	 * @return Content of the jar file.
	 */
	public byte[] load(final Jar aJar) {
		try {
			return FileUtils.load(getFile(aJar));
		} catch (final IOException e) {
			throw new IllegalStateException("Could not load application jar '" + aJar.getFullName() + "'!", e);
		}
	}

	/**
	 * Filter out given jars missing from installation directory.
	 * 
	 * @param aToFilter Jar files to filter.
	 * @return List of given jars only containing jars existing in installation directory.
	 */
	public List<Jar> filterMissing(final List<Jar> aToFilter) {
		LOG.finest(() -> "Filtering missing jars from " + aToFilter.size() + " jars");
		return aToFilter.stream().filter(this::exists).collect(Collectors.toList());
	}

	/**
	 * All given jars do already exists in current local installation directory.
	 * 
	 * @param aJars Jars to check availability of.
	 * @return True if all given jars are already existing in installation directory.
	 */
	public boolean existsAll(final Collection<Jar> aJars) {
		final long fileCount = aJars.stream().filter(this::exists).count();
		LOG.finest(() -> "Jars to check: " + aJars.size() + " / existing jars :" + fileCount);
		return fileCount == aJars.size();
	}

	/**
	 * At least one of the given jars does not yet exists in current local installation directory.
	 * 
	 * @param aJars Jars to check existence of.
	 * @return True if at least one of given jars does not yet exists in installation directory.
	 */
	public boolean notExistsAny(final Collection<Jar> aJars) {
		return !existsAll(aJars);
	}

	/**
	 * The given jar did already exists in current local installation directory.
	 * 
	 * @param aJar Jar to check availability of.
	 * @return True if given jar is already existing in installation directory.
	 */
	public boolean exists(final Jar aJar) {
		return FileUtils.exists(toPath(aJar));
	}

	/**
	 * The given jar does not yet exists in current local installation directory.
	 * 
	 * @param aJar Jar to check existence of.
	 * @return True if given jar does not yet exists in installation directory.
	 */
	public boolean notExists(final Jar aJar) {
		return !exists(aJar);
	}

	/**
	 * Remove all files in the installation directory not included in given filter.
	 * 
	 * @param aExcludeFilter Jars to keep.
	 */
	public void deleteExistingJarFiles(final Set<Jar> aExcludeFilter) {
		// This deletes every regular file at any depth whose relative path isn't in the filter,
		// not only jars.
		getExistingJarFiles(aExcludeFilter)
		.parallelStream()
		.map(Path::toFile)
		.forEach(FileUtils::simpleDelete);
	}

	private Collection<Path> getExistingJarFiles(final Set<Jar> aExcludeFilter) {
		// Filter paths are compared with paths relativized to installationDir, so toFilePath must
		// produce the same relative form.
		final Set<Path> exclude = aExcludeFilter.stream().map(Jar::toFilePath).collect(Collectors.toSet());
		final List<Path> result = new ArrayList<>(300);
		try {
			Files.walkFileTree(installationDir, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(final Path aCurrent, final BasicFileAttributes aAttrs) throws IOException {
					if (!exclude.contains(installationDir.relativize(aCurrent))) {
						result.add(aCurrent);
					}
					return FileVisitResult.CONTINUE;
				}

			});
		} catch (final IOException e) {
			LOG.log(Level.SEVERE, e, () -> "Could not detect jar files in directory '" + installationDir + "'!");
		}
		return result;
	}

	/**
	 * Update given jar to the modification date and size of local installed file.
	 * 
	 * @param aJar Jar to update.
	 * @return True if an update of modification information has been done. False if
	 * 			local version of given jar does not yet exist.
	 */
	public boolean updateModificationToLocal(final Jar aJar) {
		final File file = toPath(aJar).toFile();
		if (FileUtils.exists(file)) {
			aJar.updateModification(new HttpHeader(file));
			return true;
		}
		return false;
	}

	private Path toPath(final Jar aJar) {
		return installationDir.resolve(aJar.toFilePath());
	}

	/**
	 * Use the given jar to get the certificate for all jar loading operations.
	 * 
	 * @param aJar The jar to retrieve first certificate from
	 */
	public void useCertificate(final Jar aJar) {
		// Passing null clears the pinned certificate, and verify then uses each jar's own first
		// certificate.
		certificate = aJar != null ? JarVerifier.getFirstCertificate(getFile(aJar)) : null;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	private boolean equals(final Jar aFirst, final Jar aSecond) {
		return StringUtils.equals(aFirst.getFullName(), aSecond.getFullName())
				&& StringUtils.equals(aFirst.getPath(), aSecond.getPath());
	}

	private File getFile(final Jar aJar) {
		return new File(getDir(aJar), aJar.getFullName());
	}

	private File getDir(final Jar aJar) {
		// This creates the directory as a side effect, even for lookups such as verify and load.
		final File dir = installationDir.resolve(aJar.getPath()).toFile();
		dir.mkdirs();
		return dir;
	}

	/**
	 * Download the configured compressed jar file containing the correct artifact.
	 * 
	 * @param aJar Jar to download.
	 */
	public void download(final Jar aJar) {
		download(aJar, JarAction.DOWNLOAD);
	}

	/**
	 * Download the configured compressed jar file containing the correct artifact to the given destination
	 * file.
	 * 
	 * @param aJar Jar to download.
	 * @param aDestFile Destination file to store jar to.
	 */
	public void download(final Jar aJar, final File aDestFile) {
		download(aJar, aDestFile, true);
	}

	/**
	 * Download the configured compressed jar file containing the correct artifact to the given destination file
	 * and increase progress bar if aProgress is true.
	 * 
	 * @param aJar Jar to download.
	 * @param aDestFile Destination file to store jar to.
	 * @param aProgress Increases progress bar by 4 steps for each downloaded jar.
	 */
	public void download(final Jar aJar, final File aDestFile, final boolean aProgress) {
		download(aJar, JarAction.DOWNLOAD, aProgress, aDestFile);
	}

	private void download(final Jar aJar, final JarAction aAction) {
		download(aJar, aAction, true);
	}

	private void download(final Jar aJar, final JarAction aAction, final boolean aProgress) {
		download(aJar, aAction, aProgress, new File(getDir(aJar), aJar.getFullName()));
	}

	private void download(final Jar aJar, final JarAction aAction, final boolean aProgress, final File aDestFile) {
		download0(aJar, aAction, aDestFile);
		if (aProgress) {
			// Four steps per jar; update reserves three per download plus one from its initial two
			// per jar.
			ProgressSplash.getInstance().addProgress(4);
		}
	}

	private void download0(final Jar aJar, final JarAction aAction, final File aDestFile) {
		// Only DOWNLOAD tries the compressed artifact. DOWNLOAD_UNCOMPRESSED goes straight to the
		// plain jar.
		if (aAction == JarAction.DOWNLOAD) {
			// Each format is tried with caches enabled and then disabled, so a cached copy that
			// fails verification gets one uncached retry.
			if (onNotBlankVerifyDownload(aJar.getCompressedName(),
					() -> downloadCompressed(aJar, aDestFile, true),
					() -> downloadCompressed(aJar, aDestFile, false))) {
				return;
			}
		}
		// This is reached when the compressed name is blank or both compressed attempts failed to
		// download or verify.
		if (onNotBlankVerifyDownload(aJar.getFullName(), () -> downloadUncompressed(aJar, aDestFile, true), () -> downloadUncompressed(aJar, aDestFile, false))) {
			return;
		}
		throw new IllegalStateException("Could not download '" + aJar.getFullName() + "'!");
	}

	/**
	 * A blank name means that artifact isn't offered. Downloaders run in order and stop at the
	 * first verified file.
	 */
	private boolean onNotBlankVerifyDownload(final String aJarFileName, final Supplier<File>... aDownloader) {
		if (StringUtils.isBlank(aJarFileName)) {
			return false;
		}
		for (final Supplier<File> current : aDownloader) {
			if (verifyDownload(current)) {
				return true;
			}
		}
		return false;
	}

	private boolean isInvalid(final Jar aJar) {
		return isInvalid(aJar, false);
	}

	private boolean isInvalid(final Jar aJar, final boolean aProgress) {
		final boolean valid = verify(aJar);
		if (aProgress) {
			ProgressSplash.getInstance().addProgress();
		}
		return !valid;
	}

	private boolean verifyDownload(final Supplier<File> aDownloader) {
		final File jarFile = aDownloader.get();
		return jarFile != null && verify(jarFile);
	}

	private boolean verify(final Jar aJar) {
		final File jarFile = getFile(aJar);
		return jarFile.exists() && verify(jarFile);
	}

	private boolean verify(final File aJarFile) {
		try (JarFile jar = new JarFile(aJarFile)) {
			// The pinned certificate is used if set, otherwise the jar's first certificate. Any
			// exception counts as invalid instead of propagating.
			JarVerifier.verify(jar, certificate != null ? certificate : JarVerifier.getFirstCertificate(jar));
			return true;
		} catch (IOException | SecurityException e) {
			LOG.log(Level.WARNING, e, () -> "Exception occured verifying jar '" + aJarFile.getPath() + "'!");
			return false;
		} catch (final RuntimeException e) {
			LOG.log(Level.SEVERE, e, () -> "RuntimeException occured verifying jar '" + aJarFile.getPath() + "'!");
			return false;
		}

	}

	private File downloadCompressed(final Jar aJar, final File aDestFile, final boolean aUseCaches) {
		final File compressedFile;
		try {
			// The packed artifact lands in a temp file first, so a failed transfer leaves the
			// destination untouched.
			compressedFile = DownloadUtils.downloadTempFile(new URL(codebase + aJar.getCompressedArtifactPath()), aUseCaches);
		} catch (final IOException e) {
			return null;
		}
		// The destination is truncated here. An IOException returns null, and the next attempt
		// overwrites the file.
		try (InputStream compressedIn = new GZIPInputStream(IOUtils.buffer(Files.newInputStream(compressedFile.toPath(), StandardOpenOption.READ)));
				JarOutputStream jarOut = new JarOutputStream(IOUtils.buffer(Files.newOutputStream(aDestFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {
			Pack200.newUnpacker().unpack(compressedIn, jarOut);
			if (!aDestFile.setLastModified(compressedFile.lastModified())) {
				LOG.log(Level.WARNING, "Could not update last modiffication time of file ''{0}''!", aDestFile);
			}
			// The recorded metadata comes from the compressed file, because checkForUpdate
			// compares against the header of the compressed path when that artifact exists.
			aJar.updateModification(new HttpHeader(compressedFile));
			if (!FileUtils.simpleDelete(compressedFile)) {
				LOG.log(Level.WARNING, "Could not delete temp file ''{0}''!", compressedFile.getName());
			}
		} catch (final IOException e) {
			return null;
		}
		return aDestFile;
	}

	private File downloadUncompressed(final Jar aJar, final File aDestFile, final boolean aUseCaches) {
		try {
			DownloadUtils.download(new URL(codebase + aJar.getArtifactPath()), aDestFile, aUseCaches);
			// The recorded metadata comes from the plain jar, which matches the header of the
			// artifact path that checkForUpdate falls back to.
			aJar.updateModification(new HttpHeader(aDestFile));
		} catch (final IOException e) {
			return null;
		}
		return aDestFile;
	}

	/**
	 * DOWNLOAD tries compressed then plain, DOWNLOAD_UNCOMPRESSED tries only plain, and NONE keeps
	 * the local jar.
	 */
	public enum JarAction {
		DOWNLOAD,
		DOWNLOAD_UNCOMPRESSED,
		NONE
	}

}
