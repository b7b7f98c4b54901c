/*
 * Handles an app start URI by parsing it, finding the installed app whose Installation.xml carries
 * the same app id, and building that app's DNLP URL from its codebase and DNLP name. It then fires
 * an invocation event so an already running instance can take the URI; only if none consumes it
 * does the parent's launcher update run, followed by startAfterUpdate launching the app with the
 * URI's arguments. The fields appStartUri and dnlpUrl are filled in start() and read in
 * startAfterUpdate(), so start() must run first.
 */
package com.seltatix.client.distribution.main.start;

import com.seltatix.client.distribution.main.config.InstallationConfig;
import com.seltatix.client.distribution.main.config.InstallationLocation;
import com.seltatix.client.distribution.util.FileUtils;
import com.seltatix.dnlp.AppStartUri;
import com.seltatix.dnlp.AppStartUriEvent;
import com.seltatix.dnlp.AppStartUriServiceImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Start strategy implementation for {@link AppStartUri}s
 *
 * @see AppStartUri
 */
final class AppStartUriStartStrategy extends AbstractUpdateLaunchStrategy {
    private static final Logger LOG = Logger.getLogger(AppStartUriStartStrategy.class.getSimpleName());

    private final String uri;

    private AppStartUri appStartUri;
    private String dnlpUrl;

    AppStartUriStartStrategy(String aUri) {
        uri = aUri;
    }

    @Override
    protected Logger logger() {
        return LOG;
    }

    @Override
    public void start() {
        try {
            // The return after each exit below keeps later steps from running with a null
            // appStartUri or dnlpUrl.
            appStartUri = AppStartUri.parse(uri);
        } catch (URISyntaxException aE) {
            LOG.log(Level.SEVERE, aE, () -> "Failed to parse uri: " + uri);
            Starter.exit(ExitCode.APP_START_URL_INVALID_FORMAT);
            return;
        }

        InstallationConfig existingApp;
        try {
            // Two failure cases differ: an exception while reading the app directory exits with
            // UNKNOWN_ERROR, while a null result means no installed app matched.
            existingApp = resolveInstalledAppById(appStartUri.getAppId());
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e, () -> "Failed to resolve app for '" + appStartUri.getAppId() + "'");
            Starter.exit(ExitCode.UNKNOWN_ERROR);
            return;
        }

        if (existingApp == null) {
            LOG.log(Level.SEVERE, () -> "Unknown app-id '" + appStartUri.getAppId() +
                "'. Please make sure the app is installed properly!");
            Starter.exit(ExitCode.APP_START_URL_UNKNOWN_APP_ID);
            return;
        }

        // Codebase "base" and DNLP name "x.dnlp" give "base/x.dnlp"; a single slash is always
        // inserted.
        dnlpUrl = existingApp.getCodebase() + '/' + existingApp.getDNLPName();

        // The event fires before the launcher update, so a consumed invocation exits with OK
        // without touching the launcher jar.
        AppStartUriEvent appStartUriEvent = AppStartUriServiceImpl.fireAppStartUriInvokedEvent(appStartUri);
        if (appStartUriEvent.isConsumed()) {
            LOG.log(Level.INFO, () -> "An existing instance has handled "
                + "the uri invocation, no additional instance will be started. Exit.");
            Starter.exit(ExitCode.OK, dnlpUrl);
            return;
        }

        super.start();
    }

    @Override
    protected void startAfterUpdate() {
        try {
            // After Starter.start returns, the process exits with OK; any exception from it leads
            // to UNKNOWN_ERROR, both passing the DNLP URL.
            Starter.start(dnlpUrl, appStartUri.getArgs());
            Starter.exit(ExitCode.OK, dnlpUrl);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e, () -> "Could not load application '" + dnlpUrl + "'!");
            Starter.exit(ExitCode.UNKNOWN_ERROR, dnlpUrl);
        }
    }

    /**
     * Resolves the app with the given app id that is already installed on this system
     *
     * @param aAppId a DNLP app id
     *
     * @return the app configuration (from the app's {@code Installation.xml}) or {@code null} if there is no such app
     *
     * @throws IOException if accessing the previously installed apps failed
     */
    private static InstallationConfig resolveInstalledAppById(String aAppId) throws IOException {
        // If the app directory cannot be opened, an IOException is thrown; each entry is treated
        // as an app folder and the first match in stream order is returned.
        try (DirectoryStream<Path> appDirectory = Files
            .newDirectoryStream(InstallationLocation.getInstance().getAppDir().toPath())) {
            for (Path app : appDirectory) {
                try {
                    InstallationConfig config = new InstallationConfig(FileUtils
                        .load(app.resolve(Starter.APP_INSTALLATION_XML)));
                    if (aAppId.equals(config.getAppId())) {
                        return config;
                    }
                } catch (IOException | SAXException e) {
                    // An unreadable or malformed Installation.xml is logged and skipped, so one
                    // broken app does not hide the others.
                    LOG.log(Level.WARNING, e, () -> "Failed to access installed app '" + app.toAbsolutePath()
                        + "' (ignored)");
                }
            }
        }
        // Reached when the directory is empty or no entry's app id matches.
        return null;
    }
}
