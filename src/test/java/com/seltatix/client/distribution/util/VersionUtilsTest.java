/*
 * Shows how VersionUtils.compare orders versions. "1.10.0" beats "1.9.3" because 10 > 9 as
 * numbers. "1.2" is below "1.2.1", so a missing part counts as lower.
 */
package com.seltatix.client.distribution.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void numbersCompareAsNumbersAndASnapshotBelowItsRelease() {
        assertTrue(VersionUtils.compare("1.10.0", "1.9.3") > 0);
        assertTrue(VersionUtils.compare("1.2", "1.2.1") < 0);
        assertEquals(0, VersionUtils.compare("2.0.1", "2.0.1"));
        // A SNAPSHOT ranks below its own release yet above the lower release "1.0".
        assertTrue(VersionUtils.compare("1.0-SNAPSHOT", "1.0") < 0);
        assertTrue(VersionUtils.compare("1.0", "1.0-SNAPSHOT") > 0);
        assertTrue(VersionUtils.compare("1.1-SNAPSHOT", "1.0") > 0);
    }
}
