/*
 * Loads java.util.Properties from a file path or a stream supplier, and can flatten them into a
 * String map. Loading never throws. A missing file or a null stream gives empty properties, and a
 * read error is logged at SEVERE and whatever was already loaded is returned. The map overloads
 * chain a loader with toMap.
 */
package com.seltatix.client.distribution.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

public final class PropertyUtils {

    private static final Logger LOG = Logger.getLogger(PropertyUtils.class.getSimpleName());

    private PropertyUtils()
    {

    }

    public static Map<String, String> loadPropertyMap(final Path aPropertyFile)
    {
        return toMap(loadProperties(aPropertyFile));
    }

    public static Map<String, String> loadPropertyMap(final Supplier<InputStream> aInput)
    {
        return toMap(loadProperties(aInput));
    }

    public static Properties loadProperties(final Path aPropertyFile)
    {
        final Properties props = new Properties();
        // If FileUtils.exists rejects the path, the file is skipped without a log entry and props
        // stays empty.
        if (FileUtils.exists(aPropertyFile))
        {
            // Closing the buffered wrapper also closes the underlying file stream.
            try (InputStream in = IOUtils.buffer(Files.newInputStream(aPropertyFile, StandardOpenOption.READ)))
            {
                props.load(in);
            }
            catch (final IOException e)
            {
                // The error is logged instead of rethrown, so the properties read before the
                // failure are still returned.
                LOG.log(Level.SEVERE, e, () -> "Could not load property file '" + aPropertyFile + "'!");
            }
        }

        return props;
    }

    public static Properties loadProperties(final Supplier<InputStream> aInput)
    {
        return fillProperties(new Properties(), aInput);
    }

    /**
     * Loads into the given object, so existing entries stay unless the stream sets the same key
     * again.
     */
    public static Properties fillProperties(final Properties aProperties, final Supplier<InputStream> aInput)
    {
        // The supplier is called once here and its stream is closed afterwards. try-with-resources
        // accepts a null resource, so a supplier that returns null leaves the properties
        // unchanged; Class.getResourceAsStream does this for a missing resource.
        try (InputStream in = aInput.get())
        {
            if (in != null)
            {
                aProperties.load(in);
            }
        }
        catch (final IOException e)
        {
            LOG.log(Level.SEVERE, "Could not load properties!", e);
        }
        return aProperties;
    }

    /**
     * Converts the properties into a map, keys and values turned into strings.
     */
    public static Map<String, String> toMap(final Properties aProperties)
    {
        return aProperties.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> Objects.toString(e.getKey()), e -> Objects.toString(e.getValue())));
    }
}
