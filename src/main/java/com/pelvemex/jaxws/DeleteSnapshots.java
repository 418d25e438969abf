/*
 * JAXB binding for the deleteSnapshots element, which carries a list of SnapshotDeleteRequest
 * objects, each bound through its own JAXB mapping.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "deleteSnapshots")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteSnapshots", namespace = "http://namespaces.pelvemex.com/ws")
public class DeleteSnapshots {

    /**
     * Each entry is written as its own repeated requests element, and an empty or null list writes
     * none. The getter hands back the same list instance, so callers can mutate it in place.
     */
    @XmlElement(namespace = "", name = "requests")
    private java.util.List<com.pelvemex.platform.dataTransfer.SnapshotDeleteRequest> requests;

    public java.util.List<com.pelvemex.platform.dataTransfer.SnapshotDeleteRequest> getRequests() {
        return requests;
    }

    public void setRequests(java.util.List<com.pelvemex.platform.dataTransfer.SnapshotDeleteRequest> requests) {
        this.requests = requests;
    }
}
