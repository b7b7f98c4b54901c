package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.config.ApplicationConfig;
import com.seltatix.client.distribution.config.Arch;
import com.seltatix.client.distribution.config.DNLPConfig;
import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.config.JavaConfig;
import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.main.JarLoader;
import com.seltatix.client.distribution.main.JreUpdater;
import com.seltatix.client.distribution.main.ProgressSplash;
import com.seltatix.client.distribution.main.util.JavaVersionUtils;
import com.seltatix.client.distribution.util.DateTimeUtils;
import com.seltatix.client.distribution.util.DumpUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class InstallationConfigUpdater {

    private static final Logger LOG = Logger.getLogger(InstallationConfigUpdater.class.getSimpleName());

    private final InstallationConfig installation;
    private final DNLPConfig dnlp;
    private final JarLoader loader;

    private Arch arch;
    private ApplicationConfig application;
    private JavaConfig java;

    InstallationConfigUpdater(InstallationConfig installationConfig, DNLPConfig dnlpConfig, JarLoader jarLoader) {
        installation = installationConfig;
        dnlp = dnlpConfig;
        loader = jarLoader;
        arch = SystemInfo.getInstance().getArch();
    }

    /**
     * Order matters here. loadConfig must run first, because application and java stay null until
     * the config jar is read. detectRuntimeArch needs java. adjustForceUpdate needs application,
     * and it must set the loader flag before any download in executeUpdateAction.
     */
    public static boolean update(InstallationConfig installation, DNLPConfig dnlp, JarLoader loader, InstallationAction action) {
        try {
            InstallationConfigUpdater updater = new InstallationConfigUpdater(installation, dnlp, loader);
            // load configuration from config jar
            updater.loadConfig(action);
            updater.detectRuntimeArch();
            updater.adjustForceUpdate();
            // execute the update action
            boolean updated = executeUpdateAction(updater, action);
            updater.updateJava();
            // The stamp is only refreshed after a real update. isForceUpdate then stays true until
            // an update succeeds.
            if (updated) {
                updater.setUpdateTime();
            }
            return updated;
        } catch (IOException | SAXException e) {
            throw new IllegalStateException("Could not build application installation descriptor!", e);
        }
    }

    private static boolean executeUpdateAction(InstallationConfigUpdater updater, InstallationAction action) {
        switch (action) {
            case REBUILD:
                updater.buildConfig();
                updater.updateAtrifacts();
                break;
            case UPDATE:
                updater.buildConfig();
                updater.updateSnapshots();
                break;
            case UPDATE_SNAPSHOTS:
                // Only this action reports whether anything changed. All other actions count as
                // updated.
                return updater.updateSnapshots();
            case CREATE:
                updater.buildConfig();
                updater.downloadArtifacts();
                break;
            default:
            // nothing to do
        }
        return true;
    }

    /**
     * Adjust jarLoader instance when force update is used.
     */
    private void adjustForceUpdate() {
        loader.setForceUpdate(isForceUpdate());
    }

    /**
     * Detects updateBefore configuration to detect forced update.
     * Forced update is required when updateBefore is globaly set for application settings. The
     * updateBefore is enforced when no local updateStamp is set or stamp is before global
     * settings.
     *
     * @return true for forced update.
     */
    private boolean isForceUpdate() {
        ZonedDateTime updateBefore = application.getUpdateBefore();
        if (updateBefore == null) {
            return false;
        }
        ZonedDateTime updateTime = installation.getUpdateTime();
        // A missing stamp forces an update. isAfter is strict, so a stamp equal to updateBefore
        // does not force one.
        return updateTime == null || updateBefore.isAfter(updateTime);
    }

    /**
     * Detects the runtime arch from the configured jre.
     */
    private void detectRuntimeArch() {
        // This replaces the OS arch set in the constructor. Environments are then chosen by the
        // arch of the configured Jre, which can differ from the OS arch.
        arch = java.getJre().getArch();
    }

    private void updateJava() {
        Jre curJre = installation.getJre();

        // skip when the update to the configured jre already failed
        if (curJre != null
                && !curJre.getVersion().isEmpty()
                && java.getJre().equals(installation.getJreUpdateFailed())) {
            return;
        }

        Jre newJre = ensureJreInstallation();
        if (Objects.nonNull(newJre)) {
            installation.setJre(newJre);
            installation.setJreUpdateFailed(null);
        } else if (curJre == null) {
            throw new IllegalStateException("No required Java version found!");
        } else {
            // This records the configured Jre, so the skip check above matches it on the next
            // start.
            installation.setJreUpdateFailed(java.getJre());
        }

        installation.setVmOptions(java.getVMOptions());
    }

    private Jre ensureJreInstallation() {
        String codebase = dnlp.getCodebase();
        Jre fistSuccessful = null;
        String maxInstalledMajor = null;
        for (Jre current : java.getAllJres()) {
            String curMajorVersion = JavaVersionUtils.toMajorVersion(current.getVersion());
            // ignore major versions not greater than an installed one
            if (maxInstalledMajor != null && maxInstalledMajor.compareTo(curMajorVersion) >= 0) {
                continue;
            }

            Jre installed = JreUpdater.ensureInstallation(current, codebase);
            if (installed == null) {
                continue;
            }

            maxInstalledMajor = curMajorVersion; // register as successful installed Jre
            if (fistSuccessful == null) {
                // Later installs still run, but the first successful Jre is the one returned and
                // set on the installation.
                fistSuccessful = installed; // return only first successful install one
            }
        }
        return fistSuccessful;
    }

    /**
     * Makes the configuration build of all configuration data.
     */
    private void buildConfig() {
        installation.setCodebase(dnlp.getCodebase());
        installation.setDNLPName(dnlp.getDNLPName());
        installation.setAppId(dnlp.getAppId());
        installation.setConfigJar(dnlp.getConfigJar());
        // set versioned data from application configuration
        installation.setTitle(application.getTitle());
        installation.setDescription(application.getDescription());
        installation.setVersion(application.getVersion());

        // set data from application and overwrite by dnlp definition
        installation.setMainClass(application.getMainClass());
        // Non-empty DNLP arguments replace the application arguments completely; they are never
        // merged.
        installation.setArguments(dnlp.getArguments().isEmpty() ? application.getArguments() : dnlp.getArguments());
        installation.setProperties(detectProperties());
    }

    /**
     * Detects modified application properties with arch, os dependency and DNLP overwrites.
     *
     * @return Map of properties (basic, arch, os and dnlp overwrites)
     */
    private Map<String, String> detectProperties() {
        // Later puts win. The base properties are overridden by the matching environments in
        // sorted order, and the DNLP properties are applied last.
        Map<String, String> properties = new HashMap<>(application.getProperties());
        String os = StringUtils.lowerCase(SystemInfo.getInstance().getOSName());
        application.getEnvironments().stream()
                // filter to current arch or arch independent environment
                .filter(env -> env.getArch() == arch || env.getArch() == Arch.COMMON)
                // filter to OS independent or current OS environment
                .filter(env -> env.getOS() == null || os.startsWith(env.getOS()))
                // apply detected environments in sorted order
                .sorted()
                .forEach(env -> properties.putAll(env.getProperties()));
        // DNLP overrides
        properties.putAll(dnlp.getProperties());
        return properties;
    }

    private void updateAtrifacts() {
        List<Jar> classpath = detectClasspath();
        List<Jar> existing = loader.filterMissing(installation.getClasspath());

        // download modified/new files
        loader.update(existing, classpath);
        // update/delete files after definition update
        deleteOldExisting(classpath, existing);
        installation.setClasspath(classpath);
    }

    private void downloadArtifacts() {
        List<Jar> classpath = detectClasspath();

        // download modified/new files
        loader.update(Collections.emptyList(), classpath);
        installation.setClasspath(classpath);
    }

    private boolean updateSnapshots() {
        List<Jar> classpath = installation.getClasspath();

        // check that any file is missing
        if (loader.notExistsAny(classpath)) {
            // run full artifact update
            updateAtrifacts();
            // assume all files is updated
            return true;
        }

        // update snapshot artifacts from codebase
        boolean updated = loader.updateSnapshots(classpath);
        installation.setClasspath(classpath);
        // update/delete files after definition update
        if (SystemInfo.getInstance().isClientOS()) {
            // only delete on client systems
            deleteOldExisting(classpath);
        }
        return updated;
    }

    /**
     * Build the actual classpath from application settings and environment restrictions.
     *
     * @return the classpath list.
     */
    private List<Jar> detectClasspath() {
        List<Jar> classpath = new ArrayList<>(application.getClasspath());
        String os = StringUtils.lowerCase(SystemInfo.getInstance().getOSName());
        application.getEnvironments().stream()
                // filter to current arch or arch independent environment
                .filter(env -> env.getArch() == arch || env.getArch() == Arch.COMMON)
                // filter to OS independent or current OS environment
                .filter(env -> StringUtils.isBlank(env.getOS()) || os.startsWith(env.getOS()))
                // apply detected environments in sorted order
                .sorted()
                .forEach(env -> classpath.addAll(env.getClasspath()));
        return classpath;
    }

    /**
     * Delete all remaining JAR files not defined by actual classpath and given excludes.
     *
     * @param excludes the exclude JARs (curently installed)
     */
    @SuppressWarnings({"unchecked", "varargs"})
    private void deleteOldExisting(Collection<Jar>... excludes) {
        Set<Jar> exclude = new HashSet<>();
        // The config jar is never deleted, even when it is not on any classpath.
        exclude.add(dnlp.getConfigJar());
        Arrays.stream(excludes).forEach(exclude::addAll);

        loader.deleteExistingJarFiles(exclude);
    }

    private void loadConfig(InstallationAction action) throws IOException, SAXException {
        byte[] configJar = getConfigJar(action);
        boolean dnlpMissing = true;

        try (JarInputStream jarIn = new JarInputStream(new ByteArrayInputStream(configJar))) {
            JarEntry entry = null;
            while ((entry = jarIn.getNextJarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                switch (entry.getName()) {
                    case DNLPConfig.CONFIGJAR_NAME:
                        // The DNLP inside the signed config jar must match the local DNLP byte for
                        // byte. Duplicate entries are each checked, while a later application or
                        // java entry replaces an earlier one.
                        checkDnlpContent(dnlp.getBytes(), IOUtils.toByteArray(jarIn));
                        dnlpMissing = false;
                        break;
                    case ApplicationConfig.CONFIGJAR_NAME:
                        application = new ApplicationConfig(IOUtils.toByteArray(jarIn));
                        break;
                    case JavaConfig.CONFIGJAR_NAME:
                        java = new JavaConfig(IOUtils.toByteArray(jarIn));
                        break;
                    default:
                    // skip all other files
                }
            }
        }
        // A config jar without a DNLP entry is rejected like a mismatch.
        if (dnlpMissing) {
            throw new SecurityException("DNLP configuration doesn't exist in config jar!");
        }
        Objects.requireNonNull(application, "Application.xml missing!");
        Objects.requireNonNull(java, "Java.xml missing!");
    }

    private void checkDnlpContent(byte[] fileDnlp, byte[] jarDnlp) {
        if (Arrays.equals(fileDnlp, jarDnlp)) {
            return;
        }
        // The supplier builds the hex dumps only when SEVERE logging is enabled.
        LOG.severe(() -> "DNLP configuration mismatch!"
                + "\nSize: file='" + fileDnlp.length + "', jar='" + jarDnlp.length + "'"
                + "\nFile content"
                + "\n------------"
                + '\n' + DumpUtils.toHexDump(fileDnlp)
                + "Jar content"
                + "\n-----------"
                + '\n' + DumpUtils.toHexDump(jarDnlp));
        // throw without details of DNLP content
        throw new SecurityException("DNLP configuration mismatch!");
    }

    public enum InstallationAction {
        CREATE,
        REBUILD,
        UPDATE,
        UPDATE_SNAPSHOTS
    }

    /**
     * Sets the update stamp as current time.
     */
    private void setUpdateTime() {
        installation.setUpdateTime(ZonedDateTime.now(DateTimeUtils.UTC));
    }

    /**
     * Downloads or updates the configured config jar and returns a byte array of it to load
     * DNLP/Application/Java description from.
     *
     * @return the data of the config jar
     */
    byte[] getConfigJar(InstallationAction action) {
        // check and download config jar
        if (action == InstallationAction.UPDATE_SNAPSHOTS && !loader.notExists(dnlp.getConfigJar())) {
            loader.updateModificationToLocal(dnlp.getConfigJar());
        } else {
            ProgressSplash.getInstance().addSteps(4);
            loader.download(dnlp.getConfigJar());
        }
        // The certificate is taken from the config jar before its bytes are loaded.
        loader.useCertificate(dnlp.getConfigJar());
        return loader.load(dnlp.getConfigJar());
    }

}
