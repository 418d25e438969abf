/*
 * Carries one SnapshotScheduleCreateRequest as the only child of a setSnapshotSchedule element.
 * Binding is by field access, so the accessors play no part in the XML mapping.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setSnapshotSchedule", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setSnapshotSchedule", namespace = "http://namespaces.pelvemex.com/ws")
public class SetSnapshotSchedule {

    /**
     * The request child is written without a namespace; if it is absent from incoming XML,
     * getRequest returns null.
     */
    @XmlElement(name = "request", namespace = "")
    private com.pelvemex.platform.dataTransfer.SnapshotScheduleCreateRequest request;

    /**
     * 
     * @return
     *     returns SnapshotScheduleCreateRequest
     */
    public com.pelvemex.platform.dataTransfer.SnapshotScheduleCreateRequest getRequest() {
        return this.request;
    }

    /**
     * 
     * @param request
     *     the value for the request property
     */
    public void setRequest(com.pelvemex.platform.dataTransfer.SnapshotScheduleCreateRequest request) {
        // Stores the caller's object itself, not a copy.
        this.request = request;
    }

}
