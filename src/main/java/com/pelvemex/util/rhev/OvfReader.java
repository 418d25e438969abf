package com.pelvemex.util.rhev;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads an OVF envelope: its sections are told apart by their xsi:type, the virtual hardware by
 * each item's rasd:ResourceType.
 */
public abstract class OvfReader {

    protected final XmlDocument document;

    protected OvfReader(XmlDocument document) {
        this.document = document;
    }

    /**
     * The configuration of the virtual system that the envelope describes, by setting name.
     */
    public abstract Map<String, Object> getVm();

    protected Element getEnvelope() {
        return document.getDocumentElement();
    }

    /**
     * The envelope's virtual system (its Content element).
     */
    protected Element getContent() {
        return XmlDocument.getChild(getEnvelope(), "Content");
    }

    /**
     * The first Section child whose xsi:type names the given type, e.g. "DiskSection_Type".
     */
    protected Element getSection(Element parent, String type) {
        for (Element section : XmlDocument.getChildren(parent, "Section")) {
            String sectionType = XmlDocument.getAttribute(section, "type");
            if (sectionType != null && sectionType.substring(sectionType.indexOf(':') + 1).equals(type)) {
                return section;
            }
        }
        return null;
    }

    /**
     * The virtual hardware items of the given CIM resource type (3 processor, 4 memory, 10 network
     * adapter, 17 disk drive).
     */
    protected List<Element> getHardwareItems(int resourceType) {
        List<Element> items = new ArrayList<>();
        Element hardware = getSection(getContent(), "VirtualHardwareSection_Type");
        for (Element item : XmlDocument.getChildren(hardware, "Item")) {
            if (String.valueOf(resourceType).equals(XmlDocument.getChildText(item, "ResourceType"))) {
                items.add(item);
            }
        }
        return items;
    }
}
