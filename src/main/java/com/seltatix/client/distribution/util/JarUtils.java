/*
 * Reads main-section attributes from a JAR manifest, either a single value by name or all of them
 * as a string map. Each operation is an overload chain that narrows its input step by step: a Path
 * becomes a File, the File is opened as a JarFile without signature verification and closed again,
 * and the JarFile yields its Manifest. The Manifest overloads do the actual lookup. Failures never
 * propagate: an unreadable file or manifest gives null for a single attribute and an empty map for
 * all attributes, the same result as a JAR that has no manifest.
 */
package com.seltatix.client.distribution.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

public final class JarUtils
{
    private JarUtils()
    {

    }

    public static final String getManifestAttribute(final Path aFile, final Name aAttr)
    {
        return getManifestAttribute(aFile.toFile(), aAttr);
    }

    public static final String getManifestAttribute(final File aFile, final Name aAttr)
    {
        // Opened with verification off, so signatures are not checked; try-with-resources closes
        // the JAR before the already extracted string is returned.
        try (JarFile jar = new JarFile(aFile, false))
        {
            return getManifestAttribute(jar, aAttr);
        }
        catch (final IOException e)
        {
            // cannot be read -> no attribute
            return null;
        }
    }

    public static final String getManifestAttribute(final JarFile aJar, final Name aAttr)
    {
        try
        {
            return getManifestAttribute(aJar.getManifest(), aAttr);
        }
        catch (final IOException e)
        {
            return null;
        }
    }

    public static final String getManifestAttribute(final Manifest aManifest, final Name aAttr)
    {
        // A JAR without a manifest gets here with null and is treated like a missing attribute.
        if (aManifest == null)
        {
            return null;
        }
        // Only the main section is searched; per-entry sections of the manifest are ignored.
        final Attributes attributes = aManifest.getMainAttributes();
        return attributes.getValue(aAttr);
    }

    public static final Map<String, String> getManifestAttributes(final Path aFile)
    {
        return getManifestAttributes(aFile.toFile());
    }

    public static final Map<String, String> getManifestAttributes(final File aFile)
    {
        try (JarFile jar = new JarFile(aFile, false))
        {
            return getManifestAttributes(jar);
        }
        catch (final IOException e)
        {
            // cannot be read -> no attributes
            return Collections.emptyMap();
        }
    }

    public static final Map<String, String> getManifestAttributes(final JarFile aJar)
    {
        try
        {
            return getManifestAttributes(aJar.getManifest());
        }
        catch (final IOException e)
        {
            return Collections.emptyMap();
        }
    }

    public static final Map<String, String> getManifestAttributes(final Manifest aManifest)
    {
        if (aManifest == null)
        {
            // This empty map is immutable, while the collected map below can be modified, so
            // callers must not write to the result.
            return Collections.emptyMap();
        }
        final Attributes attr = aManifest.getMainAttributes();
        // Keys become the attribute names as text, for example Main-Class, and values are
        // stringified; each name occurs once in Attributes, so toMap sees no duplicate keys.
        return attr.entrySet()
                .stream()
                .map(aEntry -> new String[] {aEntry.getKey().toString(), aEntry.getValue().toString()})
                .collect(Collectors.toMap(aStrings -> aStrings[0], aStrings -> aStrings[1]));
    }
}
