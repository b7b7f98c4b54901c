/*
 * Lazily builds a single process-wide runtime, picking the default or the unsupported variant by
 * checking launcher system properties and the API version stored on the classpath. getInstance
 * triggers createInstance, which calls isPlatformSupported and then reads the app id again for the
 * default runtime. The platform checks log why the API was enabled or disabled.
 */
package com.seltatix.dnlp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DnlpRuntime {
    protected static final Logger LOGGER = Logger.getLogger(DnlpRuntime.class.getName());
    static final String LAUNCHER_VERSION_PROPERTY_KEY = "com.seltatix.appstart.version";
    static final String LAUNCHER_APP_ID_PROPERTY_KEY = "com.seltatix.appstart.app.id";

    /**
     * Assigned only inside createInstance, and only while it is still null, so it is never
     * replaced once set.
     */
    private static DnlpRuntime instance;

    DnlpRuntime() {

    }

    public static DnlpRuntime getInstance() {
        // Unlocked fast path; createInstance checks for null again under the class lock, so
        // concurrent first calls still build just one runtime.
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (instance == null) {
            instance = isPlatformSupported()
                ? new DefaultDnlpRuntime(resolveAppId())
                : new UnsupportedDnlpRuntime();
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a warning, e.g. an app id
     * that is set but has no launcher version property returns false at the second check, before
     * the resource file is read.
     */
    static boolean isPlatformSupported() {
        String appId = resolveAppId();
        if (appId == null || appId.isEmpty()) {
            LOGGER.warning("Can't detect app id. DNLP API has been disabled.");
            return false;
        }
        Optional<Version> launcherVersion = getLauncherVersion();
        if (! launcherVersion.isPresent()) {
            LOGGER.warning("Can't detect launcher version. DNLP API has been disabled.");
            return false;
        }
        Optional<Version> apiVersion = getApiVersion();
        if (! apiVersion.isPresent()) {
            LOGGER.warning("Can't detect api version. DNLP API has been disabled.");
            return false;
        }
        // Both versions are known to be present here, so the final verdict rests on
        // Version.isSupportedBy alone.
        if (! apiVersion.get().isSupportedBy(launcherVersion.get())) {
            LOGGER.warning("The launcher (" + launcherVersion.get()
                + ") does not support the requested API version (" + apiVersion.get()
                + "). DNLP API has been disabled.");
            return false;
        }
        // A supplier is passed so the message is only built when INFO logging is enabled.
        LOGGER.info(() -> "The launcher (" + launcherVersion.get()
            + ") supports the requested api version (" + apiVersion.get()
            + "). DNLP API has been enabled.");
        return true;
    }

    private static Optional<Version> getLauncherVersion() {
        // An unset property passes null to Version.parse, which then decides the result.
        return Version.parse(System.getProperty(LAUNCHER_VERSION_PROPERTY_KEY, null));
    }

    static Optional<Version> getApiVersion() {
        // Reads the "version" key of meta-data.properties at the classpath root; only an
        // IOException is turned into an empty result.
        try (InputStream in = DnlpRuntime.class.getResourceAsStream("/meta-data.properties")) {
            Properties properties = new Properties();
            properties.load(in);
            return Version.parse(properties.getProperty("version"));
        } catch (IOException aE) {
            LOGGER.log(Level.WARNING, "Failed to read api version from meta-data.properties", aE);
            return Optional.empty();
        }
    }

    private static String resolveAppId() {
        return System.getProperty(LAUNCHER_APP_ID_PROPERTY_KEY, null);
    }

    public abstract String getAppId();
    public abstract Optional<AppStartUriService> getAppStartUriService();
}
