/*
 * JAXB binding for the cloneFromSnapshot element, which wraps one CloneSnapshotRequest under an
 * unqualified request child.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "cloneFromSnapshot")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cloneFromSnapshot", namespace = "http://namespaces.pelvemex.com/ws")
public class CloneFromSnapshot {

    /**
     * The nested type is bound through its own JAXB mapping, and this class only places it under
     * the request element name. A missing request element leaves the field null.
     */
    @XmlElement(namespace = "", name = "request")
    private com.pelvemex.platform.dataTransfer.CloneSnapshotRequest request;

    public com.pelvemex.platform.dataTransfer.CloneSnapshotRequest getRequest() {
        return request;
    }

    public void setRequest(com.pelvemex.platform.dataTransfer.CloneSnapshotRequest request) {
        this.request = request;
    }
}
