/*
 * Wraps a DNLP launch descriptor that is either a skeleton holding a dnlp root and an empty jar
 * element, or content validated against DNLP.xsd. At construction the config jar, arguments and
 * properties are copied into fields. The codebase, href and app-id attributes are read from the
 * document on each call. The setters edit the DOM, and for the jar, arguments and properties they
 * also replace the field. create() normalizes, serializes and validates the document before
 * returning its bytes.
 */
package com.seltatix.client.distribution.config;

import com.seltatix.client.distribution.util.XMLUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DNLPConfig
{
    public static final String CONFIGJAR_NAME = "DNLP-INF/START.DNLP";
    
    private final XMLConfig dnlp;
    
    /**
     * Built from the jar element's text with native set to false; null after the default
     * constructor until setConfigJar runs.
     */
    private Jar configJar;
    
    private Map<String, String> properties;

    private List<String> arguments;
    
    public DNLPConfig()
    {
        dnlp = createRawConfig();
    }
    
    /**
     * Validation runs before parseXML, as in ApplicationConfig.
     */
    public DNLPConfig(final String aDnlpName, final byte[] aContent) throws SAXException, IOException
    {
        dnlp = new XMLConfig(aDnlpName, aContent, IOUtils.toByteArray(DNLPConfig.class.getResource("/xsd/DNLP.xsd")));
        dnlp.validate();

        parseXML();
    }

    private void parseXML()
    {
        parseConfigJar();
        parseArguments();
        parseProperties();
    }

    private void parseConfigJar()
    {
        configJar = new Jar(dnlp.evaluateValue("/dnlp/jar"), false);
    }

    public String getCodebase()
    {
        // trimToEmpty turns null into an empty string and strips surrounding whitespace;
        // getDNLPName returns its value untrimmed.
        return StringUtils.trimToEmpty(dnlp.evaluateValue("/dnlp/@codebase"));
    }

    public String getDNLPName()
    {
        return dnlp.evaluateValue("/dnlp/@href");
    }
    
    public String getAppId()
    {
        return StringUtils.trimToEmpty(dnlp.evaluateValue("/dnlp/@app-id"));
    }
    
    public Jar getConfigJar()
    {
        return configJar;
    }
    
    private void parseArguments()
    {
        arguments = dnlp.evaluateList("/dnlp/arguments/arg")
                .stream()
                .map(Node::getTextContent)
                .collect(Collectors.toList());
    }

    public List<String> getArguments()
    {
        return arguments;
    }

    /**
     * The list is stored by reference; arg children are appended in list order, and only when a
     * non-null element comes back.
     */
    public void setArguments(final List<String> aArguments)
    {
        arguments = aArguments;

        final Element argumentsElement = dnlp.getEmptyElementOrRemove("arguments", arguments.isEmpty());
        
        if (argumentsElement != null)
        {
            arguments.stream().forEach(aEntry ->
            {
                dnlp.appendElement(argumentsElement, "arg", aEntry);
            });
        }
        
    }

    private void parseProperties()
    {
        // Collectors.toMap throws IllegalStateException on duplicate property names.
        properties = dnlp.evaluateList("/dnlp/properties/property")
                .stream()
                .collect(Collectors.toMap(aElement -> aElement.getAttribute("name"), Node::getTextContent));
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * Unlike ApplicationConfig, properties are written in the map's own iteration order, with no
     * sorting by name.
     */
    public void setProperties(final Map<String, String> aProperties)
    {
        properties = aProperties;

        final Element propertiesElement = dnlp.getEmptyElementOrRemove("properties", properties.isEmpty());

        if (propertiesElement != null)
        {
            properties.entrySet().stream().map(this::toPropertyElement).forEach(propertiesElement::appendChild);
        }
    }

    private Element toPropertyElement(final Map.Entry<String, String> aPropertyEntry)
    {
        final Element property = dnlp.createElement("property");
        property.setAttribute("name", aPropertyEntry.getKey());
        property.setTextContent(aPropertyEntry.getValue());

        return property;
    }
    
    public void setCodebase(final String aCodebase)
    {
        final Element dnlpEle = dnlp.getDocument().getDocumentElement();
        dnlpEle.setAttribute("codebase", aCodebase);
    }

    public void setDNLPName(final String aDNLPName)
    {
        final Element dnlpEle = dnlp.getDocument().getDocumentElement();
        dnlpEle.setAttribute("href", aDNLPName);
    }

    /**
     * Updates both the jar element's text and the cached Jar, keeping native false as
     * parseConfigJar does.
     */
    public void setConfigJar(final String aConfigJar)
    {
        final Element jar = (Element) dnlp.evaluateNode("/dnlp/jar");
        jar.setTextContent(aConfigJar);
        configJar = new Jar(aConfigJar, false);
    }

    public byte[] create()
    {
        dnlp.getDocument().normalize();
        dnlp.createDocumentBytes();
        dnlp.validate();

        return dnlp.getBytes();
    }

    public byte[] getBytes()
    {
        return dnlp.getBytes();
    }

    /**
     * Only the root and jar elements exist, so the codebase, href and app-id attributes are absent
     * until set; schema-loading failures become IllegalStateException.
     */
    private static XMLConfig createRawConfig()
    {
        final Document doc = XMLUtils.createDocument();

        final Element root = doc.createElement("dnlp");
        doc.appendChild(root);

        Element jar = doc.createElement("jar");
        root.appendChild(jar);

        try
        {
            return new XMLConfig(doc, IOUtils.toByteArray(DNLPConfig.class.getResource("/xsd/DNLP.xsd")));
        }
        catch (SAXException | IOException e)
        {
            throw new IllegalStateException("Could not create XMLConfig!", e);
        }
    }
}
