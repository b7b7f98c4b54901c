/*
 * Builds each of the four documents (DNLP, application, Java, installation) from inline XML bytes
 * and checks what the config classes read from them. The config classes are expected to throw
 * SAXException for documents that do not match their format. The installation document is also
 * built through setters, written with create(), read back and written again, and the two byte
 * arrays must match. The Java documents use the running machine's arch, so JavaConfig picks their
 * environment here.
 */
package com.seltatix.client.distribution.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seltatix.client.distribution.main.config.InstallationConfig;
import com.seltatix.client.distribution.util.DateTimeUtils;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * The XML model of the four formats, through the config classes that read and write them.
 */
class XMLConfigTest {

    /**
     * The lower-case arch of this machine, put into the Java documents so that their environment
     * applies to the running system.
     */
    private static final String ARCH = SystemInfo.getInstance().getArch().name().toLowerCase();

    @Test
    void validDocumentOfEachFormatLoads() throws Exception {
        // A complete DNLP: the jar element becomes the config jar, and the properties and
        // arguments elements become a map and a list.
        DNLPConfig dnlp = new DNLPConfig("app.dnlp", bytes("<dnlp codebase='http://localhost/app' href='app.dnlp'"
            + " app-id='demo'><properties><property name='p'>v</property></properties><jar>demoConfig-1.0.jar</jar>"
            + "<arguments><arg>a</arg></arguments></dnlp>"));
        assertEquals("http://localhost/app", dnlp.getCodebase());
        assertEquals("demo", dnlp.getAppId());
        assertEquals("demoConfig-1.0.jar", dnlp.getConfigJar().getFullName());
        assertEquals(Arrays.asList("a"), dnlp.getArguments());
        assertEquals(Map.of("p", "v"), dnlp.getProperties());

        // An application with one linux/x64 environment holding a native jar, a main class with
        // arguments and a top-level classpath.
        ApplicationConfig application = new ApplicationConfig(bytes("<application><title>Demo</title><description/>"
            + "<version>1.0</version><updatebefore>2024-01-01T00:00:00Z</updatebefore>"
            + "<environment os='linux' arch='x64'><classpath><jar native='true'>lib/native-1.0.jar</jar></classpath>"
            + "</environment><main-class name='demo.Main'><arguments><arg>x</arg></arguments></main-class>"
            + "<classpath><jar>demo-1.0.jar</jar></classpath></application>"));
        assertEquals("demo.Main", application.getMainClass());
        // updatebefore is read as a Zulu timestamp, so it must equal the same text parsed by
        // DateTimeUtils.
        assertEquals(DateTimeUtils.parseZuluTime("2024-01-01T00:00:00Z"), application.getUpdateBefore());
        assertEquals("demo-1.0.jar", application.getClasspath().get(0).getFullName());
        // The native='true' attribute on an environment's jar is what marks it as a native lib.
        assertEquals(true, application.getEnvironments().get(0).getClasspath().get(0).isNativeLib());

        // A J9 JRE with a cache: the cache's size element turns into the option string "size=64m".
        JavaConfig java = new JavaConfig(bytes("<java><environment arch='" + ARCH + "'><jre version='17.0.2'><j9><cache>"
            + "<size>64m</size></cache></j9><vm-options><opt>-Xmx1g</opt></vm-options><file><name>jre.tgz</name>"
            + "<checksum>abc</checksum></file></jre></environment></java>"));
        assertEquals(JREType.J9, java.getJre().getType());
        assertEquals("size=64m", java.getCache().getOptions());
        assertEquals(Arrays.asList("-Xmx1g"), java.getVMOptions());
        assertEquals("jre.tgz", java.getJre().getFile());

        // An installation as the launcher records it: the config jar with its compressed name,
        // length and modification time, and the JRE folder as the text of the jre element.
        InstallationConfig installation = new InstallationConfig(bytes("<installation codebase='http://localhost/app'>"
            + "<information><title>Demo</title><description/></information><config><lib><path/><name>demoConfig</name>"
            + "<version>1.0</version><compressed>demoConfig-1.0.jar.pack.gz</compressed><native>false</native>"
            + "<lastmodified>2024-01-01T00:00:00Z</lastmodified><length>10</length></lib><java>"
            + "<jre type='hotspot' arch='x64' version='17.0.2'>hotspot/x64/jre</jre><vm-options/><properties/></java>"
            + "</config><main-class name='demo.Main'/><classpath/></installation>"));
        assertEquals("hotspot/x64/jre", installation.getJre().getDir());
        assertEquals("demo.Main", installation.getMainClass());
    }

    /**
     * Two environments share this arch; the first is limited to windows and the second names no
     * OS.
     */
    @Test
    void javaOfAnotherOperatingSystemIsPassedOver() throws Exception {
        JavaConfig java = new JavaConfig(bytes("<java><environment arch='" + ARCH + "' os='windows'><jre version='17.0.2'>"
            + "<hotspot/><file><name>windows.zip</name><checksum>a</checksum></file></jre></environment>"
            + "<environment arch='" + ARCH + "'><jre version='17.0.2'><hotspot/><file><name>any.tgz</name>"
            + "<checksum>b</checksum></file></jre></environment></java>"));

        // Both getJre and getAllJres are expected to yield only the second environment's file, so
        // getAllJres returns one entry instead of two.
        assertEquals("any.tgz", java.getJre().getFile());
        assertEquals(Arrays.asList("any.tgz"), java.getAllJres().stream().map(Jre::getFile).collect(Collectors.toList()));
    }

    @Test
    void emptyEnvironmentIsRemovedFromTheApplication() throws Exception {
        ApplicationConfig application = new ApplicationConfig(bytes("<application><title>Demo</title><description/>"
            + "<version>1.0</version><environment os='linux' arch='x64'><properties><property name='p'>v</property>"
            + "</properties></environment><main-class name='demo.Main'/><classpath/></application>"));

        // Setting an environment with the same OS and arch but no properties or classpath replaces
        // the one read from the XML, and since it holds nothing it is dropped from the list.
        application.setEnvironment(new Environment("linux", Arch.X64, Collections.emptyMap(), Collections.emptyList(),
            Collections.emptyList()));

        assertEquals(Collections.emptyList(), application.getEnvironments());
    }

    @Test
    void invalidDocumentIsRefused() {
        // Each document lacks something its format requires: the DNLP has no app-id or jar, the
        // application XML is not closed, the Java environment uses arch 'arm', and the
        // installation has no codebase or config.
        assertThrows(SAXException.class, () -> new DNLPConfig("app.dnlp", bytes("<dnlp codebase='c' href='h'/>")));
        assertThrows(SAXException.class, () -> new ApplicationConfig(bytes("<application><title>")));
        assertThrows(SAXException.class, () -> new JavaConfig(bytes("<java><environment arch='arm'><jre version='1'>"
            + "<hotspot/><file><name>n</name><checksum>c</checksum></file></jre></environment></java>")));
        assertThrows(SAXException.class, () -> new InstallationConfig(bytes("<installation><information><title/>"
            + "<description/></information></installation>")));
    }

    /**
     * Round trip: every field set here must come back unchanged after create() and the constructor
     * that reads bytes.
     */
    @Test
    void installationWrittenByCreateLoadsBackAndSavesUnchanged() throws Exception {
        ZonedDateTime time = DateTimeUtils.parseZuluTime("2024-05-06T07:08:09Z");
        InstallationConfig written = new InstallationConfig("http://localhost/app");
        written.setDNLPName("app.dnlp");
        written.setAppId("demo");
        written.setTitle("Demo");
        written.setConfigJar(new Jar("demoConfig-1.0.jar", time, 10L, false));
        written.setJre(new Jre("hotspot/x64/jre", "17.0.2", JREType.HOTSPOT, Arch.X64));
        // A second JRE is recorded as the one whose update failed and is stored apart from the
        // current one.
        written.setJreUpdateFailed(new Jre("hotspot/x64/old", "17.0.1", JREType.HOTSPOT, Arch.X64));
        written.setVmOptions(Arrays.asList("-Xmx1g"));
        written.setProperties(Map.of("p", "v"));
        written.setMainClass("demo.Main");
        written.setArguments(Arrays.asList("a", "b"));
        // The classpath jar keeps its "lib/" folder, which getArtifactPath returns after loading.
        written.setClasspath(Arrays.asList(new Jar("lib/demo-1.0-SNAPSHOT.jar", time, 20L, false)));
        written.setUpdateTime(time);
        byte[] bytes = written.create();

        InstallationConfig loaded = new InstallationConfig(bytes);

        assertEquals("app.dnlp", loaded.getDNLPName());
        assertEquals("demo", loaded.getAppId());
        assertEquals("Demo", loaded.getTitle());
        assertEquals(time, loaded.getUpdateTime());
        assertEquals(10L, loaded.getConfigJar().getLength());
        assertEquals("17.0.2", loaded.getJre().getVersion());
        assertEquals("hotspot/x64/old", loaded.getJreUpdateFailed().getDir());
        assertEquals(Arrays.asList("-Xmx1g"), loaded.getVmOptions());
        assertEquals(Map.of("p", "v"), loaded.getProperties());
        assertEquals(Arrays.asList("a", "b"), loaded.getArguments());
        List<Jar> classpath = loaded.getClasspath();
        assertEquals("lib/demo-1.0-SNAPSHOT.jar", classpath.get(0).getArtifactPath());
        assertEquals(time, classpath.get(0).getModification());
        // Writing the loaded config again must give exactly the same bytes, so nothing is lost or
        // reordered.
        assertArrayEquals(bytes, loaded.create());
        // An empty argument list written and read back stays empty instead of becoming null.
        loaded.setArguments(Collections.emptyList());
        assertEquals(Collections.emptyList(), new InstallationConfig(loaded.create()).getArguments());
    }

    /**
     * Encodes the inline XML as UTF-8, the encoding the documents are read with.
     */
    private static byte[] bytes(String aXml) {
        return aXml.getBytes(StandardCharsets.UTF_8);
    }
}
