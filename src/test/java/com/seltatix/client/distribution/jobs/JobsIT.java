/*
 * Runs the built launcher as separate processes through stubs/SeltatixAppStart, each test with its
 * own installation root, user folder and a Codebase served by CodebaseServer from a temporary
 * folder. Before each test publish wires the codebase to the server and points the test app's
 * report at report.properties; each test then publishes, runs the launcher and reads the
 * launcher's log, the app's report, the installation files and the server's request log. run
 * starts one launcher, waits for it to end, and returns its output, which must contain the line
 * with the exit code. Waits poll every 250 ms for up to 60 seconds.
 */
package com.seltatix.client.distribution.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.main.config.InstallationConfig;
import com.seltatix.client.distribution.main.util.JavaVersionUtils;
import com.seltatix.client.distribution.util.JarUtils;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each thing the launcher does, each run as a user runs it: through stubs/SeltatixAppStart (and so
 * target/appstart.jar), with its own installation root and user folder, against a codebase that it publishes on a
 * loopback HTTP server.
 */
class JobsIT {
    /**
     * The launcher version from the manifest of the built jar, which an untouched start must
     * report.
     */
    private static final String VERSION = JarUtils.getManifestAttribute(Paths.get("target/appstart.jar"),
        Attributes.Name.IMPLEMENTATION_VERSION);

    /**
     * JUnit creates a new temporary folder for each test and removes it afterwards.
     */
    @TempDir
    Path work;

    private CodebaseServer server;
    private Codebase codebase;
    private Path root;
    private Path report;
    private int runs;

    @BeforeEach
    void publish() throws IOException {
        // The codebase sits in site/app, so its address is the server's "app" path.
        server = new CodebaseServer(work.resolve("site"));
        codebase = new Codebase(work.resolve("site/app"), server.address("app"));
        root = work.resolve("root");
        report = work.resolve("report.properties");
        // Tells the test app where to write its report, as a DNLP property.
        codebase.dnlpProperties.put("testapp.out", report.toString());
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void launcherUpdatesItselfAndStartsTheNewVersion() throws Exception {
        codebase.publish();
        // A copy of the launcher jar with version 99.0.0, signed with its own key and dated an
        // hour ahead, is offered as an update.
        Path update = work.resolve("site/update/appstart.jar");
        Files.createDirectories(update.getParent());
        TestJars.copyWithVersion(Paths.get("target/appstart.jar"), update, "99.0.0");
        TestJars.sign(update, "launcher");
        Files.setLastModifiedTime(update, FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
        Path launcher = root.resolve("SELTATIX/AppStart/launcher");
        Files.createDirectories(launcher.resolve("config"));
        // launcher.properties under the root points update_site at the folder holding that copy.
        Files.write(launcher.resolve("config/launcher.properties"),
            ("update_site=" + server.address("update/") + '\n').getBytes(StandardCharsets.UTF_8));

        assertStartEnds(0, run(codebase.dnlpAddress()));

        // The app reports version 99.0.0, so the launcher replaced itself before starting it, kept
        // the versioned jar and replaced appstart.jar.
        assertEquals("99.0.0", awaitReport().getProperty("launcherVersion"));
        assertTrue(Files.exists(launcher.resolve("appstart-99.0.0.jar")));
        assertEquals("99.0.0",
            JarUtils.getManifestAttribute(launcher.resolve("appstart.jar"), Attributes.Name.IMPLEMENTATION_VERSION));
    }

    @Test
    void infoScreenOpensTheHomePageOnAClick() throws Exception {
        Path log = work.resolve("info.log");
        // With no arguments the launcher shows its info screen.
        Process launcher = start(log);
        await(() -> read(log).contains("Launcher Version of the launcher jar is"));
        Robot robot = new Robot();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The test clicks the middle of the screen until the log shows the end, since the window
        // may not yet be shown at the first click.
        robot.mouseMove(screen.width / 2, screen.height / 2);
        await(() -> {
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            return read(log).contains("AppStart ends with exit code");
        });
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
        assertStartEnds(0, read(log));
    }

    @Test
    void helpIsShownAndStartEndsWithOne() throws Exception {
        // "-?" prints the usage text and the launcher ends with exit code 1.
        String output = run("-?");

        assertTrue(output.contains("usage: SeltatixAppStart.exe"), output);
        assertTrue(output.contains("the DNLP to start"), output);
        assertStartEnds(1, output);
    }

    @Test
    void installsAndStartsTheAppWithItsJre() throws Exception {
        codebase.publish();
        // An extra JRE folder whose version is the running major version followed by "0-old", with
        // a matching arch, which must be removed since delete.unused is set in global.properties.
        Path unused = root.resolve("SELTATIX/AppStart/java/hotspot/old");
        Files.createDirectories(unused);
        Files.write(unused.resolve("release"), ("JAVA_VERSION=\""
            + JavaVersionUtils.toMajorVersion(System.getProperty("java.version")) + "0-old\"\nOS_ARCH=\""
            + Codebase.osArch() + "\"\n").getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(root.resolve("SELTATIX/AppStart/launcher/config"));
        Files.write(root.resolve("SELTATIX/AppStart/launcher/config/global.properties"),
            "com.seltatix.appstart.java.delete.unused=true\n".getBytes(StandardCharsets.UTF_8));

        assertStartEnds(0, run(codebase.dnlpAddress()));

        Properties got = awaitReport();
        // Only the DNLP's argument reaches the app; app-arg from the main class does not show up
        // in args.
        assertEquals("dnlp-arg", got.getProperty("args"));
        assertEquals("app", got.getProperty("test.app"));
        assertEquals("env", got.getProperty("test.env"));
        assertEquals("common", got.getProperty("test.common"));
        assertEquals("dnlp", got.getProperty("test.dnlp"));
        // test.both is "dnlp" in the DNLP and "app" in the application, and the DNLP value is the
        // one the app gets.
        assertEquals("dnlp", got.getProperty("test.both"));
        assertEquals(Codebase.APP_ID, got.getProperty("appId"));
        assertEquals(VERSION, got.getProperty("launcherVersion"));
        assertEquals("first", got.getProperty("data"));
        // The unpacked JRE must contain an executable jre/bin/java somewhere under the java
        // folder.
        try (Stream<Path> javas = Files.walk(root.resolve("SELTATIX/AppStart/java"))) {
            assertTrue(javas.anyMatch(aPath -> aPath.endsWith("jre/bin/java") && Files.isExecutable(aPath)));
        }
        assertFalse(Files.exists(unused));
        // The installation lists the classpath by file name without the lib/ folder, in the order
        // of the application document.
        assertEquals(Arrays.asList("app-1.0.jar", "data-1.0-SNAPSHOT.jar"),
            installation().getClasspath().stream().map(Jar::getFullName).collect(Collectors.toList()));
    }

    @Test
    void nextStartFetchesTheChangedSnapshotJarOnly() throws Exception {
        codebase.publish();
        assertStartEnds(0, run(codebase.dnlpAddress()));
        assertEquals("first", awaitReport().getProperty("data"));
        // The report is deleted so the next awaitReport waits for the second start's report.
        Files.delete(report);
        Path data = codebase.signedJar(Codebase.DATA_JAR, Map.of("data.txt", "second".getBytes(StandardCharsets.UTF_8)), Codebase.KEY);
        // Moving the time ten seconds ahead makes the new data jar newer than the one installed.
        Files.setLastModifiedTime(data, FileTime.fromMillis(System.currentTimeMillis() + 10_000));
        // Only the second start's requests are kept for the assertions below.
        server.requests.clear();

        assertStartEnds(0, run(codebase.dnlpAddress()));

        assertEquals("second", awaitReport().getProperty("data"));
        // Only the changed snapshot jar is fetched with GET; the unchanged app jar and the DNLP
        // are not.
        assertTrue(server.requests.contains("GET /app/" + Codebase.DATA_JAR), server.requests.toString());
        assertFalse(server.requests.contains("GET /app/app-1.0.jar"), server.requests.toString());
        assertFalse(server.requests.contains("GET /app/app.dnlp"), server.requests.toString());
    }

    @Test
    void jreWithAWrongChecksumIsRefused() throws Exception {
        // A checksum that does not match the archive, so the JRE download must fail.
        codebase.jreChecksum = "0123456789abcdef";
        codebase.publish();

        // The launcher ends with exit code 99, no JRE is installed, the app never writes a report,
        // and a Starter-app log is left in the user's log folder.
        assertStartEnds(99, run(codebase.dnlpAddress()));

        try (Stream<Path> javas = Files.walk(root.resolve("SELTATIX/AppStart/java"))) {
            assertFalse(javas.anyMatch(aPath -> aPath.endsWith("release")));
        }
        assertFalse(Files.exists(report));
        // The user folder comes from LOCALAPPDATA set in start, in the SELTATIX/AppStart/log
        // layout that UserLocation also builds.
        try (Stream<Path> logs = Files.list(work.resolve("user/SELTATIX/AppStart/log"))) {
            assertTrue(logs.anyMatch(aLog -> aLog.getFileName().toString().startsWith("Starter-app-")));
        }
    }

    @Test
    void jreArchiveWithoutMainFolderIsInstalledUnderItsVersion() throws Exception {
        // An archive with no main folder, whose files sit at the top.
        codebase.jreFolder = "";
        codebase.publish();

        assertStartEnds(0, run(codebase.dnlpAddress()));

        assertEquals("first", awaitReport().getProperty("data"));
        try (Stream<Path> javas = Files.walk(root.resolve("SELTATIX/AppStart/java"))) {
            // Such an archive is unpacked into a folder named after the running Java version.
            assertTrue(javas.anyMatch(aPath -> aPath.endsWith(System.getProperty("java.version") + "/bin/java")));
        }
    }

    @Test
    void appStartUriReachesTheRunningAppOrStartsIt() throws Exception {
        // The app stays running for 60 seconds, so the second call can reach it.
        codebase.dnlpProperties.put("testapp.linger", "60");
        codebase.publish();
        assertStartEnds(0, run(codebase.dnlpAddress()));
        String pid = awaitReport().getProperty("pid");
        Path locks = work.resolve("user/SELTATIX/AppStart/locks");
        // The running app holds a lock file named after the app id.
        await(() -> list(locks).stream().anyMatch(aLock -> aLock.startsWith(Codebase.APP_ID + "-")));

        String output = run("-c", "appstart://" + Codebase.APP_ID + "?k=v");

        assertTrue(output.contains("An existing instance has handled the uri invocation"), output);
        assertStartEnds(0, output);
        assertEquals(Arrays.asList("appstart://" + Codebase.APP_ID + "?k=v"),
            Files.readAllLines(Paths.get(report + ".uris")));
        assertEquals(pid, awaitReport().getProperty("pid"));

        // Once the app has ended its lock is gone, and the same address then starts the app anew,
        // with the query k=v turned into the arguments "--k v" after the DNLP's argument.
        await(() -> list(locks).isEmpty());
        Files.delete(report);
        assertStartEnds(0, run("-c", "appstart://" + Codebase.APP_ID + "?k=v"));
        Properties second = awaitReport();
        // The second app is stopped here since it would otherwise keep running for its 60 seconds.
        ProcessHandle.of(Long.parseLong(second.getProperty("pid"))).ifPresent(ProcessHandle::destroy);
        assertEquals("dnlp-arg --k v", second.getProperty("args"));

        // An app id with no installation ends with exit code 21.
        assertStartEnds(21, run("-c", "appstart://unknown"));
    }

    @Test
    void debugLogsTheSystemAndEndsWithZero() throws Exception {
        // The Debug class is run directly from the built jar, with a temporary folder of its own
        // so that its log is the only one there.
        Path temp = Files.createDirectories(work.resolve("tmp"));
        Process debug = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.io.tmpdir=" + temp, "-cp", "target/appstart.jar", "com.seltatix.client.distribution.main.Debug",
            "first-arg").redirectErrorStream(true).redirectOutput(work.resolve("debug.out").toFile()).start();

        assertTrue(debug.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, debug.exitValue());
        List<Path> logs = list(temp).stream().filter(aName -> aName.startsWith("AppStartDebug-"))
            .map(temp::resolve).collect(Collectors.toList());
        // Exactly one AppStartDebug log is written and it records the argument passed.
        assertEquals(1, logs.size());
        assertTrue(read(logs.get(0)).contains("first-arg"));
    }

    private String run(String... aArgs) throws Exception {
        // Each run in a test gets its own numbered log file.
        Path log = work.resolve("run-" + ++runs + ".log");
        Process launcher = start(log, aArgs);
        // The process may end before the log shows the last line, so the log is polled until the
        // exit code line appears.
        assertTrue(launcher.waitFor(120, TimeUnit.SECONDS));
        await(() -> read(log).contains("AppStart ends with exit code"));
        return read(log);
    }

    private Process start(Path aLog, String... aArgs) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get("stubs/SeltatixAppStart").toAbsolutePath().toString());
        command.addAll(Arrays.asList(aArgs));
        // Standard output and error go together into the log file, which is what tests search.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(aLog.toFile());
        // APPSTART_ROOT sets the installation root and LOCALAPPDATA the user folder, both inside
        // the test's temporary folder.
        builder.environment().put("APPSTART_ROOT", root.toString());
        builder.environment().put("LOCALAPPDATA", work.resolve("user").toString());
        return builder.start();
    }

    /**
     * Matches the launcher's closing line, such as "AppStart ends with exit code '0'".
     */
    private static void assertStartEnds(int aExitCode, String aOutput) {
        assertTrue(aOutput.contains("AppStart ends with exit code '" + aExitCode + "'"), aOutput);
    }

    private Properties awaitReport() throws Exception {
        // The app writes its report after it has started, possibly after the launcher has ended,
        // so the file is waited for.
        await(() -> Files.exists(report));
        Properties got = new Properties();
        try (InputStream in = Files.newInputStream(report)) {
            got.load(in);
        }
        return got;
    }

    private InstallationConfig installation() throws Exception {
        try (Stream<Path> apps = Files.list(root.resolve("SELTATIX/AppStart/app"))) {
            // Reads Installation.xml from the first folder under app; each test installs a single
            // app.
            return new InstallationConfig(Files.readAllBytes(apps.findFirst().get().resolve("Installation.xml")));
        }
    }

    private static void await(BooleanSupplier aCondition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!aCondition.getAsBoolean()) {
            // Fails with "timed out" once 60 seconds have passed without the condition coming
            // true.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(250);
        }
    }

    private static String read(Path aFile) {
        try {
            return new String(Files.readAllBytes(aFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file counts as empty, so polling a log that does not exist
            // yet keeps waiting.
            return "";
        }
    }

    private static List<String> list(Path aDir) {
        try (Stream<Path> files = Files.list(aDir)) {
            return files.map(aFile -> aFile.getFileName().toString()).collect(Collectors.toList());
        } catch (IOException e) {
            // A missing folder gives an empty list, so waiting for a lock works before the locks
            // folder exists.
            return new ArrayList<>();
        }
    }
}
