/*
 * Describes a jar artifact, either by parsing its file name into path, base name and optional
 * version, or from those parts given directly. The parsed parts feed the artifact and compressed
 * paths and the equality rule. Released versioned jars match on name, path and native flag alone.
 * Snapshot or unversioned jars must also agree on modification time and length, which stay mutable
 * so a file or HTTP header can refresh them.
 */
package com.seltatix.client.distribution.config;

import com.seltatix.client.distribution.util.DateTimeUtils;
import com.seltatix.client.distribution.util.HttpHeader;
import com.seltatix.client.distribution.util.LogUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A Jar
 */
public class Jar
{
    private static final Logger LOG = Logger.getLogger(Jar.class.getSimpleName());
    
    /**
     * Splits 'lib/commons-lang3-3.12.0.jar' into path 'lib/', name 'commons-lang3', version
     * '3.12.0' and fullname 'commons-lang3-3.12.0.jar'; only a hyphen followed by digits and a dot
     * ends the name, so 'lang3' stays in it. 'foo-1.0-SNAPSHOT.jar' gives version '1.0-SNAPSHOT';
     * 'foo.jar' gives a null version and an empty path.
     */
    static final Pattern JAR_NAME = Pattern.compile("^(?<path>(?:[a-zA-Z0-9]+\\/)*)"
        + "(?<fullname>(?<name>[a-zA-Z0-9]+(?:(?:\\-(?!\\d+\\.)|_|\\.)[a-zA-Z0-9]+)*(?=(?:\\-\\d+[^\\-].*)?\\.jar))"
        + "(?:\\-(?<version>\\d+(?:(?:\\.\\d+)*\\S*))*)?\\.jar)$");
    
    private final String name;
    
    private final String compressedName;

    private final String fullName;
    
    private final String path;
    
    private final String version;
    
    private final boolean snapshotVersion;
    
    private final boolean nativeLib;
    
    private ZonedDateTime modification;
    
    private Long length;

    /**
     * Lazily cached hash, built only from the final fields fullName and path, so later changes to
     * modification or length cannot make it stale.
     */
    private Integer hash;
    
    public Jar(final String aJarName, final boolean aNative)
    {
        this(aJarName, null, null, aNative);
    }
    
    public Jar(final File aJarFile)
    {
        this(aJarFile, false);
    }
    
    public Jar(final File aJarFile, final boolean aNative)
    {
        // Only the bare file name is parsed, so the path is empty; timestamp and size come from
        // the file itself.
        this(aJarFile.getName(), DateTimeUtils.millisToZonedDateTime(aJarFile.lastModified()), Long.valueOf(aJarFile.length()), aNative);
    }
    
    public Jar(final String aJarName, final ZonedDateTime aModification, final Long aLength, final boolean aNative)
    {
        final Matcher matcher = JAR_NAME.matcher(aJarName);
        
        // The pattern is anchored at both ends, so find() succeeds only when the whole name
        // matches.
        if (matcher.find() == false)
        {
            throw new IllegalArgumentException("Illegal jar '" + aJarName + "'!");
        }
        
        this.fullName = matcher.group("fullname");
        this.name = matcher.group("name");
        this.path = matcher.group("path");
        this.version = matcher.group("version");
        this.snapshotVersion = StringUtils.endsWith(version, "-SNAPSHOT");
        // The suffix follows the full name including '.jar', giving e.g. 'foo-1.0.jar.pack.gz'.
        this.compressedName = fullName + ".pack.gz";
        this.modification = aModification;
        this.length = aLength;
        this.nativeLib = aNative;
    }

    public Jar(final String aName, final String aVersion, final String aCompresssedName, final String aPath, final ZonedDateTime aModification, final long aLength, final boolean aNative)
    {
        this.name = aName;
        this.path = aPath;
        this.version = aVersion;
        // Rebuilds the file name from its parts: name 'foo' with version '1.0' gives
        // 'foo-1.0.jar', and a blank version gives 'foo.jar'. The compressed name is taken as
        // given, not derived.
        this.fullName = (StringUtils.isNotBlank(version) ? aName + '-' + aVersion : aName) + ".jar";
        this.snapshotVersion = StringUtils.endsWith(version, "-SNAPSHOT");
        this.compressedName = aCompresssedName;
        this.modification = aModification;
        this.length = aLength;
        this.nativeLib = aNative;
    }

    public String getName()
    {
        return name;
    }

    public String getCompressedName()
    {
        return compressedName;
    }

    public String getFullName()
    {
        return fullName;
    }
    
    public String getPath()
    {
        return path;
    }

    public String getVersion()
    {
        return version;
    }
    
    public boolean isSnapshotVersion()
    {
        return snapshotVersion;
    }
    
    public boolean isNoSnapshotVersion()
    {
        return isSnapshotVersion() == false;
    }
    
    public boolean hasVersion()
    {
        return StringUtils.isNotBlank(getVersion());
    }
    
    public boolean hasNoVersion()
    {
        return hasVersion() == false;
    }
    
    public boolean isNativeLib()
    {
        return nativeLib;
    }
    
    public boolean isNotNativeLib()
    {
        return isNativeLib() == false;
    }

    public ZonedDateTime getModification()
    {
        return modification;
    }
    
    public void setModification(final ZonedDateTime aModification)
    {
        if (aModification == null)
        {
            // A null is still stored; the stack trace is logged at FINEST to show where it came
            // from.
            LogUtils.logStackTrace(LOG, Level.FINEST, () -> "Modification of jar '" + getFullName() + "' is set to null (old value='" + modification + "')!");
        }
        
        modification = aModification;
    }

    public Long getLength()
    {
        return length;
    }
    
    public void setLength(final Long aLength)
    {
        length = aLength;
    }
    
    public void updateModification(final HttpHeader aFileHeader)
    {
        // Takes size and last-modified millis from the header, which can change equality for
        // snapshot and unversioned jars.
        setLength(aFileHeader.getLength());
        setModification(DateTimeUtils.millisToZonedDateTime(aFileHeader.getLastModified()));
    }
    
    public String getArtifactPath()
    {
        // Plain concatenation, relying on the path ending with '/' or being empty.
        return getPath() + getFullName();
    }
    
    public String getCompressedArtifactPath()
    {
        return getPath() + getCompressedName();
    }
    
    @Override
    public boolean equals(final Object aObj)
    {
        if (aObj instanceof Jar == false)
        {
            return false;
        }
        
        // Example: two 'foo-1.0.jar' jars with different lengths are equal, while two
        // 'foo-1.0-SNAPSHOT.jar' jars with different lengths are not.
        final Jar other = (Jar) aObj;
        
        // Snapshot jars and jars without version need modification AND length to be "equal", 
        // released versions are simply checked by their full name and path.
        return StringUtils.equals(fullName, other.fullName)
            && StringUtils.equals(path, other.path)
            && isNativeLib() == other.isNativeLib()
            && isSnapshotVersion() == other.isSnapshotVersion()
                && (hasVersion() == true
                    && isNoSnapshotVersion() == true
                    || (Objects.equals(getModification(), other.getModification())
                    && Objects.equals(getLength(), other.getLength())));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if (hash == null)
        {
            hash = createHash();
        }
        
        return hash;
    }

    private int createHash()
    {
        // Uses only fields that equals requires to match, so equal jars always hash alike.
        return getFullName().hashCode() ^ getPath().hashCode();
    }
    
    public Path toFilePath()
    {
        // With an empty path this is just the relative file name.
        return Paths.get(getPath(), getFullName());
    }
}
