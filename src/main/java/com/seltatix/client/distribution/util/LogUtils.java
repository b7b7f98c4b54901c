/*
 * Logging helpers for java.util.logging that build their text inside suppliers, so nothing is
 * formatted unless the logger accepts the level. logStackTrace appends the current call stack to a
 * message. logProperties writes a titled, underlined, sorted dump of a Properties object, and
 * logSystemProperties applies it to the JVM's system properties.
 */
package com.seltatix.client.distribution.util;

import java.util.Comparator;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class LogUtils
{
    private LogUtils()
    {

    }

    public static final void logStackTrace(final Logger aLogger, final Level aLevel,
            final Supplier<String> aMessageSupplier)
    {
        aLogger.log(aLevel, () -> addStackTrace(aMessageSupplier.get()));
    }

    private static final String addStackTrace(final String aMessage)
    {
        // The exception is created when the logger calls the supplier, so it captures the stack at
        // that moment inside the logging call.
        final StackTraceElement[] stackTrace = new RuntimeException().getStackTrace();
        final StringBuilder result = new StringBuilder(aMessage.length() + stackTrace.length * 130);
        result.append(aMessage).append('\n');
        // Starting at index 2 skips the two innermost frames, this method and the lambda in
        // logStackTrace that calls it.
        for (int x = 2; x < stackTrace.length; x++)
        {
            result.append("     ").append(stackTrace[x]).append('\n');
        }
        return result.toString();
    }

    public static final void logSystemProperties(final Logger aLogger, final Level aLevel)
    {
        logProperties(aLogger, aLevel, "System Properties", System.getProperties());
    }

    public static final void logProperties(final Logger aLogger, final Level aLevel, final String aMessage,
            final Properties aProperties)
    {
        aLogger.log(aLevel, () -> buildPropertyLogText(aMessage, aProperties));
    }

    private static final String buildPropertyLogText(final String aMessage, final Properties aProperties)
    {
        final StringBuilder logText = new StringBuilder(1_000)
                .append('\n')
                .append(aMessage)
                .append('\n');
        // The underline has one '=' per title character, so "System Properties" gets 17.
        IntStream.range(0, aMessage.length())
                .forEach(i -> logText.append('='));
        logText.append('\n');
        logText.append(toString(aProperties));
        return logText.toString();
    }

    private static final String toString(final Properties aProperties)
    {
        // Entries are ordered by comparing their string forms, which keeps the output in a fixed
        // order instead of hash order.
        return aProperties.entrySet()
                .stream()
                .sorted(Comparator.comparing(Object::toString))
                .map(e -> e.getKey()
                        .toString() + '=' + e.getValue() + '\n')
                .collect(Collectors.joining());
    }
}
