/*
 * Checks ArchiveUnpacker.unpack against two archives written by hand. A tar whose only entry
 * points above the target folder must raise an IOException and leave nothing behind. A zip holding
 * one file and no folder entries must unpack with its parent folders created.
 */
package com.seltatix.client.distribution.main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveUnpackerTest {

    @Test
    void entryOutsideTheFolderIsRefused(@TempDir Path aDir) throws IOException {
        Path archive = aDir.resolve("jre.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(archive))) {
            // Resolved against the target folder aDir/java, "../evil.txt" lands at aDir/evil.txt,
            // which is outside it.
            TarArchiveEntry entry = new TarArchiveEntry("../evil.txt", true);
            // The tar stream checks the bytes written against this size, so it is set before the
            // single byte.
            entry.setSize(1);
            tar.putArchiveEntry(entry);
            tar.write('x');
            tar.closeArchiveEntry();
        }

        assertThrows(IOException.class, () -> ArchiveUnpacker.unpack(archive, aDir.resolve("java")));
        // Proves the refusal came before any bytes were written where the entry pointed.
        assertFalse(Files.exists(aDir.resolve("evil.txt")));
    }

    @Test
    void zipWithoutFolderEntriesUnpacksIntoItsFolders(@TempDir Path aDir) throws IOException {
        Path archive = aDir.resolve("jre.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // The folders jre and jre/bin have no entries of their own, so unpack has to create
            // them.
            zip.putNextEntry(new ZipEntry("jre/bin/java"));
            zip.write('x');
        }

        ArchiveUnpacker.unpack(archive, aDir.resolve("java"));

        assertTrue(Files.isRegularFile(aDir.resolve("java/jre/bin/java")));
    }
}
