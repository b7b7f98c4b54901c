package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.config.OS;
import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.main.config.JreResolver;
import com.seltatix.client.distribution.main.config.LocalConfig;
import com.seltatix.client.distribution.main.start.Starter;
import com.seltatix.client.distribution.util.AclUtils;
import com.seltatix.client.distribution.util.HelperUtils;
import com.seltatix.client.distribution.util.JreUtils;
import com.seltatix.client.distribution.util.LogUtils;
import com.seltatix.client.distribution.util.LoggerConfig;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Start class for appstart-main, building the process to start the current version.
 */  
public final class Launcher {

  private static final Logger LOG;

  private static LoggerConfig.LogCollection logCollection;

  private final String[] args;

  private final Path currentVersionJar;

  static {
    // The locale and the FINEST level are set before the logger is created, so the static LOG is
    // built under them.
    Locale.setDefault(Locale.ENGLISH);
    LoggerConfig.setLevel(Level.FINEST);
    LOG = Logger.getLogger(Launcher.class.getSimpleName());
  }

  private Launcher(final Path aCurrentVersionJar, final String ... aArgs) {
    super();
    // Normalized and absolute, so the -cp argument stays valid in the child even though its
    // working directory is set separately.
    currentVersionJar = aCurrentVersionJar.normalize().toAbsolutePath();
    args = aArgs;
  }

  /**
   * Check for the current version and eventually download this version. Then start it with the current jvm.
   *
   * @param aArgs program arguments passed on to the started version
   */
  public static void main(final String ... aArgs) {
    // Any uncaught exception in any thread ends the launcher with code 998 and names the failing
    // thread in the log.
    Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> exit(998, exception, thread));

    // Set before any real work so that exit can always pass it to LogFileCreator when the launcher
    // fails.
    logCollection = LoggerConfig.collectLogs();

    LoggerConfig.setLevel(Level.INFO);

    try {
      // log system properties so it can be seen even when an error happens while reading properties
      LogUtils.logSystemProperties(LOG, Level.FINEST);
      // add global appstart properties files
      LOG.finest("Adding global properties to system properties...");
      // putAll overwrites system properties with the same key, so global property values win over
      // the command line.
      System.getProperties().putAll(LocalConfig.getInstance().getGlobalProperties());
      LogUtils.logSystemProperties(LOG, Level.FINER);

      // exit(0) calls System.exit, so neither here nor in the development branch below does
      // control reach the update or process code.
      if (Starter.isAppStartUriParameterPresent(aArgs)) {
        LOG.log(Level.INFO, "appstart:// uri invocation, skip update check and start directly!");
        Start.main(aArgs);
        exit(0);
      }

      final Updater.JarInfo currentJar = Updater.update();

      if (currentJar.getLocation() == null) {
        LOG.log(Level.INFO, "Start directly since we are in development environment!");
        Start.main(aArgs);
        exit(0);
      }

      final Launcher launcher = new Launcher(currentJar.getLocation(), aArgs);
      final ProcessBuilder builder = launcher.createProcessBuilder();
      LOG.log(Level.INFO, "AppStart command:\n{0}", String.join("\n", builder.command()));

      final Process starter = builder.start();

      // wait up to two seconds so a process failing right after start can be detected
      if (currentJar.isNoUpdate()) {
        // When an update took place there is no wait, so the check below sees the process almost
        // right after start.
        starter.waitFor(2, TimeUnit.SECONDS);
      }

      // isAlive is tested first because exitValue throws while the process is still running; the
      // short-circuit keeps that call for a terminated process.
      if (starter.isAlive() || starter.exitValue() == 0) {
        LOG.log(Level.INFO, "AppStart start process is alive...");
        exit(0);
      } else {
        LOG.log(Level.SEVERE, "AppStart terminated with exit code ''{0}''!", starter.exitValue());
        exit(900);
      }
    } catch (final InterruptedException e) {
      LOG.log(Level.SEVERE, "Started process interrupted!", e);
      // Restoring the interrupt flag keeps the interruption visible; both catch blocks fall
      // through to exit code 999.
      Thread.currentThread().interrupt();
    } catch (final Exception e) {
      LOG.log(Level.SEVERE, "Error while executing current version launcher jar!", e);
    }
    exit(999);
  }

  private static void exit(final int aExitCode) {
    exit(aExitCode, null);
  }

  private static void exit(final int aExitCode, final Throwable aException) {
    exit(aExitCode, aException, Thread.currentThread());
  }

  private static void exit(final int aExitCode, final Throwable aException, final Thread aThread) {
    LOG.log(aExitCode == 0 ? Level.INFO : Level.SEVERE, "Launcher ends with exit code ''{0}''!", aExitCode);

    // Success skips the error log and the log file entirely.
    if (aExitCode == 0) {
      System.exit(0);
    }

    // else aExitCode != 0
    AclUtils.logUserGroups();

    // Without a given exception, a new IllegalStateException carrying the exit code is logged so
    // that the log always has a stack trace.
    LOG.log(Level.SEVERE,
            aException != null ? aException : new IllegalStateException("Exit launcher with error code '" + aExitCode + "'!"),
            () -> "Error in thread '" + aThread.getName() + "' while executing current version launcher jar!");

    LogFileCreator.showLog(logCollection, Launcher.class.getSimpleName());
    System.exit(aExitCode);
  }

  ProcessBuilder createProcessBuilder() {
    final ProcessBuilder builder = new ProcessBuilder(build());
    builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
    // The child writes straight to this process's stdout and stderr.
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);

    prepareEnvironment(builder.environment());
    // working directory is the current directory
    builder.directory(FileSystems.getDefault().getPath(".").toAbsolutePath().toFile());
    return builder;
  }

  private void prepareEnvironment(final Map<String, String> aEnv) {
    aEnv.put("JAVA_HOME", getJavaHome());
    // add jre bin to Path on windows
    String path = aEnv.get("Path");
    // The JRE bin directory is only prepended when a non-blank variable stored under exactly the
    // key "Path" exists; otherwise the search path is left as it is.
    if (StringUtils.isNoneBlank(path)) {
      path = getJreBin() + File.pathSeparatorChar + path;
      aEnv.put("Path", path);
    }
    LOG.log(Level.INFO, () -> aEnv.entrySet()
        .stream()
        .sorted((a1, a2) -> a1.getKey().compareTo(a2.getKey()))
        .map(aEntry -> aEntry.getKey() + '=' + aEntry.getValue())
        .collect(Collectors.joining("\n")));
  }

  /**
   * Build a full qualified starter command consisting of:
   * <ul>
   * <li>java exec</li>
   * <li>jvm args</li>
   * <li>classpath & main class</li>
   * <li>main program parameters</li>
   * </ul>
   */
  private List<String> build() {
    // Order matters: java command, heap args, launcher ini args, VM properties, -D properties,
    // classpath, Start class; everything after the class name reaches Start as program arguments.
    final List<String> processArgs = new ArrayList<>(200);

    // java command
    processArgs.add(getJreCommand());

    processArgs.addAll(getHeapArgs());

    processArgs.addAll(getLaucherArgs());

    // jvm parameters
    processArgs.addAll(getProperties());

    // important system properties
    addProperty(processArgs, "com.seltatix.appstart.root");
    addProperty(processArgs, "com.seltatix.appstart.java.dir");
    addProperty(processArgs, "com.seltatix.appstart.version");
    addProperty(processArgs, "com.seltatix.appstart.setup.version");
    addProperty(processArgs, "com.seltatix.appstart.update.site");

    // class path
    processArgs.add("-cp");
    processArgs.add(currentVersionJar.toFile().getAbsolutePath());
    // target class to start
    processArgs.add(Start.class.getName());
    // parameters to be used by class to start
    processArgs.addAll(Arrays.asList(args));
    return processArgs;
  }

  private List<String> getHeapArgs() {
    // Heap sizes from the launcher ini win: if it has any -Xms or -Xmx, none are copied from this
    // JVM, because the ini args are added anyway. With an empty ini and this JVM started with
    // -Xms256m -Xmx1g, both flags are passed on.
    if (! filterHeapArgs(getLaucherArgs()).isEmpty()) {
      return Collections.emptyList();
    }

    final List<String> runtimeArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
    return filterHeapArgs(runtimeArgs);
  }

  private List<String> filterHeapArgs(final List<String> aArgs) {
    return aArgs
        .stream()
        .filter(arg -> arg.startsWith("-Xms") || arg.startsWith("-Xmx"))
        .collect(Collectors.toList());
  }

  private void addProperty(final List<String> aArgs, final String aKey) {
    // The callback adds one "-D<key>=<value>" entry, for example
    // "-Dcom.seltatix.appstart.root=/opt/app".
    HelperUtils.onValue(System.getProperties(), aKey, value -> aArgs.add("-D" + aKey + '=' + value));
  }

  private String getJreCommand() {
    return getJreBin() + File.separatorChar + getJavaCmd();
  }

  private String getJreBin() {
    return getJavaHome() + File.separatorChar + "bin";
  }

  private String getJavaCmd() {
    // On Windows javaw.exe starts the child without a console window.
    return SystemInfo.getInstance().getOS() == OS.WINDOWS ? "javaw.exe" : "java";
  }

  private String getJavaHome() {
    final Path currentHome = Paths.get(System.getProperty("java.home")).normalize().toAbsolutePath();
    String jreHome = null;
    // An IllegalStateException from resolving or locating the JRE falls back to the running JVM's
    // java.home, and so does an empty resolved directory.
    try {
      final Jre jre = JreResolver.getInstance().toJre(currentHome);
      // prefer the jre home from the jre resolver, but only if it is not empty
      jreHome = JreResolver.getInstance().detectJreDir(jre);
    } catch (final IllegalStateException e) {
      LOG.log(Level.FINE, () -> "Using the running JRE '" + currentHome + "': " + e.getMessage());
    }
    return StringUtils.isEmpty(jreHome) ? currentHome.toString() : jreHome;
  }

  private List<String> getProperties() {
    return JreUtils.propertiesToVmArgs(LocalConfig.getInstance().getGlobalProperties());
  }

  private List<String> getLaucherArgs() {
    return LocalConfig.getInstance().getLauncherIni();
  }
}
