/*
 * Checks JarUnpacker.unpack on a pack.gz and on the plain jar it came from. Both must come out as
 * jars with the same sorted entry names, and every non-manifest entry of the plain jar's output
 * must be stored uncompressed. A zip without a manifest must come out still without one.
 */
package com.seltatix.client.distribution.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.seltatix.client.distribution.jobs.TestJars;
import com.seltatix.client.distribution.util.JarUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUnpackerTest {

    @Test
    void packGzAndDeflatedJarBecomeJarsWithTheSameEntries(@TempDir Path aDir) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Adds a compiled class alongside a resource, read from target/classes relative to the
        // working folder. The classes must therefore be built first, and the tests must run from
        // the module folder.
        entries.put("com/seltatix/client/distribution/config/Arch.class",
            Files.readAllBytes(Paths.get("target/classes/com/seltatix/client/distribution/config/Arch.class")));
        entries.put("data.txt", "data".getBytes(StandardCharsets.UTF_8));
        Path jar = aDir.resolve("lib-1.0.jar");
        TestJars.write(jar, entries);
        Path packed = aDir.resolve("lib-1.0.jar.pack.gz");
        // The jar is packed with Pack200 and then gzipped, to match the .pack.gz name.
        try (JarFile in = new JarFile(jar.toFile()); OutputStream out = new GZIPOutputStream(Files.newOutputStream(packed))) {
            Pack200.newPacker().pack(in, out);
        }

        // Each unpack gets its own folder because both produce a file named lib-1.0.jar.
        File fromPack = JarUnpacker.unpack(packed.toFile(), Files.createDirectories(aDir.resolve("pack")).toFile());
        File stored = JarUnpacker.unpack(jar.toFile(), Files.createDirectories(aDir.resolve("stored")).toFile());

        // Unpacking "lib-1.0.jar.pack.gz" drops the ".pack.gz" suffix from the name.
        assertEquals("lib-1.0.jar", fromPack.getName());
        assertEquals(names(jar.toFile()), names(fromPack));
        assertEquals(names(jar.toFile()), names(stored));
        try (JarFile storedJar = new JarFile(stored)) {
            // distinct reduces the methods to one element only if every entry is STORED. The
            // manifest is left out of this check.
            assertEquals(Collections.singletonList(ZipEntry.STORED),
                storedJar.stream().filter(aEntry -> !aEntry.getName().equals(JarFile.MANIFEST_NAME))
                    .map(JarEntry::getMethod).distinct().collect(Collectors.toList()));
        }
    }

    @Test
    void jarWithoutManifestBecomesAJarWithoutManifest(@TempDir Path aDir) throws Exception {
        Path jar = aDir.resolve("plain-1.0.jar");
        // ZipOutputStream adds no manifest entry, so data.txt is the only entry.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("data.txt"));
            out.write('x');
        }

        File stored = JarUnpacker.unpack(jar.toFile(), Files.createDirectories(aDir.resolve("stored")).toFile());

        assertEquals(Collections.singletonList("data.txt"), names(stored));
        assertNull(JarUtils.getManifestAttribute(stored.toPath(), Attributes.Name.IMPLEMENTATION_VERSION));
    }

    /**
     * Sorting makes the comparison independent of the order of entries in each archive.
     */
    private static List<String> names(File aJar) throws Exception {
        try (JarFile jar = new JarFile(aJar)) {
            return jar.stream().map(JarEntry::getName).sorted().collect(Collectors.toList());
        }
    }
}
