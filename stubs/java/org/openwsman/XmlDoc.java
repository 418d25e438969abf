// Stand-in for the openwsman Java binding, which no registry serves. No WS-Management endpoint
// answers here: every request returns no document and the client reports a connection failure.
// Documents are the requests that the callers build, kept as JDK DOM documents.
package org.openwsman;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlDoc {

    private final Document document;

    public XmlDoc(String rootName, String namespace) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        document.appendChild(document.createElementNS(namespace, rootName));
    }

    public XmlNode root() {
        return new XmlNode(document.getDocumentElement());
    }

    public XmlNode body() {
        return root().find(null, "Body", 1);
    }

    public boolean isFault() {
        return fault() != null;
    }

    public Fault fault() {
        XmlNode fault = root().find(null, "Fault", 1);
        return fault == null ? null : new Fault(fault);
    }

    /**
     * The enumeration context of a response, null when there is none.
     */
    public String context() {
        XmlNode context = root().find(null, "EnumerationContext", 1);
        return context == null ? null : context.toString();
    }

    public void delete() {
    }

    @Override
    public String toString() {
        return root().toXML();
    }

    public static class Fault {
        private final XmlNode node;

        Fault(XmlNode node) {
            this.node = node;
        }

        public String reason() {
            XmlNode reason = node.find(null, "Reason", 1);
            return reason == null ? null : reason.toString();
        }

        public String detail() {
            XmlNode detail = node.find(null, "Detail", 1);
            return detail == null ? null : detail.toString();
        }
    }
}
