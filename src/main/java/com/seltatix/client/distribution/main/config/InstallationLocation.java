/*
 * Works out where the installation lives, creates its directory tree and hands the locations out
 * through one lazily created instance per JVM. The constructor picks a root from a system
 * property, the running jar's location or the ProgramData environment variable. Under that root it
 * creates SELTATIX/AppStart with app, temp and launcher subdirectories, plus java when that
 * directory sits directly under AppStart. It also registers the temp directory with TempDirectory.
 * The jar getters work out the running jar's path again from this class's own resource URL on
 * every call. To supply a jar path, call createInstance(String) before the first getInstance.
 */
package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.util.AclUtils;
import com.seltatix.client.distribution.util.HttpHeader;
import com.seltatix.client.distribution.util.TempDirectory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Manager for installation files. This is noinstantiabale singleton class. Only one instance
 * exists for JVM environment.
 */
public final class InstallationLocation {

    private static final Logger LOG = Logger.getLogger(InstallationLocation.class.getSimpleName());
    /**
     * Set once by either createInstance variant; getInstance reads it without locking.
     */
    private static InstallationLocation instance;
    private final Path mainDir;
    private final File appDir;
    private final File javaDir;
    private final File launcherDir;
    private final File tempDir;
    /**
     * True only when javaDir's parent is mainDir, so a custom java directory elsewhere turns off
     * Java updates.
     */
    private final boolean javaUpdateEnabled;

    /**
     * Creates the singleton instance.
     */
    private InstallationLocation() {
        // A null jar path makes getInstallationRoot detect the path from the running jar itself.
        this(null);
    }

    /**
     * Creates the singleton instance with defined jar path.
     *
     * @param jarPathUrl the jar path
     */
    private InstallationLocation(String jarPathUrl) {
        Path instRoot = FileSystems.getDefault().getPath(getInstallationRoot(jarPathUrl));
        // check for program data main directory
        Path seltatixDir = instRoot.resolve("SELTATIX");
        // ensure application directories
        mainDir = seltatixDir.resolve("AppStart");
        // Only mainDir creation is checked: a failure aborts construction, so no instance is
        // stored and a later getInstance retries.
        try {
            Files.createDirectories(mainDir);
        } catch (IOException e) {
            throw new IllegalStateException("Could not create directories!", e);
        }
        appDir = mainDir.resolve("app").toFile();
        appDir.mkdirs();
        tempDir = mainDir.resolve("temp").toFile();
        tempDir.mkdirs();
        // Shares the temp location with the TempDirectory singleton, so temporary files land under
        // AppStart/temp.
        TempDirectory.getInstance().setDirectory(tempDir);
        // check for user defined java directory
        String confJavaDir = System.getProperty("com.seltatix.appstart.java.dir");
        // For a single argument isNoneBlank behaves like isNotBlank, so an empty or whitespace
        // property falls back to AppStart/java.
        javaDir = StringUtils.isNoneBlank(confJavaDir)
                ? FileSystems.getDefault().getPath(confJavaDir).toFile()
                : mainDir.resolve("java").toFile();
        javaUpdateEnabled = javaDir.getParentFile().equals(mainDir.toFile());
        // Only the managed default location is created here; a user-supplied java directory is
        // used as it stands.
        if (javaUpdateEnabled) {
            javaDir.mkdirs();
        }
        launcherDir = mainDir.resolve("launcher").toFile();
        launcherDir.mkdirs();
        // debug infos
        AclUtils.logAcls(instRoot);
        AclUtils.logAcls(seltatixDir);
        AclUtils.logAcls(mainDir);
    }

    /**
     * Returns the singleton instance.
     *
     * @return instance
     */
    public static InstallationLocation getInstance() {
        // The unsynchronized check keeps later calls lock-free; createInstance checks again under
        // the class lock.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Creates the actual instance if none exists.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            instance = new InstallationLocation();
        }
    }

    /**
     * Creates the instance with predefined jar path.
     *
     * @param jarPathUrl the jar path
     */
    public static synchronized void createInstance(String jarPathUrl) {
        // Fails if getInstance or this method already ran, so it must come first during startup.
        if (instance != null) {
            throw new IllegalStateException("InstallationLocation must not be initialized!");
        }
        instance = new InstallationLocation(jarPathUrl);
    }

    /**
     * Detects the installation root depends on user preferences, jar file path or system
     * environment.
     *
     * @param jarPathUrl given jar path
     *
     * @return the installation root
     */
    private String getInstallationRoot(String jarPathUrl) {
        // Precedence: explicit root property, then the given or detected jar path, then
        // ProgramData.
        String configuredRoot = System.getProperty("com.seltatix.appstart.root");
        if (StringUtils.isNotBlank(configuredRoot)) {
            return configuredRoot;
        }
        String jarPathURL = jarPathUrl != null ? jarPathUrl : detectJarPath();
        if (StringUtils.isBlank(jarPathURL)) {
            return System.getenv("ProgramData");
        }
        LOG.log(Level.FINE, "jar path url: {0}", jarPathURL);
        Path jarPath = new File(jarPathURL).toPath();
        LOG.log(Level.FINE, "converted to path: {0}", jarPath);
        // resolveSibling resolves a relative link target against the link's own directory, not the
        // working directory.
        if (Files.isSymbolicLink(jarPath)) {
            try {
                jarPath = jarPath.resolveSibling(Files.readSymbolicLink(jarPath));
            } catch (IOException e) {
                LOG.log(Level.SEVERE, e, () -> "Jar Link is not symbolic path '" + jarPathURL + "'!");
                return System.getenv("ProgramData");
            }
        }
        // Cuts off the launcher subpath, e.g. C:\Data\DAKOSY\AppStart\launcher\start.jar gives
        // C:\Data. If the suffix is missing, substringBeforeLast returns the whole jar path
        // unchanged.
        return StringUtils.substringBeforeLast(jarPath.toString(), "\\DAKOSY\\AppStart\\launcher\\");
    }

    public Path getJarFile() {
        String jarName = getJarName();
        // Blank when not running from a jar, as detectJarPath then returns an empty string.
        if (StringUtils.isBlank(jarName)) {
            return null;
        }
        return getLauncherDir().toPath().resolve(jarName);
    }

    /**
     * Detects the java archived definition of application main jar.
     *
     * @return jar file definition
     */
    public Jar getJarDef() {
        String pathText = detectJarPath();
        if (StringUtils.isBlank(pathText)) {
            return null;
        }
        try {
            // toRealPath follows links and needs the file to exist, otherwise IOException and a
            // null result.
            File file = new File(pathText).toPath().toRealPath().toFile();
            LOG.log(Level.SEVERE, () -> "detected jar path '" + pathText + "' converted to file '" + file + "'.");
            Jar jar = new Jar(file);
            jar.updateModification(new HttpHeader(file));
            return jar;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Error while detecting jar definition!", e);
            return null;
        }
    }

    public Path getJarPath() {
        String path = detectJarPath();
        if (StringUtils.isBlank(path)) {
            return null;
        }
        // The path is normalized and made absolute first so the log shows it before links are
        // resolved.
        Path jarPath = new File(path).toPath().normalize().toAbsolutePath();
        LOG.log(Level.INFO, () -> "detected jar path '" + path + "' converted to absolute path '" + jarPath + "'.");
        try {
            LOG.log(Level.SEVERE, "jar path is symlink: {0}", Files.isSymbolicLink(jarPath));
            return jarPath.toRealPath();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Error while getting jar path!", e);
            return null;
        }
    }

    private String getJarName() {
        // The path uses '/' separators, e.g. /C:/app/launcher/start.jar yields start.jar.
        return StringUtils.substringAfterLast(detectJarPath(), "/");
    }

    private String detectJarPath() {
        // Inside a jar, getPath returns something like
        // file:/C:/app/start.jar!/com/.../InstallationLocation.class.
        String url = InstallationLocation.class.getResource(InstallationLocation.class.getSimpleName() + ".class").getPath();
        if (url == null) {
            return "";
        }
        LOG.log(Level.INFO, "The url is: {0}", url);
        try {
            String postFix = "!/" + InstallationLocation.class.getName().replace('.', '/') + ".class";
            // decode the URL after remove protocoll and path prefix.
            String result = new URL(StringUtils.substringBefore(url, postFix)).toURI().getPath();
            // Equal lengths are treated as no jar found and give an empty string; when run from
            // class folders no postfix is found and the URL constructor throws, which also yields
            // an empty string.
            return url.length() != result.length() ? result : "";
        } catch (MalformedURLException | URISyntaxException ex) {
            LOG.log(Level.SEVERE, "Could not get path from jar!", ex);
            return "";
        }
    }

    public File getJavaDir() {
        return javaDir;
    }

    public File getAppDir() {
        return appDir;
    }

    public File getLauncherDir() {
        return launcherDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    public boolean isJavaUpdateEnabled() {
        return javaUpdateEnabled;
    }

    /**
     * Returns that java update is disabled.
     *
     * @return true when disabled
     */
    public boolean isJavaUpdateDisabled() {
        return !isJavaUpdateEnabled();
    }

}
