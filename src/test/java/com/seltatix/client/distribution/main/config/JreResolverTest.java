package com.seltatix.client.distribution.main.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.seltatix.client.distribution.config.Arch;
import com.seltatix.client.distribution.config.JREType;
import com.seltatix.client.distribution.config.Jre;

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

    @BeforeAll
    static void installJres() throws IOException {
        Path java = InstallationLocation.getInstance().getJavaDir().toPath();
        release(java.resolve("hotspot/x64/jdk-17.0.2"), "17.0.2", "x86_64");
        release(java.resolve("hotspot/x64/jdk-17.0.8"), "17.0.8", "x86_64");
        release(java.resolve("hotspot/x32/jdk-17.0.5"), "17.0.5", "x86");
        release(java.resolve("hotspot/x64/jdk-11.0.20"), "11.0.20", "x86_64");
    }

    @Test
    void versionAndArchChooseTheJre() {
        assertEquals("17.0.2", detect("17.0.2", Arch.X64, false).getVersion());
        assertEquals("17.0.8", detect("17.0.2", Arch.X64, true).getVersion());
        Jre x32 = detect("17.0", Arch.X32, false);
        assertEquals("17.0.5", x32.getVersion());
        assertEquals(Arch.X32, x32.getArch());
        assertEquals("hotspot/x32/jdk-17.0.5", x32.getDir());
        assertEquals("11.0.20", detect("11.0.20", Arch.X64, false).getVersion());
        assertNull(detect("21.0.1", Arch.X64, true));
    }

    private static Jre detect(String aVersion, Arch aArch, boolean aLatest) {
        return JreResolver.getInstance().detectJre(new Jre(aVersion, JREType.HOTSPOT, aArch, "jre.tgz", "0"), aLatest);
    }

    private static void release(Path aHome, String aVersion, String aArch) throws IOException {
        Files.createDirectories(aHome);
        Files.write(aHome.resolve("release"), ("JAVA_VERSION=\"" + aVersion + "\"\nOS_ARCH=\"" + aArch + "\"\n")
            .getBytes(StandardCharsets.UTF_8));
    }
}
