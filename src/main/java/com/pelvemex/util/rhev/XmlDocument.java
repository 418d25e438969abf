package com.pelvemex.util.rhev;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML document parsed with the JDK's DOM parser. Elements and attributes are looked up by local
 * name, whatever their namespace prefix.
 */
public class XmlDocument {

    private Document document;

    /**
     * Throws IllegalArgumentException when the text is not well-formed XML.
     */
    public void LoadXml(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML document: " + e.getMessage(), e);
        }
    }

    public Element getDocumentElement() {
        return document.getDocumentElement();
    }

    public static List<Element> getChildren(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName.equals(n.getLocalName())) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    public static Element getChild(Element parent, String localName) {
        List<Element> children = getChildren(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * The trimmed text of the first child of that name; null when there is none or it is empty.
     */
    public static String getChildText(Element parent, String localName) {
        Element child = getChild(parent, localName);
        if (child == null) {
            return null;
        }
        String text = child.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    public static String getAttribute(Element element, String localName) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
            if (localName.equals(name)) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }
}
