/*
 * Computes SHA-256 digests of strings, byte arrays, streams and files, and returns them as raw
 * bytes, lowercase hex or Base64. Each string and File overload passes its input to one of three
 * hashing cores: byte array, InputStream or Path. The hex variants then pass the 32-byte result
 * through toHex. A missing algorithm or an I/O failure is rethrown as an unchecked
 * IllegalStateException, so callers never handle checked exceptions.
 */
package com.seltatix.client.distribution.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public final class HashUtils 
{

    private HashUtils()
    {

    }

    public static String base64Hash(final String aValue)
    {
        // A 32-byte digest encodes to 44 Base64 characters: 11 four-character groups, the last
        // padded with one '='.
        return Base64.getEncoder().encodeToString(hash(aValue));
    }

    public static String hexHash(final String aValue)
    {
        return toHex(hash(aValue));
    }

    public static byte[] hash(final String aValue)
    {
        // Encoding as UTF-8 makes the digest independent of the platform default charset.
        return hash(aValue.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hash(final byte... aValue)
    {
        try
        {
            // A MessageDigest accumulates state, so each call creates its own instead of sharing
            // one.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(aValue);
        }
        catch (final NoSuchAlgorithmException e)
        {
            // should never happen!
            throw new IllegalStateException("Unable to hash!", e);
        }
    }

    public static String hexHash(final InputStream aInput)
    {
        return toHex(hash(aInput));
    }

    public static byte[] hash(final InputStream aInput)
    {
        // The stream is read to its end in 16 KiB chunks and closed through the buffered wrapper,
        // so aInput cannot be reused afterwards.
        final byte[] current = new byte[16 * 1024];
        try (InputStream in = IOUtils.buffer(aInput, current.length))
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int bytes;
            do
            {
                bytes = in.read(current);
                // Only positive counts are fed to the digest; -1 marks the end of the stream and
                // stops the loop.
                if (bytes > 0)
                {
                    digest.update(current, 0, bytes);
                }
            }
            while (bytes != -1);
            return digest.digest();
        }
        catch (final NoSuchAlgorithmException | IOException e)
        {
            throw new IllegalStateException("Unable to hash!", e);
        }
    }

    public static String hexHash(final File aFile)
    {
        return toHex(hash(aFile));
    }

    public static String hexHash(final Path aFile)
    {
        return toHex(hash(aFile));
    }

    public static byte[] hash(final File aFile)
    {
        return hash(aFile.toPath());
    }

    public static byte[] hash(final Path aFile)
    {
        final ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
        try (ByteChannel in = Files.newByteChannel(aFile, StandardOpenOption.READ))
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            while (in.read(buffer) != -1)
            {
                // flip makes update consume exactly the bytes just read, and clear frees the whole
                // buffer again; without clear the next read into a full buffer would return 0 and
                // the loop would never end.
                buffer.flip();
                digest.update(buffer);
                buffer.clear();
            }
            return digest.digest();
        }
        catch (final NoSuchAlgorithmException | IOException e)
        {
            throw new IllegalStateException("Unable to hash!", e);
        }
    }

    private static String toHex(final byte[] aValue)
    {
        final StringBuilder result = new StringBuilder(aValue.length * 2);
        for (final byte current : aValue)
        {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints as "ff"
            // instead of a sign-extended value.
            final int currentInt = current & 0xff;
            // Integer.toHexString drops leading zeros, so values below 16 are padded: 5 becomes
            // "05", keeping every byte at two characters and a SHA-256 digest at 64.
            if (currentInt < 0x10)
            {
                result.append('0');
            }
            result.append(Integer.toHexString(currentInt));
        }
        return result.toString();
    }
}
