/*
 * Configures java.util.logging from a classpath properties file and controls the root logger's
 * level. It can also capture log records in memory: collectLogs attaches a list-backed handler to
 * the root logger. That handler records every record it receives from then on and tracks the
 * highest level seen. Its records can later be written as formatted text to a file. Configuration
 * happens once in the static initializer, before ROOT is resolved, so every later call works on
 * the configured root logger.
 */
package com.seltatix.client.distribution.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.commons.io.IOUtils;

public final class LoggerConfig
{
    /**
     * Assigned before the static block runs, since static fields initialize in textual order, so
     * init can already log through it.
     */
    private static final Logger LOG = Logger.getLogger(LoggerConfig.class.getSimpleName());
    private static final Logger ROOT;

    static
    {
        init();
        ROOT = Logger.getLogger("");
    }

    private LoggerConfig()
    {

    }

    public static void init()
    {
        // Reads the bundled logging.properties; a missing resource ends up in the catch of the
        // overload below and is only logged.
        init(LoggerConfig.class.getResourceAsStream("/logging.properties"));
    }

    public static void init(final InputStream aLoggerProperties)
    {
        // The caller's stream is taken over and always closed here. Any failure, not just I/O
        // errors, is logged as SEVERE instead of stopping class initialization.
        try (InputStream in = aLoggerProperties)
        {
            LogManager.getLogManager()
                    .readConfiguration(in);
            LOG.info("Logger initialized");
        }
        catch (final Exception e)
        {
            LOG.log(Level.SEVERE, "Could not configure logger!", e);
        }
    }

    /**
     * Sets the root logger only; child loggers that have their own level keep it.
     */
    public static void setLevel(final Level aLevel)
    {
        ROOT.setLevel(aLevel);
    }

    public static Level getLevel()
    {
        return ROOT.getLevel();
    }

    /**
     * Each call attaches a new handler that stays on the root logger. Only records logged after
     * this call are captured.
     */
    public static LogCollection collectLogs()
    {
        return new DefaultLogCollection();
    }

    public interface LogCollection
    {
        Level getMaxLevel();

        void writeToFile(Path aPath);
    }

    private static class DefaultLogCollection implements LogCollection
    {
        /**
         * Owned by this collection; its record list is what writeToFile replays.
         */
        private final LogListHandler logHandler = new LogListHandler();

        DefaultLogCollection()
        {
            ROOT.addHandler(logHandler);
        }

        @Override
        public void writeToFile(final Path aPath)
        {
            // CREATE plus TRUNCATE_EXISTING replaces any earlier content of the target file
            // instead of appending to it.
            try (OutputStream out = IOUtils.buffer(
                    Files.newOutputStream(aPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)))
            {
                final LogFileHandler fileOut = new LogFileHandler(out);
                logHandler.getMessages()
                        .stream()
                        .forEach(fileOut::publish);
                // Needed because the stream is buffered and the handler is never closed itself;
                // closing the stream afterwards writes the rest to disk.
                fileOut.flush();
            }
            catch (SecurityException | IOException e)
            {
                LOG.log(Level.SEVERE, "Error while writing error log!", e);
            }
        }

        @Override
        public Level getMaxLevel()
        {
            return logHandler.getMaxLevel();
        }

        private static class LogFileHandler extends StreamHandler
        {
            /**
             * setEncoding can throw UnsupportedEncodingException, an IOException, which
             * writeToFile catches. The formatter and platform encoding decide the file's text
             * form.
             */
            LogFileHandler(final OutputStream aOutput) throws IOException
            {
                setOutputStream(aOutput);
                setFormatter(new SimpleFormatter());
                setEncoding(System.getProperty("file.encoding"));
            }
        }
    }

    private static class LogListHandler extends Handler
    {
        private final List<LogRecord> result = new ArrayList<>();
        /**
         * Null until the first record arrives, so getMaxLevel returns null when nothing was
         * logged.
         */
        private Level maxLevel;

        LogListHandler()
        {
            maxLevel = null;
            setFormatter(new SimpleFormatter());
        }

        List<LogRecord> getMessages()
        {
            return result;
        }

        Level getMaxLevel()
        {
            return maxLevel;
        }

        @Override
        public void publish(final LogRecord aRecord)
        {
            // Every record is stored, with no level or filter check.
            result.add(aRecord);
            // Levels are compared by intValue, for example INFO (800) then SEVERE (1000) sets
            // SEVERE, and a later WARNING (900) leaves it unchanged.
            if (maxLevel == null || maxLevel.intValue() < aRecord.getLevel()
                    .intValue())
            {
                maxLevel = aRecord.getLevel();
            }
        }

        @Override
        public void flush()
        {
        }

        @Override
        public void close()
        {
        }
    }
}
