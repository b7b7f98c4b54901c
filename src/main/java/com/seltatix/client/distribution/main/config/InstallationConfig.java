package com.seltatix.client.distribution.main.config;

import com.seltatix.client.distribution.config.Arch;
import com.seltatix.client.distribution.config.JREType;
import com.seltatix.client.distribution.config.Jar;
import com.seltatix.client.distribution.config.Jre;
import com.seltatix.client.distribution.config.XMLConfig;
import com.seltatix.client.distribution.util.DateTimeUtils;
import com.seltatix.client.distribution.util.XMLUtils;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The {@link InstallationConfig} class represents the Installation.xml.
 */
public class InstallationConfig
{
  private final XMLConfig installation;

  private Jar configJar;

  private Jre jre;

  private Jre jreUpdateFailed;

  private List<String> vmOptions;

  private Map<String, String> properties;

  private List<Jar> classpath;

  private String mainClass;

  private List<String> arguments;

  /**
   * Create an empty installation config.
   */
  public InstallationConfig()
  {
    // This skeleton is never parsed, so getJre, getVmOptions, getProperties, getClasspath and the
    // other cached getters return null until their setter is called.
    this.installation = createRawConfig();
  }

  /**
   * Create an empty installation config with the specified application codebase.
   * @param aCodebase the codebase
   */
  public InstallationConfig(String aCodebase)
  {
    // The skeleton must exist first, because setCodebase writes to the installation element.
    this();
    setCodebase(aCodebase);
  }

  /**
   * Create the Installation.xml from a byte array. It will be loaded and validated against the schema.
   * @param aContent the byte content
   * @throws IOException if the file cannot be read
   * @throws SAXException if the file cannot be validated
   */
  public InstallationConfig(byte[] aContent) throws IOException, SAXException
  {
    // The schema is loaded from the classpath on every construction and passed along with the
    // content.
    this.installation = new XMLConfig("Installation", aContent,
        IOUtils.toByteArray(InstallationConfig.class.getResource("/xsd/Installation.xsd")));
    parseXML();
  }

  /**
   * Title, description, codebase, version and the other attribute getters read the document on
   * every call. The JRE, options, properties, main class, arguments and jars are cached in fields
   * by these steps and kept in step by their setters.
   */
  private void parseXML()
  {
    parseJre();
    parseJreUpdateFailed();
    parseVmOptions();
    parseProperties();
    parseConfigJar();
    parseMainClass();
    parseArguments();
    parseClasspath();
  }

  /**
   * Get the title of the distribution.
   * @return the title
   */
  public String getTitle()
  {
    return this.installation.evaluateValue("/installation/information/title");
  }

  /**
   * Set the title of the distribution.
   * @param aTitle the title
   */
  public void setTitle(String aTitle)
  {
    Element titleElement = (Element)this.installation.evaluateNode("/installation/information/title");
    titleElement.setTextContent(aTitle);
  }

  /**
   * Get the description of the distribution.
   * @return the description
   */
  public String getDescription()
  {
    return this.installation.evaluateValue("/installation/information/description");
  }

  /**
   * Set the description of the distribution.
   * @param aDescription the description
   */
  public void setDescription(String aDescription)
  {
    Element descriptionElement = (Element)this.installation.evaluateNode(
        "/installation/information/description");
    descriptionElement.setTextContent(aDescription);
  }

  /**
   * Get the codebase.
   * @return the codebase.
   */
  public String getCodebase()
  {
    return this.installation.evaluateValue("/installation/@codebase");
  }

  /**
   * Set the codebase.
   * @param aCodebase the codebase.
   */
  public void setCodebase(String aCodebase)
  {
    Element installationElement = (Element)this.installation.evaluateNode("/installation");
    installationElement.setAttribute("codebase", aCodebase);
  }

  /**
   * Get the dnlp name.
   * @return the dnlp name.
   */
  public String getDNLPName()
  {
    return this.installation.evaluateValue("/installation/@dnlp");
  }

  /**
   * Set the dnlp name.
   * @param aName the name
   */
  public void setDNLPName(String aName)
  {
    Element installationElement = (Element)this.installation.evaluateNode("/installation");
    installationElement.setAttribute("dnlp", aName);
  }

  /**
   * Get the version.
   * @return the version
   */
  public String getVersion()
  {
    return this.installation.evaluateValue("/installation/@version");
  }

  /**
   * Set the version.
   * @param aVersion the version
   */
  public void setVersion(String aVersion)
  {
    Element installationElement = (Element)this.installation.evaluateNode("/installation");
    installationElement.setAttribute("version", aVersion);
  }

  /**
   * Get the app id.
   * @return the app id
   */
  public String getAppId()
  {
    return this.installation.evaluateValue("/installation/@app-id");
  }

  /**
   * Set the app id.
   * @param aAppId the app id.
   */
  public void setAppId(String aAppId)
  {
    Element installationElement = (Element)this.installation.evaluateNode("/installation");
    installationElement.setAttribute("app-id", aAppId);
  }

  /**
   * Get the timestamp of the installation config.
   * @return the update time.
   */
  public ZonedDateTime getUpdateTime()
  {
    String value = this.installation.evaluateValue("/installation/@updatetime");
    // A missing or blank updatetime yields null. setUpdateTime(null) removes the attribute, so
    // both directions agree.
    return StringUtils.isNotBlank(value)? DateTimeUtils.parseZuluTime(value) : null;
  }

  /**
   * Set the timestamp of the installation config.
   * @param aTime the update time.
   */
  public void setUpdateTime(ZonedDateTime aTime)
  {
    Element installationElement = (Element)this.installation.evaluateNode("/installation");
    if(aTime != null)
    {
      installationElement.setAttribute("updatetime", DateTimeUtils.formatZuluTime(aTime));
    }
    else
    {
      installationElement.removeAttribute("updatetime");
    }
  }

  /**
   * Get the JRE part of the config.
   * @return the jre part.
   */
  public Jre getJre()
  {
    return this.jre;
  }

  /**
   * Get the configured update failed jre.
   * @return the update failed jre or <code>null</code>.
   */
  public Jre getJreUpdateFailed()
  {
    return this.jreUpdateFailed;
  }

  /**
   * Get the config of the configuration jar.
   * @return the jar.
   */
  public Jar getConfigJar()
  {
    return this.configJar;
  }

  /**
   * This is the live document. Edits made through it change what the attribute getters return, but
   * they do not update the cached fields.
   */
  Document getDocument()
  {
    return this.installation.getDocument();
  }

  private void parseJre()
  {
    // Unlike jre-update-failed, this element is expected in every Installation.xml.
    Element jreElement = (Element)this.installation.evaluateNode("/installation/config/java/jre");
    String name = jreElement.getTextContent();
    // Attributes are upper-cased to match the enum constants, and setJre writes them lower-case,
    // so "x64" is read as X64. An unknown value throws IllegalArgumentException.
    JREType type = JREType.valueOf(jreElement.getAttribute("type").toUpperCase());
    Arch arch = Arch.valueOf(jreElement.getAttribute("arch").toUpperCase());
    String version = jreElement.getAttribute("version");
    this.jre = new Jre(name, version, type, arch);
  }

  private void parseJreUpdateFailed()
  {
    Element jreUpdateFailedElement = (Element)this.installation.evaluateNode(
        "/installation/config/java/jre-update-failed");
    // The element is optional. If it is missing, getJreUpdateFailed returns null.
    if(jreUpdateFailedElement == null)
    {
      this.jreUpdateFailed = null;
    }
    else
    {
      String name = jreUpdateFailedElement.getTextContent();
      JREType type = JREType.valueOf(jreUpdateFailedElement.getAttribute("type").toUpperCase());
      Arch arch = Arch.valueOf(jreUpdateFailedElement.getAttribute("arch").toUpperCase());
      String version = jreUpdateFailedElement.getAttribute("version");
      this.jreUpdateFailed = new Jre(name, version, type, arch);
    }
  }

  private void parseVmOptions()
  {
    this.vmOptions = this.installation.evaluateList("/installation/config/java/vm-options/opt").stream()
        .map(Node::getTextContent)
        .collect(Collectors.toList());
  }

  /**
   * Get the configuration vm options.
   * @return the vm options
   */
  public List<String> getVmOptions()
  {
    return this.vmOptions;
  }

  /**
   * Set the configuration vm options
   * @param aVmOptions the vm options.
   */
  public void setVmOptions(List<String> aVmOptions)
  {
    Element vmOptionsElement = (Element)this.installation.evaluateNode("/installation/config/java/vm-options");
    XMLUtils.removeAllChildren(vmOptionsElement);
    this.vmOptions = aVmOptions;
    // The caller's list is stored as is. Later changes to it show up in getVmOptions but not in
    // the document. A null list throws NullPointerException after the old children have already
    // been removed.
    this.vmOptions.stream().forEach(aEntry -> this.installation.appendElement(vmOptionsElement, "opt", aEntry));
  }

  private void parseProperties()
  {
    this.properties = this.installation.evaluateList("/installation/config/java/properties/property").stream()
        .collect(Collectors.toMap(aElement -> aElement.getAttribute("name"), Node::getTextContent));
  }

  /**
   * Get the configuration java properties.
   * @return the configuration java properties.
   */
  public Map<String, String> getProperties()
  {
    return this.properties;
  }

  /**
   * Set the configuration java properties.
   * @param aProperties the properties.
   */
  public void setProperties(Map<String, String> aProperties)
  {
    Element propertiesElement = (Element)this.installation.evaluateNode("/installation/config/java/properties");
    XMLUtils.removeAllChildren(propertiesElement);
    this.properties = aProperties;
    // The property elements are written in the map's iteration order. An ordered map keeps its
    // order in the document.
    this.properties.entrySet().stream().map(this::toPropertyElement).forEach(propertiesElement::appendChild);
  }

  private Element toPropertyElement(Map.Entry<String, String> aPropertyEntry)
  {
    Element property = this.installation.createElement("property");
    property.setAttribute("name", aPropertyEntry.getKey());
    property.setTextContent(aPropertyEntry.getValue());
    return property;
  }

  private void parseMainClass()
  {
    this.mainClass = this.installation.evaluateValue("/installation/main-class/@name");
  }

  /**
   * Get the main class to launch.
   * @return the main class
   */
  public String getMainClass()
  {
    return this.mainClass;
  }

  /**
   * Set the main class to launch.
   * @param aClass the main class
   */
  public void setMainClass(String aClass)
  {
    Element installationElement = (Element)this.installation.evaluateNode("/installation/main-class");
    this.mainClass = aClass;
    installationElement.setAttribute("name", this.mainClass);
  }

  private void parseArguments()
  {
    this.arguments = this.installation.evaluateList("/installation/main-class/arguments/arg").stream()
        .map(Node::getTextContent)
        .collect(Collectors.toList());
  }

  /**
   * Get the command line arguments for the application start.
   * @return the command line arguments
   */
  public List<String> getArguments()
  {
    return this.arguments;
  }

  /**
   * Set the command line arguments for the application start.
   * @param aArguments the command line arguments
   */
  public void setArguments(List<String> aArguments)
  {
    Element argumentsElement = this.installation.getEmptyElementOrRemove("/installation/main-class", "arguments",
        aArguments.isEmpty());
    this.arguments = aArguments;
    this.arguments.stream().forEach(aEntry -> this.installation.appendElement(argumentsElement, "arg", aEntry));
  }

  private void parseConfigJar()
  {
    Element jar = (Element)this.installation.evaluateNode("/installation/config/lib");
    this.configJar = parseJar(jar);
  }

  /**
   * Sets the jar for the configuration files.
   * @param aJar the jar to be used
   */
  public void setConfigJar(Jar aJar)
  {
    Element jar = (Element)this.installation.evaluateNode("/installation/config/lib");
    this.configJar = aJar;
    // The existing lib element is reused and emptied, so its position under config stays the same.
    XMLUtils.removeAllChildren(jar);
    fillJarElement(jar, configJar);
  }

  private void parseClasspath()
  {
    this.classpath = this.installation.evaluateList("/installation/classpath/lib").stream()
        .map(this::parseJar)
        .collect(Collectors.toList());
  }

  /**
   * Get the jar elements of the classpath.
   * @return the classpath jar elements
   */
  public List<Jar> getClasspath()
  {
    return this.classpath;
  }

  /**
   * Set the jar elements of the classpath.
   * @param aClasspath the classpath jar elements
   */
  public void setClasspath(List<Jar> aClasspath)
  {
    Element classpathElement = (Element)this.installation.evaluateNode("/installation/classpath");
    XMLUtils.removeAllChildren(classpathElement);
    this.classpath = aClasspath;
    this.classpath.stream().map(this::createElement).forEach(classpathElement::appendChild);
  }

  private Jar parseJar(Element aLib)
  {
    String name = this.installation.evaluateValue("name", aLib);
    String version = this.installation.evaluateValue("version", aLib);
    String compressedName = this.installation.evaluateValue("compressed", aLib);
    String path = this.installation.evaluateValue("path", aLib);
    // Boolean.parseBoolean yields false for anything other than "true" in any case, including a
    // missing value.
    boolean nativeLib = Boolean.parseBoolean(this.installation.evaluateValue("native", aLib));
    ZonedDateTime lastModified = DateTimeUtils.parseZuluTime(this.installation.evaluateValue("lastmodified", aLib));
    // A length that is not a decimal number throws NumberFormatException and aborts parsing of the
    // whole config.
    long length = Long.parseLong(this.installation.evaluateValue("length", aLib));
    return new Jar(name, version, compressedName, path, lastModified, length, nativeLib);
  }

  private Element createElement(Jar aJar)
  {
    try
    {
      Element jarElement = this.installation.createElement("lib");
      fillJarElement(jarElement, aJar);
      return jarElement;
    }
    catch(Exception exc)
    {
      // Wrapped unchecked so it can be thrown from inside the stream in setClasspath. The message
      // names the jar being written.
      throw new IllegalStateException(
          "Exception occured while creating XML element for jar '" + aJar.getFullName() + "'!", exc);
    }
  }

  private void fillJarElement(Element aJarElement, Jar aJar)
  {
    // Child order is fixed here. parseJar looks the children up by name, so the order matters only
    // for the written document.
    appendElement(aJarElement, "path", aJar.getPath());
    appendElement(aJarElement, "name", aJar.getName());
    appendElement(aJarElement, "version", aJar.getVersion());
    appendElement(aJarElement, "compressed", aJar.getCompressedName());
    appendElement(aJarElement, "native", Boolean.toString(aJar.isNativeLib()));
    // lastmodified and length are written only when the jar has them. A null value leaves the
    // child out instead of writing an empty element.
    if(Objects.nonNull(aJar.getModification()))
    {
      appendElement(aJarElement, "lastmodified", DateTimeUtils.formatZuluTime(aJar.getModification()));
    }
    if(Objects.nonNull(aJar.getLength()))
    {
      appendElement(aJarElement, "length", Long.toString(aJar.getLength().longValue()));
    }
  }

  private Element appendElement(Element aAppendTo, String aChildElementName, String aValue)
  {
    return this.installation.appendElement(aAppendTo, aChildElementName, aValue);
  }

  /**
   * Set the jre config element.
   * @param aJre the jre.
   */
  public void setJre(Jre aJre)
  {
    Element jreElement = (Element)this.installation.evaluateNode("/installation/config/java/jre");
    this.jre = aJre;
    // The text content written here is what parseJre passes to Jre as its first constructor
    // argument.
    jreElement.setTextContent(aJre.getDir());
    jreElement.setAttribute("type", aJre.getType().name().toLowerCase());
    jreElement.setAttribute("arch", aJre.getArch().name().toLowerCase());
    jreElement.setAttribute("version", aJre.getVersion());
  }

  /**
   * Set the update failed jre config element.
   * @param aJre the update failed jre.
   */
  public void setJreUpdateFailed(Jre aJre)
  {
    Element javaElement = (Element)this.installation.evaluateNode("/installation/config/java");
    Element jreUpdateFailedElement = (Element)this.installation.evaluateNode("jre-update-failed", javaElement);

    // The field is updated first. A null JRE removes the element if it exists, so an absent
    // element and a null field mean the same thing.
    this.jreUpdateFailed = aJre;
    if(aJre == null)
    {
      if(jreUpdateFailedElement != null)
      {
        javaElement.removeChild(jreUpdateFailedElement);
      }
      // nothing more to do here
      return;
    }

    if(jreUpdateFailedElement == null)
    {
      // must be created
      Element vmOptionsElement = (Element)this.installation.evaluateNode("vm-options", javaElement);
      // The new element goes directly before vm-options, so the java children stay in the order
      // jre, jre-update-failed, vm-options, properties. That is the order createRawConfig builds
      // and parseJreUpdateFailed reads.
      jreUpdateFailedElement = this.installation.insertElementBefore(javaElement, vmOptionsElement,
          "jre-update-failed");
    }

    jreUpdateFailedElement.setTextContent(aJre.getDir());
    jreUpdateFailedElement.setAttribute("type", aJre.getType().name().toLowerCase());
    jreUpdateFailedElement.setAttribute("arch", aJre.getArch().name().toLowerCase());
    jreUpdateFailedElement.setAttribute("version", aJre.getVersion());
  }

  /**
   * Create the Installation.xml as byte array and validate it against the schema.
   * @return the byte array containing the Installation.xml representation
   */
  public byte[] create()
  {
    // The document is serialized and validated against Installation.xsd before the bytes are
    // returned. Failures surface from these calls rather than from getBytes.
    this.installation.createDocumentBytes();
    this.installation.validate();
    return getBytes();
  }

  /**
   * Get the Installation.xml as byte array.
   * @return the byte array containing the Installation.xml representation
   */
  public byte[] getBytes()
  {
    return this.installation.getBytes();
  }

  private static XMLConfig createRawConfig()
  {
    // The skeleton holds every element the setters look up by absolute path, so their casts and
    // calls find a node. jre-update-failed and arguments are not in it; their setters create them
    // on demand.
    Document doc = XMLUtils.createDocument();

    Element root = doc.createElement("installation");
    doc.appendChild(root);

    Element information = doc.createElement("information");
    root.appendChild(information);
    Element title = doc.createElement("title");
    information.appendChild(title);
    Element description = doc.createElement("description");
    information.appendChild(description);

    Element config = doc.createElement("config");
    root.appendChild(config);
    Element lib = doc.createElement("lib");
    config.appendChild(lib);

    Element java = doc.createElement("java");
    config.appendChild(java);
    Element jre = doc.createElement("jre");
    java.appendChild(jre);
    Element vmoptions = doc.createElement("vm-options");
    java.appendChild(vmoptions);
    java.appendChild(doc.createElement("properties"));

    Element mainClass = doc.createElement("main-class");
    root.appendChild(mainClass);
    root.appendChild(doc.createElement("classpath"));

    try
    {
      return new XMLConfig(doc,
          IOUtils.toByteArray(InstallationConfig.class.getResource("/xsd/Installation.xsd")));
    }
    catch(SAXException | IOException exc)
    {
      // The static factory cannot declare checked exceptions to the no-arg constructor, so a
      // missing or unreadable schema resource is rethrown unchecked.
      throw new IllegalStateException("Could not create XMLConfig!", exc);
    }
  }
}
