package com.seltatix.client.distribution.config;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads and schema-checks the Java XML config, then picks the JRE, cache and VM options for the
 * current OS and architecture.
 */
public class JavaConfig {

    private static final Logger LOG = Logger.getLogger(JavaConfig.class.getSimpleName());

    /**
     * Name of XML-config file within the configuration-JAR.
     */
    public static final String CONFIGJAR_NAME = "DNLP-INF/DNLP_JAVA.XML";

    /**
     * The environments of the current operating system or of none.
     */
    private static final String ENVIRONMENT = "/java/environment[not(@os) or @os='"
            + SystemInfo.getInstance().getOS().name().toLowerCase() + "']";

    private final XMLConfig java;
    private Jre jre;
    private List<Jre> allJres;
    private Cache cache;
    private List<String> vmOptions;

    /**
     * Creates a new Java configuration object.
     * 
     * @param aContent
     *            Java XML config as binary data.
     *
     * @throws IOException
     *             If an read error occurs
     * @throws SAXException
     *             If data is not valid.
     */
    public JavaConfig(byte[] aContent)
            throws SAXException, IOException {
        // The schema is read from the classpath and validation runs before parseAll, so parsing
        // only sees schema-conforming data.
        java = new XMLConfig("Java", aContent, IOUtils.toByteArray(DNLPConfig.class.getResource("/xsd/Java.xsd")));
        java.validate();
        parseAll();
    }

    private void parseAll() {
        Arch arch = detectArch();
        // detectArch has already ensured an environment for this OS and arch exists.
        Element jreElement = (Element) java.evaluateNode(ENVIRONMENT + "[@arch='" + arch.name().toLowerCase()
                + "']/jre");
        jre = createJre(jreElement);
        // The first child of the jre element is used twice: createJre takes the JRE type from its
        // element name, and the cache is built from it.
        cache = Cache.createCache((Element) java.evaluateNode("*[1]", jreElement));
        vmOptions =
                java.evaluateList("vm-options/opt", jreElement).stream().map(Node::getTextContent)
                        .collect(Collectors.toList());
        // Holds every JRE of this OS across all architectures, not just the selected one.
        allJres = java.evaluateList(ENVIRONMENT + "/jre").stream().map(this::createJre).collect(Collectors.toList());
    }

    private Jre createJre(Element aJreElement) {
        JREType type = JREType.valueOf(java.evaluateValue("name(*[1])", aJreElement).toUpperCase());
        String file = java.evaluateValue("file/name", aJreElement);
        String checksum = java.evaluateValue("file/checksum", aJreElement);
        // Every jre must sit in an environment with an arch attribute; otherwise getNamedItem
        // returns null and this throws a NullPointerException.
        String arch = StringUtils.upperCase(aJreElement.getParentNode().getAttributes().getNamedItem("arch")
                .getNodeValue());
        return new Jre(aJreElement.getAttribute("version"), type, Arch.valueOf(arch), file, checksum);
    }

    private Arch detectArch() {
        Set<Arch> supportedArchs =
                java.evaluateList(ENVIRONMENT).stream().map(aNode -> aNode.getAttribute("arch"))
                        .filter(Objects::nonNull).map(String::toUpperCase).map(Arch::valueOf).collect(Collectors.toSet());
        LOG.log(Level.FINEST, () -> "Supported architectures :"
                + supportedArchs.stream().map(Enum::name).collect(Collectors.joining(",")));
        Arch current = SystemInfo.getInstance().getArch();
        // An exact match wins; on X64 the X32 fallback applies only if no X64 environment exists.
        if (supportedArchs.contains(current)) {
            return current;
        }
        // A 64 bit system can also run a 32 bit JRE
        if (current == Arch.X64 && supportedArchs.contains(Arch.X32)) {
            return Arch.X32;
        }
        // Reached when neither the current arch nor the X32 fallback is configured for this OS.
        throw new IllegalStateException("No supported JRE configured for architecture '" + current + "'!");
    }

    /**
     * Getter for field {@link #jre}.
     */
    public Jre getJre() {
        return jre;
    }

    /**
     * Getter for field {@link #allJres}.
     */
    public List<Jre> getAllJres() {
        return allJres;
    }

    /**
     * Getter for field {@link #cache}.
     */
    public Cache getCache() {
        return cache;
    }

    /**
     * Getter for field {@link #vmOptions}.
     */
    public List<String> getVMOptions() {
        return vmOptions;
    }

    /**
     * Writes the VM options into the XML configuration of the given architecture and operating system.
     */
    public void setVMOptions(Arch aArch, OS aOS, List<String> aVMOptions) {
        // Needs both arch and os attributes, so environments without an os attribute are never
        // updated here.
        String xpath = "/java/environment[@arch='" + aArch.name().toLowerCase() + "'][@os='" + aOS.name().toLowerCase()
                + "']/jre";
        Element jreElement = (Element) java.evaluateNode(xpath);
        if (jreElement == null) {
            LOG.log(Level.WARNING, () -> "No element found for xpath '" + xpath + "'!");
            return;
        }
        Element vmOptionsEle = java.getEmptyElementOrRemove(xpath, "file", "vm-options", aVMOptions.isEmpty());
        // Only the XML changes; getVMOptions keeps returning the values parsed at construction.
        if (vmOptionsEle != null) {
            aVMOptions.stream().map(aOpt -> java.createElement("opt", aOpt)).forEach(vmOptionsEle::appendChild);
        }
    }

    /**
     * Creates the byte array for export or publishing the configuration.
     * 
     * @return The configuration as bytes.
     *
     * @throws IllegalArgumentException
     *             If config is not valid
     */
    public byte[] create() {
        // Bytes are rebuilt from the edited document before validating, so changes from
        // setVMOptions are included.
        java.createDocumentBytes();
        java.validate();
        return java.getBytes();
    }

    /**
     * Returns the bytes of the configuration.
     */
    public byte[] getBytes() {
        return java.getBytes();
    }

}
