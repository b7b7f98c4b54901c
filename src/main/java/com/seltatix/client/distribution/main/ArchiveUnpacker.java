/*
 * Unpacks a tar (plain, gzip, xz or lzma compressed) or zip archive into a destination directory,
 * choosing the decoder from the file name's extension. The public unpack first reads the archive
 * once through getMainDirectory to find a single top-level directory, then skips extraction when
 * that directory already exists with a subdirectory inside, otherwise streams every entry to disk.
 * Read failures are logged and rethrown as IllegalStateException, while an unsupported extension
 * fails with IllegalArgumentException.
 */
package com.seltatix.client.distribution.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class ArchiveUnpacker {

    //~ CONSTANTS

    private static final Logger LOG = Logger.getLogger(ArchiveUnpacker.class.getSimpleName());

    //~ ATTRIBUTES

    private final Path archive;
    /**
     * Normalized and absolute, so it can serve as the base for the containment check on entry
     * paths.
     */
    private final Path destinationDir;

    //~ CONSTRUCTOR

    private ArchiveUnpacker(Path aArchive, Path aDestinationDirectory) {
        archive = aArchive;
        destinationDir = aDestinationDirectory.normalize().toAbsolutePath();

        // A failure here is swallowed; unpack(Path, Path) creates the directory again and throws
        // there.
        try {
            Files.createDirectories(destinationDir);
        } catch (IOException ex) {
            // ignore
        }
    }

    //~ STATIC METHODS

    public static File unpack(File aArchive, Path aDestination) {
        ArchiveUnpacker unpacker = new ArchiveUnpacker(aArchive.toPath(), aDestination);
        try {
            return unpacker.execute();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not unpack archive {0}!", aArchive.getName());
            // Wrapping in an unchecked exception lets callers use unpack without handling
            // IOException.
            throw new IllegalStateException(
                "Could not unpack archive '" + aArchive.getName() + "'!", ex);
        }
    }

    /**
     * Returns the first entry's name only when it is a directory and the second entry is missing
     * or contains a slash, otherwise an empty string; null means the archive could not be read.
     */
    public static String getMainDirectory(Path aArchive) {
        try (ArchiveInputStream<ArchiveEntry> archiveIn = createArchiveDecompressor(aArchive)) {
            ArchiveEntry entry = archiveIn.getNextEntry();
            if (entry != null && entry.isDirectory()) {
                String name = entry.getName();
                entry = archiveIn.getNextEntry();
                // Only the second entry is checked: for entries "app/" then "app/bin/" the result
                // is "app/", but for "app/" then "README" it is empty.
                if (entry == null || entry.getName().indexOf('/') >= 0) {
                    return name;
                }
            }
            return StringUtils.EMPTY;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, ex,
                () -> "Could not receive first entry of archive " + aArchive);
        }

        return null;
    }

    //~ METHODS

    private File execute() throws IOException {
        String mainDirName = getMainDirectory(archive);
        if (mainDirName == null) {
            throw new IOException("Could not read the first entry of archive '" + archive + "'!");
        }
        // An empty main directory name makes mainDir the destination directory itself.
        Path mainDir = Paths.get(destinationDir.toString(), mainDirName);
        // An existing main directory holding at least one subdirectory is taken as a previous
        // unpack, so for destination/app/bin the archive is not extracted again.
        if (Files.exists(mainDir) && hasSubDirectory(mainDir)) {
            LOG.log(Level.INFO, "Directory {0} already exits!", destinationDir);
        } else {
            unpack(archive, destinationDir);
            LOG.log(Level.INFO, "Archive {0} installed!", destinationDir);
        }
        // The path returned by unpack is not used; the result is always the directory derived from
        // getMainDirectory.
        return mainDir.toFile();
    }

    /**
     * Only direct children are inspected; regular files alone give false.
     */
    private static boolean hasSubDirectory(Path aDir) throws IOException {
        try (Stream<Path> dirStream = Files.list(aDir)) {
            return dirStream.map(Path::toFile).anyMatch(File::isDirectory);
        }
    }

    //~ STATIC METHODS

    static Path unpack(Path anArchive, Path aDestinationDir) throws IOException {
        // The archive is opened a second time here, after getMainDirectory has closed its own
        // stream.
        try (ArchiveInputStream in = createArchiveDecompressor(anArchive)) {
            LOG.log(Level.FINE, "Unpacking file {0} to directory {1}.", new Object[]
                {anArchive, aDestinationDir});

            Files.createDirectories(aDestinationDir);

            return unpack(in, aDestinationDir);
        }
    }

    private static Path unpack(ArchiveInputStream aArchiveIn, Path aTempDir) throws IOException {
        Path firstDir = null;
        ArchiveEntry entry = null;
        Path baseDir = aTempDir.toAbsolutePath().normalize();
        while ((entry = aArchiveIn.getNextEntry()) != null) {
            Path current = aTempDir.resolve(entry.getName());
            // Normalizing removes "..", so an entry such as "../x" lands outside baseDir and
            // aborts extraction, leaving entries already written on disk.
            if (!current.toAbsolutePath().normalize().startsWith(baseDir)) {
                throw new IOException(
                    "Archive entry '" + entry.getName() + "' is outside of directory '" + baseDir + "'!");
            }

            if (entry.isDirectory()) {
                Files.createDirectories(current);

                // Remembers the first directory entry; the result stays null when the archive has
                // no directory entries.
                if (firstDir == null) {
                    firstDir = current;
                }

            } else {
                // Parents are created because archives may list files without separate directory
                // entries.
                Files.createDirectories(current.getParent());
                // The archive stream ends at the end of the current entry, so the copy writes just
                // this file.
                unpackFile(aArchiveIn, current);
                // Octal 0100 is the owner execute bit: mode 0755 sets the file executable, 0644
                // does not, and zip entries never do.
                if (entry instanceof TarArchiveEntry && (((TarArchiveEntry) entry).getMode() & 0100) != 0) {
                    current.toFile().setExecutable(true);
                }
            }
        }
        return firstDir;
    }

    private static void unpackFile(InputStream aInputStream, Path aFile) throws IOException {
        // TRUNCATE_EXISTING makes an existing file be overwritten rather than partly kept.
        try (OutputStream out = IOUtils.buffer(Files.newOutputStream(aFile, StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
            IOUtils.copy(aInputStream, out);
        }
    }

    private static ArchiveInputStream createArchiveDecompressor(Path aArchive) throws IOException {
        InputStream in = IOUtils.buffer(Files.newInputStream(aArchive, StandardOpenOption.READ));
        String fileName = aArchive.getFileName().toString();
        // "app.tar.gz" gives "gz" and then "tar.gz"; "app.zip" has no ".tar." part, so the text
        // after the last dot, "zip", is used.
        String ext = StringUtils.substringAfterLast(fileName, ".tar.");
        ext = ext.isEmpty() ? StringUtils.substringAfterLast(fileName, ".") : "tar." + ext;
        try {
            switch (ext) {
                case "tar.gz":
                case "tgz":
                    return new TarArchiveInputStream(new GzipCompressorInputStream(in));
                case "tar.xz":
                case "txz":
                    return new TarArchiveInputStream(new XZCompressorInputStream(in));
                case "tar.lzma":
                    return new TarArchiveInputStream(new LZMACompressorInputStream(in));
                case "tar":
                    return new TarArchiveInputStream(in);
                case "zip":
                    return new ZipArchiveInputStream(in);
                default:
                    // A name without a dot yields an empty extension and ends here.
                    throw new IllegalArgumentException(
                        "Unsupported format '" + ext + "' of file '" + fileName + "'!");
            }
        } catch (IOException | RuntimeException ex) {
            // The caller never receives the stream when a wrapper constructor fails, so the opened
            // file is closed before rethrowing.
            in.close();
            throw ex;
        }
    }
}
