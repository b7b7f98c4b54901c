package com.seltatix.client.distribution.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for the unpack of compressed archives.
 * 
 * Supported formats:
 * - jar (stored uncompressed)
 * - Pack200 (jar.pack)
 * - gzipped Pack200 (jar.pack.gz)
 */
public final class JarUnpacker {

	private JarUnpacker() {
		super();
	}

	/**
	 * Unpack target archive to given destination directory
	 * 
	 * @param aArchive Compressed archive to unpack.
	 * @param aDestinationDir The target directory to store unpacked archive to.
	 * @return Local extracted archive
	 * @throws IOException If unpacking is not possible.
	 */
	public static File unpack(final File aArchive, final File aDestinationDir) throws IOException {
		// "a.jar.pack.gz" gives "jar.pack.gz" and target "a.jar". "a.jar" gives "jar" and keeps
		// the name. "a.zip" gives "zip" and is rejected below.
		String ext = StringUtils.substringAfterLast(aArchive.getName(), ".jar.");
		ext = ext.isEmpty() ? StringUtils.substringAfterLast(aArchive.getName(), ".") : "jar." + ext;
		final String targetName = "jar".equals(ext) ? aArchive.getName() : StringUtils.substringBeforeLast(aArchive.getName(), ext) + "jar";
		final Path target = aDestinationDir.toPath().resolve(targetName).toAbsolutePath().normalize();
		// An unsupported extension throws before any file is opened or written.
		switch (ext) {
		case "jar":
			uncompress(IOUtils.buffer(Files.newInputStream(aArchive.toPath(), StandardOpenOption.READ)), target);
			break;
		// If the GZIP header is unreadable, the constructor throws before unpack200 owns the
		// stream, so the raw stream is closed here.
		case "jar.pack.gz":
			final InputStream packed = IOUtils.buffer(Files.newInputStream(aArchive.toPath(), StandardOpenOption.READ));
			try {
				unpack200(new GZIPInputStream(packed), target);
			} catch (final IOException e) {
				packed.close();
				throw e;
			}
			break;
		case "jar.pack":
			unpack200(IOUtils.buffer(Files.newInputStream(aArchive.toPath(), StandardOpenOption.READ)), target);
			break;
		default:
			throw new IllegalArgumentException("Unsupported packed archive '" + aArchive.getName() + "'!");
		}
		return target.toFile();
	}

	/**
	 * Unpack a Pack200 file into a local jar.
	 * 
	 * @param aInput Compressed archive to unpack.
	 * @param aTarget The target file to store unpacked archive to.
	 * @throws IOException If unpacking is not possible.
	 */
	private static void unpack200(final InputStream aInput, final Path aTarget) throws IOException {
		try (InputStream in = aInput;
				JarOutputStream out = new JarOutputStream(IOUtils.buffer(Files.newOutputStream(aTarget, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {
			// Entries are written stored, not deflated.
			out.setLevel(Deflater.NO_COMPRESSION);
			Pack200.newUnpacker().unpack(aInput, out);
		}
	}

	/**
	 * Uncompress a compressed jar into a local jar.
	 * 
	 * @param aInput Compressed archive to uncompress.
	 * @param aTarget The target file to store uncompressed archive to.
	 * @throws IOException If uncompressing is not possible.
	 */
	private static void uncompress(final InputStream aInput, final Path aTarget) throws IOException {
		try (InputStream input = aInput;
				JarInputStream in = new JarInputStream(input);
				OutputStream target = IOUtils.buffer(Files.newOutputStream(aTarget, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
				JarOutputStream out = in.getManifest() != null ? new JarOutputStream(target, in.getManifest()) : new JarOutputStream(target)) {
			JarEntry entry;
			while ((entry = in.getNextJarEntry()) != null) {
				// A STORED entry needs its size, compressed size and CRC set before putNextEntry,
				// so each entry is read fully into memory first.
				final JarEntry outEntry = new JarEntry(entry);
				// This reads to the end of the current entry only, so memory use equals that
				// entry's uncompressed size.
				final byte[] data = IOUtils.toByteArray(in);
				final CRC32 crc = new CRC32();
				crc.update(data);
				outEntry.setMethod(ZipEntry.STORED);
				outEntry.setSize(data.length);
				outEntry.setCompressedSize(data.length);
				outEntry.setCrc(crc.getValue());
				out.setLevel(Deflater.NO_COMPRESSION);
				out.putNextEntry(outEntry);
				out.write(data);
				out.closeEntry();
			}
		}
	}

}
