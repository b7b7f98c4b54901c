/*
 * Checks how Jar splits a file name into folder path, artifact name and version, and how NativeLib
 * equality takes the folder into account.
 */
package com.seltatix.client.distribution.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JarTest {

    @Test
    void fileNameGivesPathNameVersionAndSnapshot() {
        // The folder part keeps its trailing slash, the name ends before the first version digit,
        // and the compressed name is the bare file name with ".pack.gz" appended.
        Jar release = new Jar("lib/ext/commons-lang3-3.22.0.jar", false);
        assertEquals("lib/ext/", release.getPath());
        assertEquals("commons-lang3", release.getName());
        assertEquals("3.22.0", release.getVersion());
        assertFalse(release.isSnapshotVersion());
        assertEquals("commons-lang3-3.22.0.jar.pack.gz", release.getCompressedName());

        // A name with no folder gives an empty path, not null, and a version ending in "-SNAPSHOT"
        // is reported as a snapshot.
        Jar snapshot = new Jar("data-1.0-SNAPSHOT.jar", false);
        assertEquals("", snapshot.getPath());
        assertEquals("data", snapshot.getName());
        assertEquals("1.0-SNAPSHOT", snapshot.getVersion());
        assertTrue(snapshot.isSnapshotVersion());

        // Without a version part the whole stem is the name and the version is null.
        Jar unversioned = new Jar("appstart.jar", false);
        assertEquals("appstart", unversioned.getName());
        assertNull(unversioned.getVersion());

        // The constructor throws IllegalArgumentException for the name "no jar.zip".
        assertThrows(IllegalArgumentException.class, () -> new Jar("no jar.zip", false));
    }

    @Test
    void nativeLibsInOtherFoldersDiffer() {
        // Two native libs with the same file name in different folders must not be equal.
        assertNotEquals(new NativeLib("linux/native-1.0.so"), new NativeLib("windows/native-1.0.so"));
    }
}
