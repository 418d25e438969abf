// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
// A node is an element of a JDK DOM document; names match by local name, a null namespace matches any.
package org.openwsman;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlNode {

    private final Element element;

    XmlNode(Element element) {
        this.element = element;
    }

    public XmlNode add(String namespace, String name, String value) {
        Element child = element.getOwnerDocument().createElementNS(namespace, name);
        if (value != null) {
            child.setTextContent(value);
        }
        element.appendChild(child);
        return new XmlNode(child);
    }

    /**
     * The first child (recursive 0) or descendant element of that name, null when there is none.
     */
    public XmlNode find(String namespace, String name, int recursive) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                XmlNode child = new XmlNode((Element) n);
                if (child.is(namespace, name)) {
                    return child;
                }
                XmlNode found = recursive != 0 ? child.find(namespace, name, recursive) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public XmlNode get(String name, String namespace) {
        return find(namespace, name, 0);
    }

    public XmlNode child() {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return new XmlNode((Element) n);
            }
        }
        return null;
    }

    /**
     * The next sibling element, of the same name unless sameName is 0.
     */
    public XmlNode next(int sameName) {
        for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (sameName == 0 || new XmlNode((Element) n).is(null, name()))) {
                return new XmlNode((Element) n);
            }
        }
        return null;
    }

    public String name() {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    public int attr_count() {
        return element.getAttributes().getLength();
    }

    public XmlAttr attr(int index) {
        Node attribute = element.getAttributes().item(index);
        String name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getNodeName();
        return new XmlAttr(name, attribute.getNodeValue());
    }

    public void attr_add(String namespace, String name, String value) {
        element.setAttributeNS(namespace, name, value);
    }

    public void delete() {
        if (element.getParentNode() != null) {
            element.getParentNode().removeChild(element);
        }
    }

    public String toXML() {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The element's text.
     */
    @Override
    public String toString() {
        return element.getTextContent();
    }

    private boolean is(String namespace, String name) {
        return name.equals(name()) && (namespace == null || namespace.equals(element.getNamespaceURI()));
    }
}
