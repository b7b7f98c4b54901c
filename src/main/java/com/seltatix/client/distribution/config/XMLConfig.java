/*
 * Holds an XML configuration both as a DOM and as bytes, tied to a W3C XML Schema built from XSD
 * bytes. The byte constructor parses and validates in one pass, so invalid content makes
 * construction fail. The DOM constructor takes the document as given and leaves the bytes null
 * until createDocumentBytes serialises it, so call that before validate or getBytes. Callers read
 * and edit the DOM through the XPath helpers and element builders. The bytes only catch up with
 * those edits when createDocumentBytes runs again, and validate checks the bytes, not the DOM.
 */
package com.seltatix.client.distribution.config;

import com.seltatix.client.distribution.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An XML configuration: the DOM of a document, its bytes and the schema it must follow.
 */
public class XMLConfig
{
    /**
     * A DocumentBuilder with a schema reports validation errors to its handler and keeps parsing
     * by default, so this handler rethrows errors and fatal errors to stop the parse, and ignores
     * warnings.
     */
    private static final ErrorHandler FAIL_ON_ERROR = new ErrorHandler()
    {
        @Override
        public void warning(final SAXParseException aException)
        {
            // warnings do not make a document invalid
        }

        @Override
        public void error(final SAXParseException aException) throws SAXException
        {
            // Rethrowing aborts builder.parse, so the constructor fails with this
            // SAXParseException.
            throw aException;
        }

        @Override
        public void fatalError(final SAXParseException aException) throws SAXException
        {
            throw aException;
        }
    };

    private final String name;

    private final Document document;

    private final Schema schema;

    /**
     * One evaluator is reused by every evaluate call; javax.xml.xpath.XPath is not thread-safe, so
     * an instance should not be queried from several threads at once.
     */
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    /**
     * Not final because createDocumentBytes replaces it; it is null after the DOM constructor.
     */
    private byte[] bytes;

    public XMLConfig(final String aName, final byte[] aContent, final byte[] aXsd) throws SAXException, IOException
    {
        name = aName;
        // The schema is built before parsing, so a broken XSD fails before the content is read.
        schema = createSchema(aXsd);
        // The given array is kept as is, not copied, and later DOM edits do not change it.
        bytes = aContent;

        try
        {
            // parses and validates in one pass
            final DocumentBuilderFactory factory = XMLUtils.createDocumentBuilderFactory();
            // Attaching the schema to the factory makes every builder it creates validate while
            // building the DOM.
            factory.setSchema(schema);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(FAIL_ON_ERROR);
            document = builder.parse(new ByteArrayInputStream(aContent));
        }
        catch (final ParserConfigurationException e)
        {
            // A parser that cannot be configured is a setup problem, not bad content, so it is
            // wrapped as an unchecked exception.
            throw new IllegalStateException("Could not create XML parser!", e);
        }
    }

    public XMLConfig(final Document aDocument, final byte[] aXsd) throws SAXException, IOException
    {
        // The root element's name serves as the configuration name in error messages.
        name = aDocument.getDocumentElement().getNodeName();
        schema = createSchema(aXsd);
        document = aDocument;
    }

    private static Schema createSchema(final byte[] aXsd) throws SAXException
    {
        return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new StreamSource(new ByteArrayInputStream(aXsd)));
    }

    /**
     * Validates the bytes of the configuration against its schema.
     *
     * @throws IllegalArgumentException
     *             If the configuration is not valid.
     */
    public void validate()
    {
        try
        {
            // A fresh Validator is made on each call; any SAX or I/O error becomes an
            // IllegalArgumentException that carries the name and the parser's message.
            schema.newValidator().validate(new StreamSource(new ByteArrayInputStream(bytes)));
        }
        catch (SAXException | IOException e)
        {
            throw new IllegalArgumentException("Configuration '" + name + "' is not valid: " + e.getMessage(), e);
        }
    }

    public Document getDocument()
    {
        return document;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    /**
     * Serialises the document (UTF-8, indented) into the bytes of the configuration.
     */
    public void createDocumentBytes()
    {
        // Whitespace-only text left from the old indentation would otherwise sit beside the
        // transformer's new indentation and give blank lines and mixed indents.
        removeIndentation(document.getDocumentElement());

        try
        {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // A property specific to the Apache-derived transformer shipped with the JDK; it sets
            // two spaces per nesting level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // 4096 is only the starting capacity; the stream grows as needed.
            final ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            transformer.transform(new DOMSource(document), new StreamResult(out));
            bytes = out.toByteArray();
        }
        catch (final TransformerException e)
        {
            throw new IllegalStateException("Could not serialise configuration '" + name + "'!", e);
        }
    }

    /**
     * Removes the white space between child elements, so that serialising indents them anew.
     */
    private static void removeIndentation(final Element aElement)
    {
        // Only element children count; an element that holds just text, such as a value made only
        // of spaces, returns here and keeps that text.
        final List<Element> children = XMLUtils.toElementList(aElement.getChildNodes());

        if (children.isEmpty())
        {
            return;
        }

        final NodeList nodes = aElement.getChildNodes();

        // The NodeList is live, so removing a node shifts the later ones; walking from the end
        // keeps the remaining indices valid, e.g. for [ws, a, ws, b, ws] index 4 goes, then 2,
        // then 0.
        for (int idx = nodes.getLength() - 1; idx >= 0; idx--)
        {
            final Node node = nodes.item(idx);

            // Only blank text nodes go; text with content, comments and CDATA stay.
            if (node.getNodeType() == Node.TEXT_NODE && StringUtils.isBlank(node.getNodeValue()))
            {
                aElement.removeChild(node);
            }
        }

        // Recurses with the list taken before the removals, which is a separate list and so is
        // unaffected by them.
        children.forEach(XMLConfig::removeIndentation);
    }

    private Object evaluate(final String aXpath, final Node aContext, final QName aType)
    {
        try
        {
            // With no context the path is evaluated against the document node, so absolute and
            // relative paths both start at the top.
            return xpath.evaluate(aXpath, aContext != null ? aContext : document, aType);
        }
        catch (final XPathExpressionException e)
        {
            // An XPath that fails to compile or to evaluate becomes an IllegalArgumentException
            // naming the path and the configuration.
            throw new IllegalArgumentException("Illegal xpath '" + aXpath + "' in configuration '" + name + "'!", e);
        }
    }

    public String evaluateValue(final String aXpath)
    {
        return evaluateValue(aXpath, null);
    }

    public String evaluateValue(final String aXpath, final Node aContext)
    {
        // Under XPath string rules this is the string value of the first matching node, or an
        // empty string when nothing matches.
        return (String) evaluate(aXpath, aContext, XPathConstants.STRING);
    }

    public Node evaluateNode(final String aXpath)
    {
        return evaluateNode(aXpath, null);
    }

    public Node evaluateNode(final String aXpath, final Node aContext)
    {
        // Gives the first match in document order, or null when nothing matches.
        return (Node) evaluate(aXpath, aContext, XPathConstants.NODE);
    }

    public List<Element> evaluateList(final String aXpath)
    {
        return evaluateList(aXpath, null);
    }

    public List<Element> evaluateList(final String aXpath, final Node aContext)
    {
        // Non-element matches such as attributes or text nodes are dropped from the result.
        return XMLUtils.toElementList((NodeList) evaluate(aXpath, aContext, XPathConstants.NODESET));
    }

    /**
     * Tries the paths in order against the whole document; the stream is lazy, so paths after the
     * first hit are not evaluated, and null comes back when none match.
     */
    public Node evaluateFirstMatchingNode(final String... aXpaths)
    {
        return Arrays.stream(aXpaths)
                .map(this::evaluateNode)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    public Element createElement(final String aName)
    {
        return createElement(aName, null);
    }

    public Element createElement(final String aName, final String aText)
    {
        final Element element = document.createElement(aName);

        if (aText != null)
        {
            element.setTextContent(aText);
        }

        return element;
    }

    public Element appendElement(final Element aParent, final String aName)
    {
        return appendElement(aParent, aName, null);
    }

    public Element appendElement(final Element aParent, final String aName, final String aText)
    {
        final Element element = createElement(aName, aText);
        aParent.appendChild(element);

        return element;
    }

    public Element insertElementBefore(final Element aParent, final Node aRefNode, final String aName)
    {
        final Element element = createElement(aName);
        // The DOM appends at the end when aRefNode is null.
        aParent.insertBefore(element, aRefNode);

        return element;
    }

    public void setElementValue(final String aXpath, final String aText)
    {
        // The path must match a node; setTextContent replaces all of that node's children with one
        // text node.
        evaluateNode(aXpath).setTextContent(aText);
    }

    public void setAttributeValue(final String aXpath, final String aValue)
    {
        // Splits at the last "/@": "/config/server/@port" gives element path "/config/server" and
        // attribute "port", which setAttribute creates if missing.
        final Element element = (Element) evaluateNode(StringUtils.substringBeforeLast(aXpath, "/@"));
        element.setAttribute(StringUtils.substringAfterLast(aXpath, "/@"), aValue);
    }

    public Element getEmptyElementOrRemove(final String aName, final boolean aRemove)
    {
        return getEmptyElementOrRemove(null, null, aName, aRemove);
    }

    public Element getEmptyElementOrRemove(final String aParentXpath, final String aName, final boolean aRemove)
    {
        return getEmptyElementOrRemove(aParentXpath, null, aName, aRemove);
    }

    /**
     * Gives the named child element of the parent emptied, creating it before the named sibling (or at the end) when
     * missing; with remove it is removed instead.
     *
     * @return the empty element, or {@code null} when removed.
     */
    public Element getEmptyElementOrRemove(final String aParentXpath, final String aBeforeSiblingName, final String aName,
            final boolean aRemove)
    {
        // Without a parent path the root element is the parent; aName is then evaluated relative
        // to it, so "proxy" finds its first proxy child.
        final Element parent = aParentXpath != null ? (Element) evaluateNode(aParentXpath) : document.getDocumentElement();
        final Element element = (Element) evaluateNode(aName, parent);

        // Removal returns null whether or not the element existed.
        if (aRemove)
        {
            if (element != null)
            {
                parent.removeChild(element);
            }
            return null;
        }

        if (element != null)
        {
            // Text and child nodes are cleared, but attributes stay because they are not children.
            XMLUtils.removeAllChildren(element);
            return element;
        }

        // With parent <a/><c/>, name "b" and sibling "c", the result is <a/><b/><c/>; a missing
        // sibling gives null, so the element is appended.
        final Node sibling = aBeforeSiblingName != null ? evaluateNode(aBeforeSiblingName, parent) : null;
        // aName is used here as a literal element name, so it must be a plain name even though it
        // served as an XPath above.
        return insertElementBefore(parent, sibling, aName);
    }
}
