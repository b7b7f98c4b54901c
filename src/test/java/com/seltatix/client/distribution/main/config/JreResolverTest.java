/*
 * Writes fake JREs under the java folder of the installation location before any test runs. Each
 * JRE is just a folder holding a release file with JAVA_VERSION, OS_ARCH and sometimes further
 * lines. The JREs stay for every test. One test checks that JreResolver.detectJre chooses by
 * version, arch and the latest flag. The other checks that deleteUnused keeps an extra J9 JRE
 * while one installation file cannot be parsed.
 */
package com.seltatix.client.distribution.main.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltatix.client.distribution.config.Arch;
import com.seltatix.client.distribution.config.JREType;
import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.main.util.JavaVersionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JREs under the java folder of the installation root that surefire names (com.seltatix.appstart.root).
 */
class JreResolverTest {

    /**
     * The java folder is shared by both tests and by any other code that uses InstallationLocation
     * in this JVM.
     */
    private static final Path JAVA = InstallationLocation.getInstance().getJavaDir().toPath();

    @BeforeAll
    static void installJres() throws IOException {
        // Folders follow type/arch/jdk-version. OS_ARCH is x86_64 for the x64 JREs and x86 for the
        // x32 one.
        release(JAVA.resolve("hotspot/x64/jdk-17.0.2"), "17.0.2", "x86_64", "");
        release(JAVA.resolve("hotspot/x64/jdk-17.0.8"), "17.0.8", "x86_64", "FULL_VERSION=\"17.0.8+7\"\n");
        release(JAVA.resolve("hotspot/x64/jdk-17.0.10"), "17.0.10", "x86_64", "FULL_VERSION=\"17.0.10+7\"\n");
        release(JAVA.resolve("hotspot/x32/jdk-17.0.5"), "17.0.5", "x86", "");
        release(JAVA.resolve("hotspot/x64/jdk-11.0.20"), "11.0.20", "x86_64", "");
    }

    @Test
    void versionAndArchChooseTheJre() {
        assertEquals("17.0.2", detect("17.0.2", Arch.X64, false).getVersion());
        // With latest set, 17.0.10 wins over 17.0.8 and 17.0.2 because the parts compare as
        // numbers, not text, and its version comes from FULL_VERSION as "17.0.10+7".
        assertEquals("17.0.10+7", detect("17.0.2", Arch.X64, true).getVersion());
        assertTrue(JavaVersionUtils.compare(jre("17.0.10", JREType.HOTSPOT), jre("17.0.9", JREType.HOTSPOT)) > 0);
        // Asking for "17.0" on X32 finds the only x32 JRE, whose dir is given relative to the java
        // folder.
        Jre x32 = detect("17.0", Arch.X32, false);
        assertEquals("17.0.5", x32.getVersion());
        assertEquals(Arch.X32, x32.getArch());
        assertEquals("hotspot/x32/jdk-17.0.5", x32.getDir());
        assertEquals("11.0.20", detect("11.0.20", Arch.X64, false).getVersion());
        // No 21 JRE is installed, so even with latest the result is null.
        assertNull(detect("21.0.1", Arch.X64, true));
    }

    @Test
    void noJreIsDeletedWhileAnInstallationCannotBeRead() throws IOException {
        // A J9 JRE, marked by JVM_VARIANT and kept under the j9 folder, which deleteUnused could
        // remove.
        release(JAVA.resolve("j9/x64/jdk-17.0.3"), "17.0.3", "x86_64", "JVM_VARIANT=\"Openj9\"\n");
        Path broken = InstallationLocation.getInstance().getAppDir().toPath().resolve("broken/Installation.xml");
        Files.createDirectories(broken.getParent());
        // An Installation.xml cut off after its opening tag, so it cannot be parsed.
        Files.write(broken, "<installation>".getBytes(StandardCharsets.UTF_8));
        // Deletion happens only with this property set. The finally block clears it and removes
        // the broken file, so the other test sees neither.
        System.setProperty("com.seltatix.appstart.java.delete.unused", "true");
        try {
            JreResolver.getInstance().deleteUnused(jre("17.0.4", JREType.J9));
        } finally {
            System.clearProperty("com.seltatix.appstart.java.delete.unused");
            Files.delete(broken);
        }

        assertTrue(Files.exists(JAVA.resolve("j9/x64/jdk-17.0.3/release")));
    }

    private static Jre detect(String aVersion, Arch aArch, boolean aLatest) {
        return JreResolver.getInstance().detectJre(new Jre(aVersion, JREType.HOTSPOT, aArch, "jre.tgz", "0"), aLatest);
    }

    private static Jre jre(String aVersion, JREType aType) {
        return new Jre(aVersion, aType, Arch.X64, "jre.tgz", "0");
    }

    private static void release(Path aHome, String aVersion, String aArch, String aMore) throws IOException {
        Files.createDirectories(aHome);
        Files.write(aHome.resolve("release"), ("JAVA_VERSION=\"" + aVersion + "\"\nOS_ARCH=\"" + aArch + "\"\n" + aMore)
            .getBytes(StandardCharsets.UTF_8));
    }
}
