/*
 * Wraps an XML application descriptor that is either built as a bare skeleton or read from bytes
 * and validated against the Application.xsd schema loaded from the classpath. Reading copies the
 * arguments, environments, properties, classpath and native libraries into fields once, in
 * parseXML. Scalar values such as title, version and main class are read straight from the
 * document on every call. The collection setters write to the DOM and also replace the matching
 * field. create() is the step that turns pending DOM edits into fresh, validated bytes.
 */
package com.seltatix.client.distribution.config;

import com.seltatix.client.distribution.util.DateTimeUtils;
import com.seltatix.client.distribution.util.XMLUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ApplicationConfig
{
    /**
     * Entry path of the application descriptor inside a jar.
     */
    public static final String CONFIGJAR_NAME = "DNLP-INF/DNLP_APPLICATION.XML";
    
    /**
     * Element name used both when reading the update-before value and when creating that element.
     */
    private static final String UPDATEBEFORE = "updatebefore";
    
    private final XMLConfig application;
    
    /**
     * Filled by parseEnvironments in Environment's natural order; after the default constructor it
     * stays null until setEnvironment adds the first entry.
     */
    private List<Environment> environments;
    
    /**
     * Like the other cached collections below, null after the default constructor until its parser
     * or setter runs.
     */
    private Map<String, String> properties;
    
    private List<String> arguments;
    
    private List<Jar> classpath;
    
    private List<NativeLib> nativeLibs;
    
    /**
     * Starts from the skeleton document and skips parseXML, so every cached collection field stays
     * null here.
     */
    public ApplicationConfig()
    {
        application = createRawConfig();
    }
    
    /**
     * Validation runs before parseXML, so the parsers only ever see a document that has passed
     * validate().
     */
    public ApplicationConfig(final byte[] aContent) throws SAXException, IOException
    {
        application = new XMLConfig("Application", aContent, IOUtils.toByteArray(ApplicationConfig.class.getResource("/xsd/Application.xsd")));
        application.validate();
        
        parseXML();
    }
    
    /**
     * The five parsers read separate parts of the document and use no field set by another, so
     * their order has no effect.
     */
    private void parseXML()
    {
        parseArguments();
        parseEnvironments();
        parseProperties();
        parseClasspath();
        parseNativeLibs();
    }
    
    public String getTitle()
    {
        return application.evaluateValue("/application/title");
    }
    
    public void setTitle(final String aValue)
    {
        application.setElementValue("/application/title", aValue);
    }
    
    public String getDescription()
    {
        return application.evaluateValue("/application/description");
    }
    
    public void setDescription(final String aValue)
    {
        application.setElementValue("/application/description", aValue);
    }
    
    public String getVersion()
    {
        return application.evaluateValue("/application/version");
    }
    
    public void setVersion(final String aValue)
    {
        application.setElementValue("/application/version", aValue);
    }
    
    /**
     * A missing or blank element gives null; otherwise the text is parsed as a Zulu time by
     * DateTimeUtils.
     */
    public ZonedDateTime getUpdateBefore()
    {
        final String value = application.evaluateValue("/application/" + UPDATEBEFORE);
        
        return StringUtils.isNotBlank(value) ? DateTimeUtils.parseZuluTime(value) : null;
    }
    
    /**
     * Covers four cases: an existing element is removed when aValue is null, or has its text
     * replaced otherwise. A missing element is created only for a non-null value, and null with no
     * element does nothing.
     */
    public void setUpdateBefore(final ZonedDateTime aValue)
    {
        Element updateBefore = (Element) application.evaluateNode("application/" + UPDATEBEFORE);
        
        if (updateBefore != null)
        {
            if (aValue == null)
            {
                updateBefore.getParentNode().removeChild(updateBefore);
            }
            else
            {
                updateBefore.setTextContent(DateTimeUtils.formatZuluTime(aValue));
            }
        }
        else if (aValue != null)
        {
            final Element document = application.getDocument().getDocumentElement();
            // The new element goes before the first of environment, properties or main-class that
            // is found, so it lands ahead of those sections.
            final Element environment = (Element) application.evaluateFirstMatchingNode("application/environment",
                "application/properties", "application/main-class");
            
            updateBefore = application.insertElementBefore(document, environment, UPDATEBEFORE);
            updateBefore.setTextContent(DateTimeUtils.formatZuluTime(aValue));
        }
    }
    
    public String getMainClass()
    {
        return application.evaluateValue("/application/main-class/@name");
    }
    
    public void setMainClass(final String aValue)
    {
        application.setAttributeValue("/application/main-class/@name", aValue);
    }
    
    private void parseEnvironments()
    {
        // Each environment element becomes an Environment, and sorted() orders them by
        // Environment's natural ordering.
        environments = application.evaluateList("/application/environment")
            .stream()
            .map(this::parseEnvironment)
            .sorted()
            .collect(Collectors.toList());
    }
    
    /**
     * A blank or missing arch attribute maps to Arch.COMMON; otherwise it is upper-cased before
     * valueOf, so "abc" looks up ABC. An unknown name makes valueOf throw
     * IllegalArgumentException. The os value is kept as-is, and DOM getAttribute returns an empty
     * string when it is absent.
     */
    private Environment parseEnvironment(final Element aElement)
    {
        final String os = aElement.getAttribute("os");
        final String archValue = aElement.getAttribute("arch");
        
        final Arch arch = StringUtils.isNotBlank(archValue) ? Arch.valueOf(archValue.toUpperCase()) : Arch.COMMON;
        
        // The properties element is looked up relative to this environment; when there is none,
        // parseProperties(Element) returns an empty map.
        final Map<String, String> props = parseProperties((Element) application.evaluateNode("properties", aElement));
        final List<Jar> jars = parseClasspath(aElement);
        final List<NativeLib> libs = parseNativeLibs(aElement);
        
        return new Environment(os, arch, props, jars, libs);
    }
    
    public List<Environment> getEnvironments()
    {
        return environments;
    }
    
    /**
     * Matches the element by its lower-cased arch name and its os. If none exists, one is created
     * only for a non-empty environment and added to the cache. An existing element is cleared
     * first; an empty environment then removes the element and its list entry, and a non-empty one
     * replaces the matching entry in place. The element is then refilled with sorted properties,
     * jars and native libs, and each section is written only when it is non-empty.
     */
    public void setEnvironment(final Environment aEnvironment)
    {
        final String xpath = "/application/environment"
            + "[@arch='" + aEnvironment.getArch().name().toLowerCase() + "']"
            + "[@os='" + aEnvironment.getOS() + "']";
        
        final boolean empty = aEnvironment.isEmpty();
        Element env = (Element) application.evaluateNode(xpath);
        
        if (env == null)
        {
            if (empty)
            {
                return;
            }
            
            env = application.getDocument().createElement("environment");
            env.setAttribute("arch", aEnvironment.getArch().name().toLowerCase());
            env.setAttribute("os", aEnvironment.getOS());
            // When version is the last child, getNextSibling is null, and DOM insertBefore with a
            // null reference appends at the end.
            application.getDocument().getDocumentElement().insertBefore(env,
                application.evaluateNode("/application/version").getNextSibling());
            
            if (environments == null)
            {
                environments = new ArrayList<>();
            }
            
            environments.add(aEnvironment);
        }
        else
        {
            XMLUtils.removeAllChildren(env);
            
            if (empty)
            {
                application.getDocument().getDocumentElement().removeChild(env);
                environments.removeIf(aEnv -> aEnv.getArch() == aEnvironment.getArch()
                    && StringUtils.equals(aEnv.getOS(), aEnvironment.getOS()));
                return;
            }
            
            // Finds the position of the first cached environment with the same arch and os, so the
            // new value replaces it there.
            final int idx = IntStream.range(0, environments.size())
                .filter(aIdx -> environments.get(aIdx).getArch() == aEnvironment.getArch())
                .filter(aIdx -> StringUtils.equals(environments.get(aIdx).getOS(), aEnvironment.getOS()))
                .findFirst()
                .orElse(-1);
            
            environments.set(idx, aEnvironment);
        }
        
        if (aEnvironment.getProperties().isEmpty() == false)
        {
            final Element props = application.appendElement(env, "properties");
            
            // Properties are sorted by name, so the written order does not depend on the map's
            // iteration order.
            aEnvironment.getProperties()
                .entrySet()
                .stream()
                .map(this::toPropertyElement)
                .sorted(this::comparePropertyElement)
                .forEach(props::appendChild);
        }
        if (aEnvironment.getClasspath().isEmpty() == false)
        {
            final Element path = application.appendElement(env, "classpath");
            
            aEnvironment.getClasspath()
                .stream()
                .map(this::createJarElement)
                .forEach(path::appendChild);
        }
        if (aEnvironment.getNativeLibs().isEmpty() == false)
        {
            final Element nativeEle = application.appendElement(env, "native");
            
            aEnvironment.getNativeLibs()
                .stream()
                .map(aLib -> application.createElement("lib", aLib.toArtifactName()))
                .forEach(nativeEle::appendChild);
        }
    }
    
    private void parseArguments()
    {
        // Each arg element's text is collected in document order.
        arguments = application.evaluateList("/application/main-class/arguments/arg")
            .stream()
            .map(Node::getTextContent)
            .collect(Collectors.toList());
    }
    
    public List<String> getArguments()
    {
        return arguments;
    }
    
    /**
     * The list is stored by reference, not copied. The arguments element under main-class is
     * rebuilt from it, with one arg child per entry in list order.
     */
    public void setArguments(final List<String> aArguments)
    {
        arguments = aArguments;
        
        final Element argumentsElement = application.getEmptyElementOrRemove("/application/main-class", "arguments", arguments.isEmpty());
        
        arguments.stream().forEach(aEntry ->
        {
            application.appendElement(argumentsElement, "arg", aEntry);
        });
    }
    
    private void parseProperties()
    {
        properties = parseProperties((Element) application.evaluateNode("/application/properties"));
    }
    
    /**
     * Maps each property's name attribute to its text. Collectors.toMap throws
     * IllegalStateException when two properties share a name. A null element yields an immutable
     * empty map.
     */
    private Map<String, String> parseProperties(final Element aElement)
    {
        if (aElement == null)
        {
            return Collections.emptyMap();
        }
        else
        {
            return application.evaluateList("property", aElement)
                .stream()
                .collect(Collectors.toMap(aPropEle -> aPropEle.getAttribute("name"), Node::getTextContent));
        }
    }
    
    public Map<String, String> getProperties()
    {
        return properties;
    }
    
    /**
     * main-class is passed along with the properties name and the emptiness flag. Children are
     * appended only when an element comes back, sorted by name as in setEnvironment.
     */
    public void setProperties(final Map<String, String> aProperties)
    {
        properties = aProperties;
        
        final Element propertiesElement = application.getEmptyElementOrRemove("/application", "main-class",
            "properties", aProperties.isEmpty());
        
        if (propertiesElement != null)
        {
            properties.entrySet()
                .stream()
                .map(this::toPropertyElement)
                .sorted(this::comparePropertyElement)
                .forEach(propertiesElement::appendChild);
        }
    }
    
    private Element toPropertyElement(final Map.Entry<String, String> aPropertyEntry)
    {
        final Element property = application.createElement("property");
        property.setAttribute("name", aPropertyEntry.getKey());
        property.setTextContent(aPropertyEntry.getValue());
        
        return property;
    }
    
    /**
     * Uses String.compareTo, so the order is case-sensitive: "B" sorts before "a".
     */
    private int comparePropertyElement(final Element aFirst, final Element aSecond)
    {
        return aFirst.getAttribute("name").compareTo(aSecond.getAttribute("name"));
    }
    
    private void parseClasspath()
    {
        classpath = parseClasspath(application.getDocument().getDocumentElement());
    }
    
    /**
     * Boolean.parseBoolean reads a missing native attribute (an empty string), or any value other
     * than "true" in any case, as false.
     */
    private List<Jar> parseClasspath(final Element aParent)
    {
        if (aParent == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return application.evaluateList("classpath/jar", aParent)
                .stream()
                .map(aJar -> new Jar(aJar.getTextContent(), Boolean.parseBoolean(aJar.getAttribute("native"))))
                .collect(Collectors.toList());
        }
    }
    
    public List<Jar> getClasspath()
    {
        return classpath;
    }
    
    /**
     * Only the top-level classpath element is cleared and refilled, in list order; the classpaths
     * inside environments are left as they are.
     */
    public void setClasspath(final List<Jar> aClasspath)
    {
        final Element classpathElement = (Element) application.evaluateNode("/application/classpath");
        
        XMLUtils.removeAllChildren(classpathElement);
        
        classpath = aClasspath;
        
        classpath.stream()
            .map(this::createJarElement)
            .forEach(classpathElement::appendChild);
    }
    
    /**
     * The native attribute is written only when it is true; an absent attribute reads back as
     * false in parseClasspath, so the flag survives a round trip.
     */
    private Element createJarElement(final Jar aJar)
    {
        final Element ele = application.createElement("jar", aJar.getArtifactPath());
        
        if (aJar.isNativeLib())
        {
            ele.setAttribute("native", "true");
        }
        
        return ele;
    }
    
    private void parseNativeLibs()
    {
        nativeLibs = parseNativeLibs(application.getDocument().getDocumentElement());
    }
    
    /**
     * The lookup is relative to aParent, so called on the root it finds only the top-level
     * native/lib entries and not those inside environments.
     */
    private List<NativeLib> parseNativeLibs(final Element aParent)
    {
        if (aParent == null)
        {
            return Collections.emptyList();
        }
        else
        {
            return application.evaluateList("native/lib", aParent)
                .stream()
                .map(aLib -> new NativeLib(aLib.getTextContent()))
                .collect(Collectors.toList());

        }
    }
    
    public List<NativeLib> getNativeLibs()
    {
        return nativeLibs;
    }

    /**
     * Each lib element holds toArtifactName(), while parsing builds a NativeLib from that text, so
     * a round trip passes through the artifact name.
     */
    public void setNativeLibs(final List<NativeLib> aNativeLibs)
    {
        nativeLibs = aNativeLibs;
        
        final Element nativeElement = application.getEmptyElementOrRemove("native", nativeLibs.isEmpty());
        
        if (nativeElement != null)
        {
        	nativeLibs.stream()
        		.map(aLib -> application.createElement("lib", aLib.toArtifactName()))
        		.forEach(nativeElement::appendChild);
        }
    }
    
    /**
     * Normalizes the DOM by merging adjacent text nodes, then regenerates the stored bytes,
     * validates, and returns them; getBytes() below skips all three steps.
     */
    public byte[] create()
    {
        application.getDocument().normalize();
        application.createDocumentBytes();
        application.validate();
        
        return application.getBytes();
    }
    
    public byte[] getBytes()
    {
        return application.getBytes();
    }
    
    /**
     * Builds title, description, version, main-class and classpath in that order. setEnvironment
     * and setClasspath look up version and classpath, which exist from the start here.
     * Schema-loading failures become IllegalStateException.
     */
    private static XMLConfig createRawConfig()
    {
        final Document doc = XMLUtils.createDocument();
        
        final Element root = doc.createElement("application");
        doc.appendChild(root);
        
        Element title = doc.createElement("title");
        root.appendChild(title);
        
        Element description = doc.createElement("description");
        root.appendChild(description);
        
        Element version = doc.createElement("version");
        root.appendChild(version);
        
        Element mainClass = doc.createElement("main-class");
        root.appendChild(mainClass);
        
        Element classpath = doc.createElement("classpath");
        root.appendChild(classpath);
        
        try
        {
            return new XMLConfig(doc, IOUtils.toByteArray(ApplicationConfig.class.getResource("/xsd/Application.xsd")));
        }
        catch (SAXException | IOException e)
        {
            throw new IllegalStateException("Could not create XMLConfig!", e);
        }
    }
}
