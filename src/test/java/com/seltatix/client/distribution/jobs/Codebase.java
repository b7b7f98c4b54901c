/*
 * Publishes the test app into a folder that CodebaseServer serves, in the layout the launcher
 * downloads from. publish writes the DNLP, then the JRE archive, then the config jar, then the app
 * jar and the data jar; the JRE comes before the config jar because the config jar's DNLP_JAVA.XML
 * carries the archive's SHA-256, hashed from the written file unless jreChecksum is set. Tests
 * change dnlpProperties, jreChecksum or jreFolder before publish, and may rewrite single jars
 * later through publishData or signedJar. The config jar names the running JVM's version and arch,
 * so the launcher resolves the archive built here, whose bin/java runs the current JVM.
 */
package com.seltatix.client.distribution.jobs;

import com.seltatix.client.distribution.config.Arch;
import com.seltatix.client.distribution.config.SystemInfo;
import com.seltatix.client.distribution.util.HashUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * The test app published as a folder: its DNLP, the signed config jar, the signed app jars and a JRE archive whose
 * java hands on to the running one.
 */
public final class Codebase {
    public static final String APP_ID = "testapp";
    /**
     * The config jar named by the DNLP's jar element; it holds the three DNLP-INF documents.
     */
    public static final String CONFIG_JAR = "appConfig-1.0.jar";
    /**
     * A snapshot jar in a subfolder; JobsIT rewrites it to check that only a changed snapshot is
     * fetched again.
     */
    public static final String DATA_JAR = "lib/data-1.0-SNAPSHOT.jar";
    /**
     * The signing key passed to TestJars.sign for every jar of the app.
     */
    public static final String KEY = "app";
    /**
     * Relative to the codebase folder; DNLP_JAVA.XML names only the file name jre.tgz.
     */
    private static final String JRE_ARCHIVE = "java/jre.tgz";

    /** Properties of the DNLP (the app reports those starting with "test."). */
    public final Map<String, String> dnlpProperties = new LinkedHashMap<>();
    /** The SHA-256 that DNLP_JAVA.XML names for the JRE archive, null for the archive's own. */
    public String jreChecksum;
    /** The main folder of the JRE archive; "" for none (and then no folder entries). */
    public String jreFolder = "jre/";
    /**
     * The local folder written to; the server must serve it at address.
     */
    private final Path dir;
    private final String address;

    /**
     * @param aDir the folder that is served at aAddress
     * @param aAddress the codebase address, without a trailing slash
     */
    public Codebase(Path aDir, String aAddress) {
        dir = aDir;
        address = aAddress;
        // test.both is also set to "app" in the application's properties, so a test can see which
        // of the two values the app receives.
        dnlpProperties.put("test.dnlp", "dnlp");
        dnlpProperties.put("test.both", "dnlp");
    }

    public String dnlpAddress() {
        return address + "/app.dnlp";
    }

    public void publish() throws IOException {
        // The same DNLP bytes go to app.dnlp and into the config jar as START.DNLP.
        byte[] dnlp = dnlp();
        Files.createDirectories(dir);
        Files.write(dir.resolve("app.dnlp"), dnlp);
        // Must run before publishConfigJar, which hashes the archive written here.
        publishJre();
        publishConfigJar(dnlp);
        publishAppJar();
        // The data jar starts with the content "first", which the app reports as its data
        // property.
        publishData("first");
    }

    public byte[] dnlp() {
        // Values go into the XML unescaped, in insertion order of the LinkedHashMap.
        String properties = dnlpProperties.entrySet().stream()
            .map(aEntry -> "<property name=\"" + aEntry.getKey() + "\">" + aEntry.getValue() + "</property>")
            .collect(Collectors.joining());
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<dnlp codebase=\"" + address + "\" href=\"app.dnlp\" app-id=\"" + APP_ID + "\">\n"
            + "  <jar>" + CONFIG_JAR + "</jar>\n"
            + "  <arguments><arg>dnlp-arg</arg></arguments>\n"
            + "  <properties>" + properties + "</properties>\n"
            + "</dnlp>\n").getBytes(StandardCharsets.UTF_8);
    }

    public void publishConfigJar(byte[] aStartDnlp) throws IOException {
        // The arch of the running machine, so the first environment of both documents applies when
        // the launcher runs here.
        String arch = SystemInfo.getInstance().getArch().name().toLowerCase();
        // One environment for this arch and one for "common"; the app is expected to get test.env
        // and test.common from them along with the top-level test.app.
        String application = "<application><title>Test App</title><description>reports its start</description>"
            + "<version>1.0</version>"
            + "<environment arch=\"" + arch + "\"><properties><property name=\"test.env\">env</property></properties>"
            + "</environment><environment arch=\"common\"><properties><property name=\"test.common\">common</property>"
            + "</properties></environment>"
            + "<properties><property name=\"test.app\">app</property><property name=\"test.both\">app</property>"
            + "</properties>"
            + "<main-class name=\"com.seltatix.testapp.TestApp\"><arguments><arg>app-arg</arg></arguments></main-class>"
            + "<classpath><jar>app-1.0.jar</jar><jar>" + DATA_JAR + "</jar></classpath></application>";
        // The JRE version is the running JVM's, matching the JAVA_VERSION that publishJre writes
        // into the archive's release file.
        String java = "<java><environment arch=\"" + arch + "\"><jre version=\"" + System.getProperty("java.version")
            + "\"><hotspot/><vm-options><opt>-Xmx128m</opt></vm-options>"
            + "<file><name>jre.tgz</name><checksum>"
            + (jreChecksum != null ? jreChecksum : HashUtils.hexHash(dir.resolve(JRE_ARCHIVE)))
            + "</checksum></file></jre></environment></java>";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The entry names are the DNLP-INF paths where the config jar carries its documents.
        entries.put("DNLP-INF/START.DNLP", aStartDnlp);
        entries.put("DNLP-INF/DNLP_APPLICATION.XML", application.getBytes(StandardCharsets.UTF_8));
        entries.put("DNLP-INF/DNLP_JAVA.XML", java.getBytes(StandardCharsets.UTF_8));
        signedJar(CONFIG_JAR, entries, KEY);
    }

    /** The test app and the DNLP API that it uses. */
    public void publishAppJar() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Compiled classes are taken from the Maven output folders, so target/classes and
        // target/test-classes must exist when this runs.
        addClasses(entries, Paths.get("target/classes"), "com/seltatix/dnlp");
        addClasses(entries, Paths.get("target/test-classes"), "com/seltatix/testapp");
        entries.put("meta-data.properties", Files.readAllBytes(Paths.get("target/classes/meta-data.properties")));
        signedJar("app-1.0.jar", entries, KEY);
    }

    public void publishData(String aData) throws IOException {
        // Overwrites DATA_JAR in place with a single data.txt entry.
        signedJar(DATA_JAR, Map.of("data.txt", aData.getBytes(StandardCharsets.UTF_8)), KEY);
    }

    public Path signedJar(String aName, Map<String, byte[]> aEntries, String aKey) throws IOException {
        Path jar = dir.resolve(aName);
        // The jar is written first and signed afterwards, since signing works on the finished
        // file.
        TestJars.write(jar, aEntries);
        TestJars.sign(jar, aKey);
        return jar;
    }

    public void publishJre() throws IOException {
        Path archive = dir.resolve(JRE_ARCHIVE);
        Files.createDirectories(archive.getParent());
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
            new GzipCompressorOutputStream(Files.newOutputStream(archive)))) {
            // An empty jreFolder writes no folder entries, and the files then sit at the top of
            // the archive.
            for (String folder : jreFolder.isEmpty() ? new String[0] : new String[] {jreFolder, jreFolder + "bin/"}) {
                tar.putArchiveEntry(new TarArchiveEntry(folder));
                tar.closeArchiveEntry();
            }
            // Mode 0644; the release file holds the two keys, JAVA_VERSION and OS_ARCH, with
            // OS_ARCH taken from osArch.
            addFile(tar, jreFolder + "release", 0644, "JAVA_VERSION=\"" + System.getProperty("java.version") + "\"\n"
                + "OS_ARCH=\"" + osArch() + "\"\n");
            // Mode 0755 so bin/java is executable once unpacked; the script execs the running
            // JVM's java with all arguments passed through.
            addFile(tar, jreFolder + "bin/java", 0755, "#!/bin/sh\nexec '"
                + Paths.get(System.getProperty("java.home"), "bin", "java") + "' \"$@\"\n");
        }
    }

    /** The OS_ARCH of a JRE's release file that JreResolver expects for the arch of SystemInfo. */
    public static String osArch() {
        // Any arch other than X64 maps to "x86".
        return SystemInfo.getInstance().getArch() == Arch.X64 ? "x86_64" : "x86";
    }

    private static void addFile(TarArchiveOutputStream aTar, String aName, int aMode, String aContent)
        throws IOException {
        byte[] content = aContent.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(aName);
        entry.setMode(aMode);
        // The size has to be set before putArchiveEntry, since the tar header is written with it.
        entry.setSize(content.length);
        aTar.putArchiveEntry(entry);
        aTar.write(content);
        aTar.closeArchiveEntry();
    }

    private static void addClasses(Map<String, byte[]> aEntries, Path aRoot, String aPackage) throws IOException {
        try (Stream<Path> files = Files.walk(aRoot.resolve(aPackage))) {
            // Only regular files are added; folders become part of the entry names instead.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the output folder, with backslashes turned into '/'
                // so they are the same on Windows.
                aEntries.put(aRoot.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
    }
}
