/*
 * Writes a collected log to a uniquely named ".log" file and can open it. createLogFile tries the
 * user log directory and falls back to the user temp directory, returning null if both fail.
 * showLog writes the collection to that file and opens it through ExternalContent; open failures
 * are only logged.
 */
package com.seltatix.client.distribution.main;

import com.seltatix.client.distribution.util.LoggerConfig;
import com.seltatix.dnlp.config.UserLocation;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFileCreator {

  private static final Logger LOG = Logger.getLogger(LogFileCreator.class.getSimpleName());

  private LogFileCreator() {
  }

  public static void showLog(final LoggerConfig.LogCollection aCollection, final String aLogFilePrefix) {
    final File log = createLogFile(aCollection, aLogFilePrefix);
    if (log == null) {
      return;
    }
    try {
      aCollection.writeToFile(log.toPath());
      ExternalContent.open(log.toURI().toURL());
    } catch (final IOException e) {
      LOG.log(Level.SEVERE, e, () -> "Could show error log '" + log.getPath() + "'!");
    }
  }

  public static File createLogFile(final LoggerConfig.LogCollection aCollection, final String aLogFilePrefix) {
    try {
      // Any exception here, including one from UserLocation, leads to the temp-directory attempt
      // below instead of ending the method.
      final File log = createLogFile(aCollection, aLogFilePrefix, UserLocation.getInstance().getLogDir().toFile());
      if (log != null) {
        return log;
      }
    } catch (final Exception e) {
      LOG.log(Level.SEVERE, "Could not write error log to user location!", e);
    }

    // copy log to temp-dir without throwing an exception
    return createLogFile(aCollection, aLogFilePrefix, UserLocation.getInstance().getTempDir().toFile());
  }

  public static File createLogFile(final LoggerConfig.LogCollection aCollection, final String aLogFilePrefix, final File aLogDir) {
    try {
      // createTempFile adds a random part between prefix and suffix, so repeated failures never
      // overwrite an earlier log; an I/O error returns null.
      final File log = File.createTempFile(aLogFilePrefix, ".log", aLogDir);
      aCollection.writeToFile(log.toPath());
      return log;
    } catch (final IOException e) {
      LOG.log(Level.SEVERE, "Could not write error log!", e);
    }
    return null;
  }

}
