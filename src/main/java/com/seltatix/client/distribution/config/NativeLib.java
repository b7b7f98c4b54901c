/*
 * Describes a native library file by path, name, optional version and extension, either parsed
 * from a relative file path or built from parts. Modification time and length can be set directly
 * or taken from an HTTP header; they matter for equality only when the library is a snapshot or
 * has no version. The hash covers only full name and path, the fields equals always compares, and
 * is cached after the first call.
 */
package com.seltatix.client.distribution.config;

import com.seltatix.client.distribution.util.DateTimeUtils;
import com.seltatix.client.distribution.util.HttpHeader;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A native library.
 */
public class NativeLib {

    /**
     * Splits a path such as lib/foo-1.2.3.dll into path lib/, name foo, version 1.2.3 and
     * extension dll; a version follows a dash, needs at least two dot-separated numbers and may
     * carry a suffix, so foo-1.0-SNAPSHOT.so gives version 1.0-SNAPSHOT.
     */
    private static final Pattern LIB_NAME =
            Pattern.compile("^(?<path>(?:[a-zA-Z0-9]+\\/)*)" + "(?<fullname>(?<name>[a-zA-Z0-9]+"
                    + "(?:(?:[\\-_\\.])\\d?[a-zA-Z][a-zA-Z0-9]*" + "|_\\d+|\\.\\d+|\\-\\d+(?!\\.))*)" + "(?:\\-"
                    + "(?<version>\\d+(?:\\.\\d+)+\\S*)+)?\\." + "(?<ext>[a-zA-Z0-9]+))$");

    private final String name;

    private final String fullName;

    private final String path;

    private final String version;

    private final String extension;

    private final boolean snapshotVersion;
    
    private ZonedDateTime modification;
    private Long length;
    
    private Integer hash;

    public NativeLib(String aLibrary) {
        // The pattern is anchored at both ends, so find must match the whole string; the path
        // group is empty when there is no directory, while the version group stays null when
        // absent.
        Matcher matcher = LIB_NAME.matcher(aLibrary);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Illegal library '" + aLibrary + "'!");
        }
        fullName = matcher.group("fullname");
        name = matcher.group("name");
        path = matcher.group("path");
        version = matcher.group("version");
        // A missing version makes this false, since endsWith treats null as no match.
        snapshotVersion = StringUtils.endsWith(version, "-SNAPSHOT");
        extension = matcher.group("ext");
    }

    public NativeLib(String aName, String aVersion, String aExtension, String aPath, ZonedDateTime aModification, long aLength) {
        name = aName;
        path = aPath;
        version = aVersion;
        // A blank version is left out, so name foo, version 1.2 and extension so give foo-1.2.so,
        // while no version gives foo.so.
        fullName = (StringUtils.isNotBlank(version) ? aName + '-' + aVersion : aName) + '.' + aExtension;
        snapshotVersion = StringUtils.endsWith(version, "-SNAPSHOT");
        extension = aExtension;
        modification = aModification;
        length = aLength;
    }

    /**
     * Getter for field {@link #name}.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for field {@link #extension}.
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Getter for field {@link #fullName}.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Getter for field {@link #path}.
     */
    public String getPath() {
        return path;
    }

    /**
     * Getter for field {@link #version}.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Getter for field {@link #snapshotVersion}.
     */
    public boolean isSnapshotVersion() {
        return snapshotVersion;
    }

    public boolean isNoSnapshotVersion() {
        return !isSnapshotVersion();
    }

    public boolean hasVersion() {
        return getVersion() != null;
    }

    public boolean hasNoVersion() {
        return !hasVersion();
    }

    /**
     * Getter for field {@link #modification}.
     */
    public ZonedDateTime getModification() {
        return modification;
    }

    /**
     * Setter for field {@link #modification}.
     */
    public void setModification(ZonedDateTime aModification) {
        modification = aModification;
    }

    /**
     * Getter for field {@link #length}.
     */
    public Long getLength() {
        return length;
    }

    /**
     * Setter for field {@link #length}.
     */
    public void setLength(Long aLength) {
        length = aLength;
    }

    /**
     * Takes the length from the header and converts its last-modified milliseconds into a zoned
     * date-time.
     */
    public void updateModifiaction(HttpHeader aFileHeader) {
        length = aFileHeader.getLength();
        modification = DateTimeUtils.millisToZonedDateTime(aFileHeader.getLastModified());
    }

    /**
     * The path and file name for publishing to the server.
     * 
     * @return The name for publishing to the server.
     * 
     */
    public String toArtifactName() {
        return getPath() + getFullName();
    }

    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof NativeLib)) {
            return false;
        }
        NativeLib other = (NativeLib) aObj;
        // Full name and path must match and both sides must agree on being a snapshot; a release
        // version on this side settles equality, otherwise modification time and length must also
        // be equal.
        return StringUtils.equals(fullName, other.fullName) // Names are the reference
                && StringUtils.equals(path, other.path)
                && isSnapshotVersion() == other.isSnapshotVersion() 
                && (hasVersion() && isNoSnapshotVersion() || 
                (Objects.equals(getModification(), other.getModification())
                        && Objects.equals(getLength(), other.getLength())));
    }

    @Override
    public int hashCode() {
        // Computed once and reused; full name and path are final, so the cached value stays valid.
        if (hash == null) {
            hash = createHash();
        }
        return hash;
    }

    private int createHash() {
        return getFullName().hashCode() ^ getPath().hashCode();
    }

}
