/*
 * Checks that JarLoader.update deletes a jar file that is named in its first list and absent from
 * its second, empty one.
 */
package com.seltatix.client.distribution.main;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.seltatix.client.distribution.config.Jar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarLoaderTest {

    @Test
    void jarDroppedFromTheClasspathIsDeletedFromItsFolder(@TempDir Path aDir) throws IOException {
        Path old = aDir.resolve("lib/old-1.0.jar");
        Files.createDirectories(old.getParent());
        Files.write(old, new byte[] {1});

        // The folder's file URI is the base address, and the same folder holds the jar, so the
        // relative name "lib/old-1.0.jar" resolves to the file written above.
        new JarLoader(aDir.toUri().toString(), aDir)
            .update(Collections.singletonList(new Jar("lib/old-1.0.jar", false)), Collections.emptyList());

        assertFalse(Files.exists(old));
    }
}
