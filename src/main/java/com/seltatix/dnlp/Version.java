/*
 * Parses the leading dotted number run of a version string and compares two versions number by
 * number, with missing positions counted as zero; a suffix such as "-SNAPSHOT" is ignored in
 * comparisons but kept by toString.
 */
package com.seltatix.dnlp;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version such as {@code 1.2.3} or {@code 1.2.3-SNAPSHOT}: its leading numbers are compared.
 */
final class Version {
    /**
     * Anchored at the start, so the text must begin with a digit: "v1.2" does not match.
     */
    private static final Pattern NUMBERS = Pattern.compile("^\\d+(?:\\.\\d+)*");

    private final String text;
    private final int[] numbers;

    private Version(String aText, int[] aNumbers) {
        text = aText;
        numbers = aNumbers;
    }

    static Optional<Version> parse(String aVersion) {
        if (aVersion == null) {
            return Optional.empty();
        }
        // Leading spaces are trimmed for matching, but the untrimmed text is stored for toString.
        Matcher matcher = NUMBERS.matcher(aVersion.trim());
        if (! matcher.find()) {
            return Optional.empty();
        }
        // Integer.parseInt throws NumberFormatException for a digit run too large for an int.
        int[] numbers = Arrays.stream(matcher.group().split("\\.")).mapToInt(Integer::parseInt).toArray();
        return Optional.of(new Version(aVersion, numbers));
    }

    /**
     * @return true if the given launcher version is at least this (API) version.
     */
    boolean isSupportedBy(Version aLauncherVersion) {
        // The shorter version is padded with zeros, so 1.2 and 1.2.0 compare equal; for required
        // 1.10 and present 1.9, index 1 gives 9 vs 10, so the launcher is too old.
        int length = Math.max(numbers.length, aLauncherVersion.numbers.length);
        for (int idx = 0; idx < length; idx++) {
            int required = idx < numbers.length ? numbers[idx] : 0;
            int present = idx < aLauncherVersion.numbers.length ? aLauncherVersion.numbers[idx] : 0;
            if (present != required) {
                return present > required;
            }
        }
        // All positions are equal, and equal versions count as supported.
        return true;
    }

    @Override
    public String toString() {
        return text;
    }
}
