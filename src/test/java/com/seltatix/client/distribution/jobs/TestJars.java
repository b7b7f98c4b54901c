/*
 * Makes jars for tests and signs them with keys made on demand. write builds a jar from an ordered
 * name-to-bytes map under a fresh version 1.0 manifest. copyWithVersion rewrites an existing jar
 * with a changed Implementation-Version. sign makes a PKCS12 key store with keytool the first time
 * a key name is asked for, keeps it in KEY_STORES, and then runs jarsigner. Both tools go through
 * run, which starts them from the running JDK and turns a nonzero exit into an
 * IllegalStateException.
 */
package com.seltatix.client.distribution.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Jars for the tests: written from entries, and signed by jarsigner with a key pair that keytool makes once per key
 * name.
 */
public final class TestJars {
    /**
     * One value serves as both store and key password, so jarsigner can open the key with
     * -storepass alone.
     */
    private static final String PASSWORD = "appstart";
    /**
     * Maps a key name to its store file for the life of the class, so every jar signed under one
     * name carries the same certificate. It is read and written only inside the synchronized sign.
     */
    private static final Map<String, Path> KEY_STORES = new HashMap<>();

    private TestJars() {
    }

    public static void write(Path aJar, Map<String, byte[]> aEntries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The path of aJar must have a parent folder, which is created if it is missing.
        Files.createDirectories(aJar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(aJar), manifest)) {
            // Entries are written in the map's iteration order, and each value is written whole as
            // that entry's content.
            for (Map.Entry<String, byte[]> entry : aEntries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    /** Copies a jar with another Implementation-Version in its manifest. */
    public static void copyWithVersion(Path aJar, Path aCopy, String aVersion) throws IOException {
        // aJar must have a manifest, because getManifest gives null for a jar without one. The
        // attribute is changed only on the in-memory copy, never in aJar.
        try (JarFile jar = new JarFile(aJar.toFile())) {
            Manifest manifest = jar.getManifest();
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, aVersion);
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(aCopy), manifest)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    // The JarOutputStream already wrote the given manifest as its first entry, so
                    // copying the old one too would add a second entry with the same name.
                    if (!entry.getName().equals(JarFile.MANIFEST_NAME)) {
                        // The entry is rebuilt from its name alone, so the output stream picks the
                        // compression and sizes afresh instead of taking them from the source.
                        out.putNextEntry(new JarEntry(entry.getName()));
                        try (InputStream in = jar.getInputStream(entry)) {
                            in.transferTo(out);
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized so two threads asking for a new key name cannot both create a store or update
     * the HashMap at once.
     */
    public static synchronized void sign(Path aJar, String aKey) throws IOException {
        Path keyStore = KEY_STORES.get(aKey);
        if (keyStore == null) {
            keyStore = Files.createTempDirectory("appstart-keys").resolve(aKey + ".p12");
            // The alias and the CN are the key name. The jarsigner call below finds the key
            // through that alias.
            run("keytool", "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass",
                PASSWORD, "-keypass", PASSWORD, "-alias", aKey, "-dname", "CN=" + aKey, "-keyalg", "RSA", "-validity",
                "30");
            KEY_STORES.put(aKey, keyStore);
        }
        // Without -signedjar, jarsigner signs aJar in place.
        run("jarsigner", "-keystore", keyStore.toString(), "-storepass", PASSWORD, aJar.toString(), aKey);
    }

    private static void run(String aTool, String... aArgs) throws IOException {
        String[] command = new String[aArgs.length + 1];
        // The tool is taken from java.home/bin rather than PATH, so it matches the running JDK,
        // which must include that tool.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", aTool).toString();
        System.arraycopy(aArgs, 0, command, 1, aArgs.length);
        // Merging stderr into stdout lets the single read below drain all output, so the tool
        // cannot stall on a full error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, using the platform charset, so it can go
        // into the failure message.
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) {
                throw new IllegalStateException(aTool + " failed: " + output);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then rethrows it as an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new IOException(e));
        }
    }
}
