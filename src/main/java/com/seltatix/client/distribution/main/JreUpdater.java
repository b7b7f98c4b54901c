/*
 * Makes sure a JRE matching a requested Jre description is available, installing one only when
 * needed. ensureInstallation asks JreResolver for an installed JRE and returns it when
 * JavaVersionUtils.compare rates it at least equal to the required one. If no JRE qualifies and
 * Java update is disabled, it returns null. Otherwise a short-lived instance, holding the codebase
 * and the Jre, downloads the archive, checks its checksum, unpacks it under a DirectoryLock and
 * builds the returned Jre from the JAVA_HOME in the unpacked release file. Progress is reported to
 * ProgressSplash along the way.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.main.config.InstallationLocation;
import com.seltatix.client.distribution.main.config.JreResolver;
import com.seltatix.client.distribution.main.util.JavaVersionUtils;
import com.seltatix.client.distribution.util.DownloadUtils;
import com.seltatix.client.distribution.util.HashUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Updates the installation-directory by adding a jre.
 */
public final class JreUpdater {

  private static final Logger LOG = Logger.getLogger(JreUpdater.class.getSimpleName());

  private final String codebase;

  private final Jre jre;

  private JreUpdater(final String aCodebase, final Jre aJre) {
    super();
    this.codebase = aCodebase;
    this.jre = aJre;
  }

  /**
   * Checks if an update is needed or not and installs the required jre if needed.
   *
   * @param aJre          JRE information
   * @param aCodebase     the url to get various needed artifacts
   * @return the jre to use or null if it is not installed and java update is disabled
   */
  public static Jre ensureInstallation(final Jre aJre, final String aCodebase) {
    // Boolean.getBoolean is true only when the system property is set to "true"; the flag is
    // handed to detectJre and otherwise only changes the logged wording.
    final boolean latestJre = Boolean.getBoolean("com.seltatix.appstart.java.latest");
    LOG.info(() -> "Lookup for installed " + getJreLogString(aJre) + "->" + (latestJre ? " latest of major version" : " exact version"));

    final Jre detectedJre = JreResolver.getInstance().detectJre(aJre, latestJre);
    if (JavaVersionUtils.compare(detectedJre, aJre) >= 0) {
      LOG.info(() -> latestJre ? "Found latest installed Java version " + detectedJre.getVersion() : "Found installed Java version " + detectedJre.getVersion());
      return detectedJre;
    } else {
      LOG.info(() -> "Could not find required Java version '" + aJre.getVersion());
    }

    // Callers must cope with null here, which means no suitable JRE exists and none will be
    // installed.
    if (InstallationLocation.getInstance().isJavaUpdateDisabled()) {
      LOG.warning(() -> "Java version '" + aJre.getVersion() + "' is not installed in directory '" + InstallationLocation.getInstance().getJavaDir() + "' since Java update is disabled!");
      return null;
    }

    LOG.info(() -> "Try to install " + getJreLogString(aJre) + "...");
    return new JreUpdater(aCodebase, aJre).update();
  }

  private static String getJreLogString(final Jre aJre) {
    return "Jre (version " + aJre.getVersion() + " / type " + aJre.getType() + " / arch " + aJre.getArch() + ')';
  }

  /**
   * Download and unpack needed artifacts.
   *
   * @return jre to be used for further tools
   */
  private Jre update() {
    // <java-dir>/<type>/<arch>
    final Path dir = InstallationLocation.getInstance().getJavaDir().toPath().resolve(jre.getType().name().toLowerCase()).resolve(jre.getArch().name().toLowerCase()).normalize().toAbsolutePath();

    // installJre returns the JAVA_HOME path read from the release file, which toJre then turns
    // back into a Jre description.
    final Path jreDir = installJre(dir);

    return JreResolver.getInstance().toJre(jreDir);
  }

  private Path installJre(final Path aDir) {
    // The target directory is created before the lock is taken on it; the result of mkdirs is
    // ignored, so an existing directory is fine.
    aDir.toFile().mkdirs();
    try (final DirectoryLock lock = DirectoryLock.newLock(aDir)) {
      // The ten steps added here match the progress added below: 3 + 3 + 3 + 1 = 10.
      ProgressSplash.getInstance().addSteps(10);
      File archive = download(true);
      ProgressSplash.getInstance().addProgress(3);
      // A null archive means the download failed or its checksum did not match, so a second
      // download is tried with caches switched off.
      if (archive == null) {
        // second try without caches
        archive = download(false);
      }
      ProgressSplash.getInstance().addProgress(3);
      // After two failed downloads this throws, and try-with-resources still releases the
      // directory lock.
      requiredObject(archive, "Could not download required Java version!");

      final String jreDir = ArchiveUnpacker.getMainDirectory(archive.toPath());
      // An empty main directory makes the archive unpack into <dir>/<version>; otherwise it
      // unpacks into <dir> itself. Then release is found at <dir>/<main-dir>/release, or at
      // <dir>/<version>/release, because resolving "" leaves the path unchanged.
      final Path installDir = StringUtils.isEmpty(jreDir) ? aDir.resolve(jre.getVersion()) : aDir;

      ArchiveUnpacker.unpack(archive, installDir);
      ProgressSplash.getInstance().addProgress(3);
      // The archive is deleted only after unpacking; a failed delete is just logged and does not
      // stop the install.
      delete(archive);
      ProgressSplash.getInstance().addProgress();
      // get java home path from release file
      final Path releaseFile = installDir.resolve(jreDir).resolve("release");
      return FileSystems.getDefault().getPath(JreResolver.getValue(releaseFile, JreResolver.ReleaseProperty.JAVA_HOME));
    }
  }

  private File download(final boolean aUseCaches) {
    try {
           // The URL is the codebase with a guaranteed trailing slash plus "java/" plus the file
           // name, and the temp file suffix is taken from the last '.', so "jre.zip" gives ".zip".
           final File archive = DownloadUtils.downloadTempFile(StringUtils.appendIfMissing(codebase, "/") + "java/" 
               + jre.getFile(), "java", jre.getFile().substring(jre.getFile().lastIndexOf('.')), aUseCaches);
      final String hash = HashUtils.hexHash(archive);
      // The hex hash must equal the configured checksum exactly as a string; on a mismatch the
      // file is deleted and null is returned so the caller can retry.
      if (jre.getChecksum().equals(hash)) {
        return archive;
      }

      Files.delete(archive.toPath());
    } catch (final IOException e) {
      // An I/O failure logs only the message and falls through to null, which the caller treats
      // like a checksum mismatch.
      LOG.log(Level.SEVERE, e.getMessage());
    }
    return null;
  }

  private void delete(final File aArchive) {
    try {
      Files.delete(aArchive.toPath());
    } catch (final IOException e) {
      LOG.log(Level.SEVERE, "Error deleting temp jre archive!", e);
    }
  }

  private void requiredObject(final Object aRequired, final String aMessage) {
    if (aRequired == null) {
      throw new IllegalStateException(aMessage);
    }
  }

}
