/*
 * Static DOM helpers for the configuration code: a namespace-aware builder factory, creating empty
 * documents, clearing a node's children and narrowing node lists to elements.
 */
package com.seltatix.client.distribution.util;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLUtils
{
    private XMLUtils()
    {

    }

    public static DocumentBuilderFactory createDocumentBuilderFactory()
    {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // DocumentBuilderFactory is not namespace-aware by default; without this, prefixed names
        // and schema validation would not resolve namespaces.
        factory.setNamespaceAware(true);
        return factory;
    }

    public static Document createDocument()
    {
        try
        {
            return createDocumentBuilderFactory().newDocumentBuilder().newDocument();
        }
        catch (final ParserConfigurationException e)
        {
            throw new IllegalStateException("Could not create XML document!", e);
        }
    }

    public static void removeAllChildren(final Node aNode)
    {
        while (aNode.hasChildNodes())
        {
            // Removing the first child until none remain works on the live child list without
            // index bookkeeping.
            aNode.removeChild(aNode.getFirstChild());
        }
    }

    public static List<Element> toElementList(final NodeList aNodes)
    {
        // Builds a new list that later DOM changes do not touch; text, comments and attributes are
        // dropped, and an empty NodeList gives an empty list.
        return IntStream.range(0, aNodes.getLength())
                .mapToObj(aNodes::item)
                .filter(Element.class::isInstance)
                .map(Element.class::cast)
                .collect(Collectors.toList());
    }
}
