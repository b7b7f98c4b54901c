/*
 * Each test publishes into work/site through Codebase, and a JarLoader reads from there into
 * work/content. The tests show that an unsigned jar is refused, and that a jar signed under
 * another key name is refused once the config jar's certificate is in use. They also show that
 * InstallationConfigUpdater.update raises SecurityException when the published config jar holds a
 * different DNLP from the one it is given.
 */
package com.seltatix.client.distribution.main;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seltatix.client.distribution.config.DNLPConfig;
import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.jobs.Codebase;
import com.seltatix.client.distribution.jobs.TestJars;
import com.seltatix.client.distribution.main.config.InstallationConfig;
import com.seltatix.client.distribution.main.config.InstallationConfigUpdater;
import com.seltatix.client.distribution.main.config.InstallationConfigUpdater.InstallationAction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The refusals that keep an app from starting: its jars must be signed by the key of its config jar, whose
 * START.DNLP must be the DNLP.
 */
class JarSecurityTest {
    /**
     * One entry, data.txt, in an immutable map shared by the tests.
     */
    private static final Map<String, byte[]> CONTENT = Map.of("data.txt", "data".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path work;

    private String address;
    private Codebase codebase;
    private JarLoader loader;

    @BeforeEach
    void publish() throws Exception {
        // Whether toUri ends in "/" depends on the folder already existing, so a single trailing
        // slash is stripped to give one form either way.
        address = work.resolve("site").toUri().toString().replaceAll("/$", "");
        codebase = new Codebase(work.resolve("site"), address);
        codebase.jreChecksum = "unused";
        loader = new JarLoader(address, work.resolve("content"));
    }

    @Test
    void unsignedJarIsRefused() throws Exception {
        TestJars.write(work.resolve("site/plain-1.0.jar"), CONTENT);

        // No certificate has been adopted here, yet download still refuses the jar because it is
        // unsigned.
        assertThrows(IllegalStateException.class, () -> loader.download(new Jar("plain-1.0.jar", false)));
    }

    @Test
    void jarSignedByAnotherKeyThanTheConfigJarIsRefused() throws Exception {
        // The steps run in order: publish the config jar, download it, and adopt its certificate
        // with useCertificate. Only then does download compare the next jar's signer against that
        // certificate.
        codebase.publishConfigJar(codebase.dnlp());
        // Signed under the key name "other".
        codebase.signedJar("other-1.0.jar", CONTENT, "other");
        Jar configJar = new Jar(Codebase.CONFIG_JAR, false);
        loader.download(configJar);
        loader.useCertificate(configJar);

        assertThrows(IllegalStateException.class, () -> loader.download(new Jar("other-1.0.jar", false)));
    }

    @Test
    void startDnlpDifferingFromTheDnlpIsRefused() throws Exception {
        // The DNLP is captured before the property is added, so the one handed to update lacks
        // test.added while the published config jar includes it.
        byte[] dnlp = codebase.dnlp();
        codebase.dnlpProperties.put("test.added", "in the config jar only");
        codebase.publishConfigJar(codebase.dnlp());

        assertThrows(SecurityException.class, () -> InstallationConfigUpdater.update(new InstallationConfig(address),
            new DNLPConfig("app.dnlp", dnlp), loader, InstallationAction.CREATE));
    }
}
