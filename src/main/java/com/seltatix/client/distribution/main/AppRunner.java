/*
 * Starts an installed app as a separate JVM process and turns the outcome into an int result code.
 * start creates a runner whose createProcessBuilder assembles the command line, the environment
 * and the working directory "content" under the app home. The command line holds the resolved java
 * executable, heap dump path, VM options, merged system properties, native library path,
 * classpath, main class and arguments. The static log settings from configureLogFile (using the
 * options of getLogFileOptions) decide where the child's standard output goes, so they must be set
 * before start. Each runner resolves its java home once and caches it.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.config.OS;
import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.main.config.InstallationConfig;
import com.seltatix.client.distribution.main.config.JreResolver;
import com.seltatix.client.distribution.main.config.LauncherConfig;
import com.seltatix.client.distribution.main.config.LocalConfig;
import com.seltatix.client.distribution.util.HelperUtils;
import com.seltatix.client.distribution.util.JreUtils;
import com.seltatix.dnlp.config.UserLocation;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.lang3.StringUtils;

public final class AppRunner {

    private static final Logger LOG = Logger.getLogger(AppRunner.class.getSimpleName());
    private static final String JAVA_LIBRARY_PATH = "java.library.path";
    /**
     * Shared by all runners; written only by configureLogFile and read by getOutput when a process
     * builder is created.
     */
    private static boolean createLog;
    private static File logFile;

    private final InstallationConfig config;
    private final Path appHome;
    private final Path execRoot;
    private final String[] args;
    /**
     * Filled on the first getJavaHome call, so the JRE cleanup and detection run at most once per
     * runner.
     */
    private String javaHome;

    AppRunner(InstallationConfig aConfig, Path aAppHome, String[] aArgs) {
        config = aConfig;
        appHome = aAppHome;
        // Serves both as the child's working directory and as the base for resolving native
        // library paths.
        execRoot = appHome.resolve("content");
        args = aArgs;
    }

    ProcessBuilder createProcessBuilder() {
        // build() runs first and resolves the java home through getJreCommand, so
        // prepareEnvironment below reuses the cached value.
        ProcessBuilder builder = new ProcessBuilder(build());
        builder.redirectOutput(getOutput());
        // Standard error is inherited whatever the log options are; only standard output can go to
        // a file.
        builder.redirectError(Redirect.INHERIT);
        prepareEnvironment(builder.environment());
        builder.directory(execRoot.toFile());
        return builder;
    }

    private Redirect getOutput() {
        // No logging inherits the console, and an explicit file gets its parent directories
        // created. Otherwise a temp file goes in the user log dir, e.g. DNLP name "foo.dnlp" gives
        // a name starting "AppRunner-foo" and ending ".log".
        if (!createLog) return Redirect.INHERIT;
        else if (logFile != null) {
            logFile.getAbsoluteFile().getParentFile().mkdirs();
            return Redirect.to(logFile);
        } else try {
            File log = File.createTempFile(AppRunner.class.getSimpleName() + '-' + StringUtils.substringBefore(config.getDNLPName(),
                ".dnlp"), ".log",
                                           UserLocation.getInstance().getLogDir().toFile());
            return Redirect.to(log);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, ex,
                () -> "Could not create log file for app '" + config.getTitle() + "'!");

            return Redirect.INHERIT;
        }
    }

    private void prepareEnvironment(Map<String, String> aEnv) {
        // set JAVA_HOME to the detected jre
        aEnv.put("JAVA_HOME", getJavaHome());

        // Only the "Path" key is read; the JRE bin goes in front so its executables win, and a
        // blank or missing value is left untouched.
        String path = aEnv.get("Path");
        if (StringUtils.isNoneBlank(path)) {
            path = getJreBin() + File.pathSeparatorChar + path;
            aEnv.put("Path", path);
        }

        // Dumps the environment sorted by key, one entry per line; the supplier keeps the work off
        // unless FINEST is on.
        LOG.log(Level.FINEST, () ->
            aEnv.entrySet().stream().sorted(Entry.comparingByKey()).map(
                                                             aEntry -> aEntry.getKey() + '=' + aEntry.getValue())
                .collect(Collectors.joining("\n")));
    }

    private List<String> build() {
        List<String> processArgs = new ArrayList<>(200);
        // Order matters: JVM options must precede "-cp" and the main class, and everything after
        // the main class reaches the app, with caller arguments after the configured ones.
        processArgs.add(getJreCommand());
        // startup parameters
        processArgs.add("-XX:HeapDumpPath=" + UserLocation.getInstance().getLogDir());
        processArgs.addAll(config.getVmOptions());
        processArgs.addAll(getProperties());
        // jni library path
        HelperUtils.onValue(getNativeLibPath(),
            aPath -> processArgs.add("-D" + JAVA_LIBRARY_PATH + '=' + aPath));

        processArgs.add("-cp");
        processArgs.add(getClasspath());
        processArgs.add(config.getMainClass());
        processArgs.addAll(config.getArguments());
        processArgs.addAll(Arrays.asList(args));

        return processArgs;
    }

    private String getJreCommand() {
        return getJreBin() + File.separatorChar + getJavaCmd();
    }

    private String getJreBin() {
        return getJavaHome() + File.separatorChar + "bin";
    }

    private String getJavaCmd() {
        // With java home "C:\jre" on Windows this gives "C:\jre\bin\javaw.exe", the console-less
        // launcher; elsewhere "<home>/bin/java".
        return SystemInfo.getInstance().getOS() == OS.WINDOWS ? "javaw.exe" : "java";
    }

    private String getJavaHome() {
        if (Objects.isNull(javaHome)) {
            // delete unused jre install directories
            JreResolver.getInstance().deleteUnused(config.getJre());
            // detect correct installed jre
            javaHome = JreResolver.getInstance().detectJreDir(config.getJre());
        }
        return javaHome;
    }

    private List<String> getProperties() {
        // Later puts win, e.g. a key in both the app config and the global properties takes the
        // global value, and the launcher keys below override both.
        Map<String, String> properties = new HashMap<>(config.getProperties());
        properties.putAll(LocalConfig.getInstance().getGlobalProperties());

        properties.put("com.seltatix.appstart.version",
            LauncherConfig.getInstance().getVersion());
        // The app id property is added only when the config has one.
        Optional.ofNullable(config.getAppId()).ifPresent(
            aAppId -> properties.put("com.seltatix.appstart.app.id", aAppId));
        // These two values are passed on from the launcher's own system properties to the child.
        HelperUtils.onValue(System.getProperties(), "com.seltatix.appstart.setup.version",
            aValue -> properties.put("com.seltatix.appstart.setup.version", aValue));
        HelperUtils.onValue(System.getProperties(), "com.seltatix.appstart.update.site",
            aValue -> properties.put("com.seltatix.appstart.update.site", aValue));

        return JreUtils.propertiesToVmArgs(properties);
    }

    private String getNativeLibPath() {
        // Native lib jar paths are de-duplicated, resolved against execRoot and normalized, e.g.
        // "lib" and "native" give "/app/content/lib:/app/content/native" on Unix; no native jars
        // gives an empty string.
        return config.getClasspath().stream().filter(Jar::isNativeLib).map(Jar::getPath).distinct()
            .map(execRoot::resolve).map(Path::toAbsolutePath).map(Path::normalize)
            .map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    }

    private String getClasspath() {
        // Artifact paths are joined as given, so relative entries resolve against the working
        // directory execRoot.
        return config.getClasspath().stream().map(Jar::getArtifactPath).collect(
            Collectors.joining(File.pathSeparator));
    }

    public static OptionGroup getLogFileOptions() {
        // As one group, commons-cli accepts at most one of "log" and "logfile" per command line.
        OptionGroup logging = new OptionGroup();
        logging.addOption(new Option("log", false, "create app log"));
        logging.addOption(new Option("logfile", true, "create app log file"));
        return logging;
    }

    public static void configureLogFile(CommandLine aCli) {
        // "logfile" both enables logging and fixes the file; "log" alone enables a temp log file.
        if (aCli.hasOption("logfile")) {
            logFile = new File(aCli.getOptionValue("logfile"));
            createLog = true;
        } else {
            createLog = aCli.hasOption("log");
        }
    }

    public static int start(File aAppHome, InstallationConfig aConfig, String[] aArguments) {
        AppRunner runner = new AppRunner(aConfig, aAppHome.toPath(), aArguments);
        try {
            ProcessBuilder builder = runner.createProcessBuilder();
            LOG.log(Level.FINEST, () -> String.join(" ", builder.command()));
            Process process = builder.start();
            // signal splash process to stop
            ProgressSplash.getInstance().stop();
            // wait for process
            switch (waitFor(process)) {
                case RUNNING:
                    LOG.info(() -> "Successful start of app '" + aConfig.getTitle() + "'!");
                    return 0;
                case FINISHED:
                    LOG.warning(
                        () -> "App '" + aConfig.getTitle() + "' terminated with exit code '" +
                              process.exitValue() + "'!");
                    return -1;
                default:
                    LOG.severe(() -> "Abnormal end of app '" + aConfig.getTitle() + "'!");
                    return -2;
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, ex,
                () -> "Error occured running app '" + aConfig.getTitle() + "'!");
            return -3;
        }
    }

    private static ProcessState waitFor(Process aProcess) {
        try {
            // Success only means the child did not end within the one-second window.
            if (aProcess.waitFor(1, TimeUnit.SECONDS)) {
                return ProcessState.FINISHED;
            } else {
                return ProcessState.RUNNING;
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the exception so callers can still see it.
            Thread.currentThread().interrupt();
            LOG.warning(ex.getLocalizedMessage());
            return ProcessState.ABNORMAL_END;
        }
    }

    private static enum ProcessState {
        RUNNING, FINISHED, ABNORMAL_END
    }
}
