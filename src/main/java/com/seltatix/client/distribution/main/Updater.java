/*
 * Self-updates a launcher jar that lives in the launcher directory as a plain name.jar plus
 * versioned name-version.jar copies. update() asks Channel for the newest remote jar. If it is
 * newer than the local jar's modification time, update() downloads it to a temp file and moves it
 * to its versioned name; otherwise it copies the running jar to its versioned name. It then picks
 * the highest version present and merges the bundled /update/ property files into local config
 * when anything changed. updateMainJar() later copies the newest versioned jar over name.jar, and
 * deleteOldJarVersions() removes versioned jars other than JAR_DEF's full name. JAR_DEF and the
 * cached update site are static state shared by all of these.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.main.config.InstallationLocation;
import com.seltatix.client.distribution.main.config.LauncherConfig;
import com.seltatix.client.distribution.main.config.LocalConfig;
import com.seltatix.client.distribution.util.DateTimeUtils;
import com.seltatix.client.distribution.util.DownloadUtils;
import com.seltatix.client.distribution.util.FileUtils;
import com.seltatix.client.distribution.util.JarUtils;
import com.seltatix.client.distribution.util.PropertyUtils;
import com.seltatix.client.distribution.util.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.jar.Attributes;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class Updater {

  private static final Logger LOG = Logger.getLogger(Updater.class.getSimpleName());
  /**
   * Resolved once at class load; a null value marks a development run, and in that case
   * downloadUpdate returns null before any network access.
   */
  private static final Jar JAR_DEF = InstallationLocation.getInstance().getJarDef();
  /**
   * Set by the first getCurrentUpdateSite call and reused afterwards. The Channel constants read
   * it in their constructors, so each channel's site is fixed when the enum initializes.
   */
  private static String currentUpdateSite;

  private Updater() {
    super();
  }

  public static boolean isDevelopment() {
    return JAR_DEF == null;
  }

  /**
   * Example: nothing is downloaded and the running jar has version 1.2, so it is copied to
   * name-1.2.jar. If name-1.3.jar already sits beside it, ensureMostCurrent returns that path, the
   * paths differ, and the result reports an update with config merged.
   */
  public static JarInfo update() {
    File downloaded = downloadUpdate();
    boolean update = (downloaded != null);
    Path newJarPath = (downloaded != null) ? moveTempToVersion(downloaded) : copyCurrentToVersion();
    Path jarPath = ensureMostCurrent(newJarPath);
    // A newer versioned jar already on disk also counts as an update, even when nothing was
    // downloaded this run.
    update |= !Objects.equals(newJarPath, jarPath);
    if (update) {
      updateConfig();
    }

    return new JarInfo(jarPath, update);
  }

  /**
   * Replaces name.jar only when the newest versioned jar is both modified later and has a strictly
   * higher manifest version; either check alone can stop the copy.
   */
  public static void updateMainJar() {
    try {
      Path launcherDir =
          InstallationLocation.getInstance().getLauncherDir().toPath().normalize().toAbsolutePath();
      // Starts from JAR_DEF's full name but switches to any higher-versioned sibling in the same
      // directory.
      Path source = ensureMostCurrent(launcherDir.resolve(JAR_DEF.getFullName()));
      long sourceLastMod = Files.getLastModifiedTime(source).toMillis();
      Path dest = launcherDir.resolve(JAR_DEF.getName() + ".jar");
      long destLastMod = Files.getLastModifiedTime(dest).toMillis();

      if (sourceLastMod <= destLastMod) {
        LOG.log(Level.INFO, "main jar is up-to-date");
        return;
      }

      String destVersion =
          JarUtils.getManifestAttribute(dest, Attributes.Name.IMPLEMENTATION_VERSION);
      String sourceVersion = new Jar(source.toFile()).getVersion();
      if (VersionUtils.compare(sourceVersion, destVersion) <= 0) {
        LOG.log(Level.INFO, "main jar version is up-to-date");
        return;
      }

      LOG.log(Level.INFO,
          () -> "replacing start jar (version '" + destVersion + "') by version '"
              + sourceVersion + "'.");

      // Config is merged before the copy. onLockWait only waits, for at most about 20 seconds, so
      // the copy runs whether or not a lock was ever obtained.
      updateConfig();
      onLockWait(dest);
      Files.copy(source, dest, StandardCopyOption.COPY_ATTRIBUTES,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e, () -> "Could not replace '" + JAR_DEF.getName() + ".jar' by '"
          + JAR_DEF.getFullName() + "'.");
    }
  }

  private static void updateConfig() {
    updateFile(LocalConfig.getInstance().getGlobalPropertyPath(), LocalConfig.GLOBAL_PROPERTIES);
    updateFile(LocalConfig.getInstance().getLauncherIniPath(), LocalConfig.LAUNCHER_INI);
  }

  /**
   * The update entries come from the classpath resource /update/<name>, and an empty map leaves
   * the local file untouched.
   */
  private static void updateFile(Path aFile, String aUpdateFileName) {
    Map<String, String> update =
        PropertyUtils.loadPropertyMap(() -> getUpdateStream(aUpdateFileName));
    if (!update.isEmpty()) {
      PropertyFileUpdater.updateProperties(aFile.toFile(), update);
    }
  }

  /**
   * Returns the input path unchanged when no sibling name-*.jar can be read as a Jar, and returns
   * null for null input.
   */
  private static Path ensureMostCurrent(Path aJarPath) {
    if (aJarPath == null) {
      return null;
    }

    Path dir = aJarPath.getParent();
    // The trailing hyphen keeps the unversioned name.jar out of the candidates.
    String prefix = JAR_DEF.getName() + '-';
    File[] files = dir.toFile()
        .listFiles((file) -> file.getName().startsWith(prefix) && file.getName().endsWith(".jar"));

    return Arrays.stream(files).map(Updater::toJar).filter(Objects::nonNull)
        .max((jar1, jar2) -> VersionUtils.compare(jar1.getVersion(), jar2.getVersion()))
        .map(Jar::getFullName).map(dir::resolve).orElse(aJarPath);
  }

  /**
   * Any exception while reading a file as a Jar turns it into null, so unreadable files are
   * skipped by the stream's nonNull filter.
   */
  private static Jar toJar(File aFile) {
    try {
      return new Jar(aFile);
    } catch (Exception e) {
      LOG.log(Level.FINEST, e, () -> "Could not convert file '" + aFile.getName() + "' to jar!");
      return null;
    }
  }

  private static InputStream getUpdateStream(String aFileName) {
    return Updater.class.getResourceAsStream("/update/" + aFileName);
  }

  /**
   * Makes up to 10 tryLock attempts 2 seconds apart. A lock that is obtained is released at once,
   * so it only signals that no other process holds the file.
   */
  private static void onLockWait(Path aFile) {
    try (FileChannel channel = FileChannel.open(aFile, StandardOpenOption.READ,
        StandardOpenOption.WRITE, StandardOpenOption.SYNC)) {

      FileLock lock;
      for (int x = 0; x < 10; x++) {
        if ((lock = lock(channel)) != null) {
          lock.release();
          break;
        }
        sleep();
      }

    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Error occured while waiting for a lock on main jar!", e);
    }
  }

  /**
   * tryLock yields null while another program holds the lock, and an IOException is mapped to null
   * as well, so both just trigger another wait.
   */
  private static FileLock lock(FileChannel aChannel) {
    try {
      return aChannel.tryLock();
    } catch (IOException e) {
      LOG.log(Level.WARNING, "Could not establish log on main jar!");
      LOG.log(Level.FINEST, "Exception occurred while trying to lock main jar!", e);
      return null;
    }
  }

  /**
   * An interrupt only ends this pause early and is logged; the retry loop in onLockWait keeps
   * going.
   */
  private static void sleep() {
    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      LOG.log(Level.SEVERE, "Error occurred while sleeping 2 seconds!", e);
    }
  }

  /**
   * The glob matches every versioned launcher jar, and deleteOldJar keeps just the one named by
   * JAR_DEF's full name.
   */
  public static void deleteOldJarVersions() {
    Path launcherDir =
        InstallationLocation.getInstance().getLauncherDir().toPath().normalize().toAbsolutePath();
    try (DirectoryStream<Path> launcherJars =
        Files.newDirectoryStream(launcherDir, JAR_DEF.getName() + "-*.jar")) {
      launcherJars.forEach(Updater::deleteOldJar);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e, () -> "Could not replace '" + JAR_DEF.getName() + ".jar' by '"
          + JAR_DEF.getFullName() + "'.");
    }
  }

  private static void deleteOldJar(Path aLauncherJar) {
    if (StringUtils.equals(aLauncherJar.toFile().getName(), JAR_DEF.getFullName())) {
      return;
    }

    try {
      Files.deleteIfExists(aLauncherJar);
    } catch (IOException e) {
      LOG.log(Level.WARNING, e,
          () -> "Could not delete expired launcher version '" + aLauncherJar + "'!");
    }
  }

  /**
   * Returns the temp file only when its versioned name is not on disk yet or is a snapshot
   * version. Example: the download's manifest says 2.0 and name-2.0.jar exists, so the temp file
   * is deleted and null is returned.
   */
  private static File downloadUpdate() {
    try {
      if (JAR_DEF == null) {
        LOG.log(Level.INFO, "No jar definition!");
        return null;
      }

      Channel updateChannel = getUpdateChannel();
      if (updateChannel == null) {
        LOG.log(Level.INFO, "No update available!");
        return null;
      }

      // Creating the temp file in the launcher directory lets later steps resolve the versioned
      // sibling against its parent and move it within one directory.
      File tempFile = File.createTempFile(JAR_DEF.getName(), ".jar.tmp",
          InstallationLocation.getInstance().getLauncherDir());

      updateChannel.getLoader().download(JAR_DEF, tempFile, false);

      String version =
          JarUtils.getManifestAttribute(tempFile, Attributes.Name.IMPLEMENTATION_VERSION);
      Jar jarDef = new Jar(JAR_DEF.getName() + '-' + version + ".jar", false);

      boolean exists = FileUtils.exists(tempFile.toPath().getParent().resolve(jarDef.getFullName()));
      if (!exists || jarDef.isSnapshotVersion()) {
        LOG.log(Level.INFO, "Not exists or snapshot!");
        return tempFile;
      }

      LOG.log(Level.INFO, "Version already exists!");
      if (!FileUtils.simpleDelete(tempFile)) {
        LOG.log(Level.WARNING, "Could not delete temp jar file ''{0}''!", tempFile.getName());
      }
    } catch (IOException e) {
      LOG.log(Level.WARNING, "Could not update launcher!", e);
    }

    return null;
  }

  /**
   * The local jar's modification time is the baseline; a channel is only chosen if its remote jar
   * is strictly later. An IOException means no channel and so no update.
   */
  private static Channel getUpdateChannel() {
    try {
      Path localJar = InstallationLocation.getInstance().getJarPath();
      LOG.log(Level.INFO, "Local jar path is: {0}", localJar);
      long localLastModified = Files.getLastModifiedTime(localJar).toMillis();
      LOG.log(Level.INFO, "Local Time: {0}", DateTimeUtils.millisToZuluTime(localLastModified));
      return Channel.getMostCurrent(localLastModified);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Error while update check!", e);
      return null;
    }
  }

  /**
   * Probes the primary site's last-modified time and falls back to the second site on an
   * IOException. Either way a trailing slash is added, so a value ending in /updates becomes
   * /updates/. The system property is refreshed on every call.
   */
  private static String getCurrentUpdateSite() {
    if (currentUpdateSite == null) {
      try {
        String site = LauncherConfig.getInstance().getUpdateSite();
        LOG.log(Level.INFO, () -> "try to acces update URL '" + site + '\'');

        DownloadUtils.getLastModified(new URL(site));

        currentUpdateSite = Strings.CS.appendIfMissing(site, "/");
      } catch (IOException e) {
        LOG.log(Level.WARNING, "could not access update site", e);
        currentUpdateSite =
            Strings.CS.appendIfMissing(LauncherConfig.getInstance().getUpdateSite2(), "/");
      }
    }
    System.setProperty("com.seltatix.appstart.update.site", currentUpdateSite);
    LOG.log(Level.INFO, "using update site '" + currentUpdateSite + '\'');

    return currentUpdateSite;
  }

  /**
   * Copies the running jar to name-version.jar only when that file does not exist yet, keeping its
   * timestamps.
   */
  private static Path copyCurrentToVersion() {
    LOG.log(Level.FINEST, "copyCurrentToVersion");

    Path jarPath = InstallationLocation.getInstance().getJarPath();
    if (jarPath == null) {
      LOG.log(Level.INFO, "no jar path");
      return null;
    }
    LOG.log(Level.INFO, () -> "jar path is: '" + jarPath + "'");
    return transferOnCondition(jarPath.toFile(), (aJar, aExists) -> !aExists, aNewFile -> Files
        .copy(jarPath, aNewFile, StandardCopyOption.COPY_ATTRIBUTES,
            StandardCopyOption.REPLACE_EXISTING));
  }

  /**
   * Moves the temp jar when the versioned name is absent or a snapshot. The timestamp is read
   * before the move because the temp path is gone afterwards; it is then put back on the new file
   * for the later time comparisons.
   */
  private static Path moveTempToVersion(File aTempFile) {
    LOG.log(Level.INFO, "moveTempToVersion");
    return transferOnCondition(aTempFile, (aJar, aExists) -> !aExists || aJar.isSnapshotVersion(),
        aNewFile -> {
          long lastModified = aTempFile.lastModified();

          Files.move(aTempFile.toPath(), aNewFile, StandardCopyOption.REPLACE_EXISTING);
          Files.setLastModifiedTime(aNewFile, FileTime.fromMillis(lastModified));
        });
  }

  /**
   * Builds the target name from the manifest Implementation-Version, so version 1.4 gives
   * name-1.4.jar next to aFile. It returns that path whenever the file exists afterwards, even if
   * the condition skipped the transfer or the transfer failed.
   */
  private static Path transferOnCondition(File aFile, BiPredicate<Jar, Boolean> aCondition,
      FileTransfer aExec) {
    LOG.log(Level.FINEST, () -> "transferOnCondition:\n    file='" + aFile.toPath());
    String version = JarUtils.getManifestAttribute(aFile, Attributes.Name.IMPLEMENTATION_VERSION);
    Jar jarDef = new Jar(JAR_DEF.getName() + '-' + version + ".jar", false);

    Path newFile = aFile.toPath().getParent().resolve(jarDef.getFullName());
    boolean exists = FileUtils.exists(newFile);
    if (aCondition.test(jarDef, exists)) {
      try {
        aExec.transfer(newFile);
      } catch (IOException e) {
        LOG.log(Level.SEVERE, "Could create new laucher version jar!", e);
      }
    }
    if (FileUtils.exists(newFile)) {
      return newFile;
    }

    return null;
  }

  /**
   * Result of update(): the chosen jar path and whether an update or newer local version was
   * found.
   */
  static class JarInfo {

    private final Path location;
    private final boolean update;

    JarInfo(Path aLocation, boolean aUpdate) {
      super();
      this.location = aLocation;
      this.update = aUpdate;
    }

    Path getLocation() {
      return location;
    }

    boolean isUpdate() {
      return update;
    }

    boolean isNoUpdate() {
      return !isUpdate();
    }

  }

  /**
   * Declaration order matters: getMostCurrent walks the constants in this order up to the
   * configured channel. RELEASE uses the base site and the others a subdirectory, so the base with
   * rc/ appended serves RC.
   */
  private static enum Channel {
    RELEASE(""), RC("rc"), BETA("beta");

    private final String msgType;
    private final String updateSite;
    /**
     * Created lazily on first use and then kept for this constant.
     */
    private JarLoader loader;

    private Channel(String aSubPath) {
      if (StringUtils.isEmpty(aSubPath)) {
        this.msgType = aSubPath;
        this.updateSite = Updater.getCurrentUpdateSite();
      } else {
        this.msgType = aSubPath + ' ';
        this.updateSite = Updater.getCurrentUpdateSite() + aSubPath + '/';
      }
    }

    JarLoader getLoader() {
      if (loader == null) {
        loader =
            new JarLoader(updateSite, InstallationLocation.getInstance().getLauncherDir().toPath());
      }
      return loader;
    }

    /**
     * Tries the compressed jar name first, then the plain jar name. Returns null when neither
     * reports a last-modified time.
     */
    private Long getUpdateLastModified() throws IOException {
      String updateJar = updateSite + JAR_DEF.getCompressedName();
      Long updateLastModified = DownloadUtils.getLastModified(new URL(updateJar));

      if (updateLastModified == null) {
        LOG.info(() -> "Could not get last modified of pack200 " + msgType
            + "update jar (pack.gz). Try last modified of update jar.");
        updateJar = updateSite + JAR_DEF.getFullName();
        updateLastModified = DownloadUtils.getLastModified(new URL(updateJar));
      }

      if (updateLastModified == null) {
        LOG.warning(() -> "Could not get last modified of " + msgType
            + "update jar. Maybe a firewall problem exists.");
      }

      return updateLastModified;
    }

    /**
     * Example: the configured channel is RC, the local time is 100, RELEASE reports 120 and RC
     * reports 150. RELEASE wins first and RC then beats it, so RC is returned. With RELEASE
     * configured, only RELEASE is checked. Returns null when no channel is strictly newer.
     */
    private static Channel getMostCurrent(Long aMinUpdateTime) {
      Channel updateChannel = getUpdateChannel();
      LOG.log(Level.INFO, () -> "Update channel = " + updateChannel);
      Channel mostCurrent = null;
      Long updateTime = aMinUpdateTime;
      for (Channel current : values()) {
        Long lastModified = getLastModified(current);
        if (isGreater(lastModified, updateTime)) {
          updateTime = lastModified;
          mostCurrent = current;
          LOG.log(Level.INFO, () -> "Update Time of channel " + current + " = "
              + DateTimeUtils.millisToZuluTime(lastModified));
        }
        if (current == updateChannel) {
          break;
        }
      }

      return mostCurrent;
    }

    private static Long getLastModified(Channel aChannel) {
      try {
        return aChannel.getUpdateLastModified();
      } catch (IOException e) {
        LOG.log(Level.WARNING, e, () -> "Could not get last modified on channel " + aChannel + '!');
        return null;
      }
    }

    /**
     * A null new value never wins, while a null old value is beaten by any non-null time.
     */
    private static boolean isGreater(Long aNewValue, Long aOldValue) {
      if (aNewValue == null) {
        return false;
      }
      if (aOldValue == null) {
        return true;
      }
      return aNewValue > aOldValue;
    }

    /**
     * Matches the configured name case-sensitively against the constant names; a null or unknown
     * value falls back to RELEASE.
     */
    private static Channel getUpdateChannel() {
      String updateChannel = LauncherConfig.getInstance().getUpdateChannel();
      return Arrays.stream(values())
          .filter((channel) -> Strings.CS.equals(channel.name(), updateChannel)).findFirst()
          .orElse(RELEASE);
    }

  }

  /**
   * Lets transferOnCondition run either a copy or a move that may throw IOException, which it then
   * logs.
   */
  @FunctionalInterface
  private static interface FileTransfer {

    void transfer(Path aNewFile) throws IOException;

  }

}
