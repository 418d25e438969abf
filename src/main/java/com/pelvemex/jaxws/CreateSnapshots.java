/*
 * JAXB binding for the createSnapshots element, which carries a list of SnapshotCreateRequest
 * objects, each bound through its own JAXB mapping.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "createSnapshots")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createSnapshots", namespace = "http://namespaces.pelvemex.com/ws")
public class CreateSnapshots {

    /**
     * Each list entry becomes its own repeated requests element, and an empty or null list writes
     * none. The getter returns the stored list itself, so changes made through it change what is
     * marshalled.
     */
    @XmlElement(namespace = "", name = "requests")
    private java.util.List<com.pelvemex.platform.dataTransfer.SnapshotCreateRequest> requests;

    public java.util.List<com.pelvemex.platform.dataTransfer.SnapshotCreateRequest> getRequests() {
        return requests;
    }

    public void setRequests(java.util.List<com.pelvemex.platform.dataTransfer.SnapshotCreateRequest> requests) {
        this.requests = requests;
    }
}
