/*
 * Holds the Content-Length and Last-Modified metadata of an HTTP resource or a local file so the
 * two can be compared. It is built from a file, from explicit values or from a raw header map. In
 * each case it keeps a field map plus the parsed length and the modification time in epoch
 * milliseconds. Equality and hashing use only those two parsed values, so a file and a response
 * with the same size and time compare equal.
 */
package com.seltatix.client.distribution.util;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class HttpHeader
{
    static final String CONTENT_LENGTH = "Content-Length";
    static final String LAST_MODIFIED = "Last-Modified";

    private final Map<String, List<String>> header;

    private final Long lastModified;
    private final Long length;

    private Integer hashCode;

    public HttpHeader(final File aFile)
    {
        // java.io.File reports 0 for both values when the file does not exist, so such a header
        // carries zeros rather than nulls.
        this(aFile.lastModified(), aFile.length());
    }

    public HttpHeader(final ZonedDateTime aLastModified, final Long aLength)
    {
        this(toEpachMillis(aLastModified), aLength);
    }

    HttpHeader(final Long aLastModified, final Long aLength)
    {
        this.header = toHeaderMap(aLastModified, aLength);
        this.lastModified = aLastModified;
        this.length = aLength;
    }

    HttpHeader(final Map<String, List<String>> aHeader)
    {
        this.header = Collections.unmodifiableMap(aHeader);
        // An absent field leaves the value null, while a non-numeric Content-Length makes
        // Long.parseLong throw NumberFormatException.
        this.lastModified = getValue(LAST_MODIFIED, DateTimeUtils::httpHeaderTimeToMillis);
        this.length = getValue(CONTENT_LENGTH, Long::parseLong);
    }

    private <T> T getValue(final String aKey, final Function<String, T> aConverter)
    {
        final String stringValue = getField(aKey);
        return stringValue != null ? aConverter.apply(stringValue) : null;
    }

    private static long toEpachMillis(final ZonedDateTime aLastModified)
    {
        // Only a zone whose normalized form is the UTC offset passes; a zone such as +01:00 is
        // rejected rather than converted.
        if (aLastModified.getZone().normalized() != ZoneOffset.UTC)
        {
            throw new IllegalArgumentException("Zone must of last modified must be UTC!");
        }
        return aLastModified.toInstant()
                .toEpochMilli();
    }

    public final Long getLastModified()
    {
        return lastModified;
    }

    public final Long getLength()
    {
        return length;
    }

    /**
     * Scans the entries in map iteration order and takes the first key that matches ignoring case;
     * a null key never matches because equalsIgnoreCase(null) is false.
     */
    public final String getField(final String aFieldName)
    {
        // HTTP field names are case-insensitive
        final List<String> values = header.entrySet().stream()
                .filter(aEntry -> aFieldName.equalsIgnoreCase(aEntry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        // Returns null when nothing matches, or when the entry holds a null or empty list, as
        // toHeaderMap stores for missing values; otherwise only the first of several values is
        // returned.
        return (values != null) && !values.isEmpty() ? values.get(0) : null;
    }

    public final Map<String, List<String>> getFields()
    {
        return header;
    }

    @Override
    public boolean equals(final Object aObj)
    {
        if (!(aObj instanceof HttpHeader))
        {
            return false;
        }
        final HttpHeader other = (HttpHeader) aObj;
        // The raw field map is not compared, so headers that differ only in other fields are
        // equal.
        return Objects.equals(getLastModified(), other.getLastModified())
                && Objects.equals(getLength(), other.getLength());
    }

    @Override
    public int hashCode()
    {
        // The cached value stays valid because length and lastModified are final.
        if (hashCode == null)
        {
            // A null value counts as -1: length 100 with no Last-Modified gives 100 ^ -1 = -101.
            hashCode = hashCode(getLength()) ^ hashCode(getLastModified());
        }
        return hashCode;
    }

    private int hashCode(final Long aValue)
    {
        return aValue != null ? aValue.hashCode() : -1;
    }

    private static Map<String, List<String>> toHeaderMap(final Long aLastModified, final Long aLength)
    {
        final Map<String, List<String>> header = new HashMap<>();
        // A missing value is stored as a null list rather than left out, so both keys are always
        // present in the map.
        header.put(CONTENT_LENGTH, aLength != null ? Arrays.asList(Long.toString(aLength)) : null);
        header.put(LAST_MODIFIED,
                aLastModified != null ? Arrays.asList(DateTimeUtils.millisToHttpHeaderTime(aLastModified)) : null);
        return header;
    }

    @Override
    public String toString()
    {
        final StringBuilder text = new StringBuilder(300).append(CONTENT_LENGTH).append(' ').append(length);
        if (lastModified != null)
        {
            text.append(" / ").append(LAST_MODIFIED).append(' ')
                    .append(DateTimeUtils.millisToHttpHeaderTime(lastModified));
        }
        return text.toString();
    }
}
