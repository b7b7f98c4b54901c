package com.seltatix.client.distribution.util;

import java.math.BigInteger;
import java.text.Collator;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities zum Verarbeiten von Versionen.
 */
public final class VersionUtils {
    private static final Collator CMP = Collator.getInstance();
    private static final String SNAPSHOT = "-SNAPSHOT";

    private VersionUtils() {
    }

    /**
     * Vergleicht zwei Versionen.
     *
     * @param aVersion1 Version 1, gegen die Version 2 verglichen wird
     * @param aVersion2 Version 2, der gegen Version1 verglichen wird
     * @return <code>0</code>: <code>aVersion1</code> ist gleich <code>aVersion2</code>;<br/>
     * <code>1</code>: <code>aVersion1</code> ist gr&ouml;sser als <code>aVersion2</code>;<br/>
     * <code>-1</code> <code>aVersion1</code> ist kleiner als <code>aVersion2</code>
     */
    public static final int compare(final String aVersion1, final String aVersion2) {
        // substringBeforeLast returns the input unchanged when "-SNAPSHOT" is absent, so a flag is
        // true only for a version that carries the suffix. A bare "-SNAPSHOT" leaves a blank base
        // and is not treated as a snapshot.
        final String snapshotVer1 = StringUtils.substringBeforeLast(aVersion1, SNAPSHOT);
        final String snapshotVer2 = StringUtils.substringBeforeLast(aVersion2, SNAPSHOT);
        boolean isSnapshot1 = StringUtils.isNotBlank(snapshotVer1) && !StringUtils.equals(aVersion1, snapshotVer1);
        boolean isSnapshot2 = StringUtils.isNotBlank(snapshotVer2) && !StringUtils.equals(aVersion2, snapshotVer2);
        if (isSnapshot1 != isSnapshot2) { // one of them is a snapshot
            int result;

            // The base is compared only when the release starts with the snapshot's base, e.g.
            // "1.0-SNAPSHOT" against "1.0" or "1.0.1". An equal base then ranks the snapshot
            // lower, and all other pairs fall through to the plain comparison.
            if (isSnapshot1 && StringUtils.startsWith(aVersion2, snapshotVer1)) {
                result = compare0(snapshotVer1, aVersion2, '.', '-', '_', '+');
                return (result != 0) ? result : -1; // snapshot is always smaller than it is release
            }

            if (isSnapshot2 && StringUtils.startsWith(aVersion1, snapshotVer2)) {
                result = compare0(aVersion1, snapshotVer2, '.', '-', '_', '+');
                return (result != 0) ? result : 1; // snapshot is always smaller than it is release
            }
        }

        return compare0(aVersion1, aVersion2, '.', '-', '_', '+');
    }

    /**
     * Vergleicht zwei Versionsteile miteinander.
     *
     * @param aVersion1   Versionsteil 1, gegen die Versionsteil 2 verglichen wird
     * @param aVersion2   Versionsteil 2, der gegen Versionsteil1 verglichen wird
     * @param aSeparators Trennzeichen der Versionsstellen
     * @return <code>0</code>: <code>aVersion1</code> ist gleich <code>aVersion2</code>;<br/>
     * <code>1</code>: <code>aVersion1</code> ist gr&ouml;sser als <code>aVersion2</code>;<br/>
     * <code>-1</code> <code>aVersion1</code> ist kleiner als <code>aVersion2</code>
     */
    private static final int compare0(final String aVersion1, final String aVersion2, final char... aSeparators) {
        // Splits on the first separator and compares each part recursively with the remaining
        // separators, so "2-3" against "2-10" is decided at '-' as 3 < 10. Empty tokens are
        // dropped, so "1..2" equals "1.2".
        final char separator = aSeparators[0];
        final char[] subSeparators = Arrays.copyOfRange(aSeparators, 1, aSeparators.length);
        final String[] vers1 = StringUtils.split(aVersion1.trim(), separator);
        final String[] vers2 = StringUtils.split(aVersion2.trim(), separator);
        final int checkCount = Math.min(vers1.length, vers2.length);

        for (int x = 0; x < checkCount; x++) {
            final int result = (subSeparators.length > 0) ? compare0(vers1[x], vers2[x], subSeparators)
                    : comparePart(vers1[x], vers2[x]);
            if (result != 0) return result;
        }

        // When all shared parts are equal, the version with more parts wins, so "1.0" is smaller
        // than "1.0.0".
        return Integer.compare(vers1.length, vers2.length);
    }

    /**
     * Vergleicht zwei Versionsstellen miteinander.
     *
     * @param aVersPart1 Versionsstelle 1, gegen die Versionsstelle 2 verglichen wird
     * @param aVersPart2 Versionsstelle 2, der gegen Versionsstelle1 verglichen wird
     * @return <code>0</code>: <code>aVersion1</code> ist gleich <code>aVersion2</code>;<br/>
     * <code>1</code>: <code>aVersion1</code> ist gr&ouml;sser als <code>aVersion2</code>;<br/>
     * <code>-1</code> <code>aVersion1</code> ist kleiner als <code>aVersion2</code>
     */
    private static final int comparePart(final String aVersPart1, final String aVersPart2) {
        // BigInteger avoids overflow on long digit runs and orders "10" after "9". Any non-digit
        // part uses the default-locale collator, whose order depends on the locale and whose
        // result is specified only by its sign.
        boolean numeric = StringUtils.isNumeric(aVersPart1) && StringUtils.isNumeric(aVersPart2);
        return numeric ? new BigInteger(aVersPart1).compareTo(new BigInteger(aVersPart2))
                : CMP.compare(aVersPart1, aVersPart2);
    }
}
