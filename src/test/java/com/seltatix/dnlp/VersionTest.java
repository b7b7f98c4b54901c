/*
 * Shows Version.isSupportedBy: an API version is supported by any launcher version at or above it,
 * with parts compared as numbers. Traced, "1.2.0" runs under "1.10" but "1.2" does not run under
 * "1.1.9". Version.parse gives an empty Optional for text that is not a version and for null.
 */
package com.seltatix.dnlp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void launcherSupportsApiVersionsUpToItsOwn() {
        assertTrue(supports("1.10", "1.2.0"));
        // A SNAPSHOT API counts as below its release, so launcher "1.2.0" supports
        // "1.2.0-SNAPSHOT".
        assertTrue(supports("1.2.0", "1.2.0-SNAPSHOT"));
        assertTrue(supports("2", "1.9.9"));
        assertFalse(supports("1.1.9", "1.2"));
        assertFalse(Version.parse("<development>").isPresent());
        assertFalse(Version.parse(null).isPresent());
    }

    private static boolean supports(String aLauncher, String aApi) {
        // Calls get directly, so both arguments must parse.
        return Version.parse(aApi).get().isSupportedBy(Version.parse(aLauncher).get());
    }
}
