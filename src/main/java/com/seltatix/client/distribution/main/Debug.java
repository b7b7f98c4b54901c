/*
 * Diagnostic entry point that logs launch details and writes them to a file. The static block sets
 * the English locale and the FINEST level before the logger exists. main starts a log collection,
 * logs the arguments, JVM runtime arguments, system info and user groups, then calls exit. exit
 * writes the collected log with prefix "AppStartDebug-" to the temp dir and ends the JVM. Uncaught
 * exceptions take the same exit path with code 98.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.util.AclUtils;
import com.seltatix.client.distribution.util.LoggerConfig;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Debug {

    private static final Logger LOG;
    private static LoggerConfig.LogCollection logCollection;

    static {
        Locale.setDefault(Locale.ENGLISH);
        LoggerConfig.setLevel(Level.FINEST);
        LOG = Logger.getLogger(Debug.class.getSimpleName());
    }

    public static void main(String... aArgs) {
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        // Collection starts before any logging so every later message lands in the file written by
        // exit.
        logCollection = LoggerConfig.collectLogs();
        LOG.log(Level.INFO,
            () -> "Arguments:\n" + Arrays.stream(aArgs).collect(Collectors.joining("\n")));
        logRuntimeArgs();
        SystemInfo.getInstance().logConfig();
        AclUtils.logUserGroups();
        exit(0);
    }

    static void exit(int aExitCode) {
        // Exit code 0 is logged as INFO, any other code as SEVERE.
        LOG.log(aExitCode == 0 ? Level.INFO : Level.SEVERE,
            "Application ends with exit code ''{0}''!", aExitCode);
        LogFileCreator.createLogFile(logCollection, "AppStartDebug-",
            new File(System.getProperty("java.io.tmpdir")));
        System.exit(aExitCode);
    }

    static void logRuntimeArgs() {
        try {
            List<String> runArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
            LOG.log(Level.INFO, () -> "Runtime arguments:\n" + runArgs.stream().collect(
                Collectors.joining("\n")));
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not log runtime arguments!", ex);
        }
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread aThread, Throwable aException) {
            LOG.log(Level.SEVERE, aException,
                () -> "Exception occured in thread '" + aThread.getName() + "'!");
            exit(98);
        }
    }
}
