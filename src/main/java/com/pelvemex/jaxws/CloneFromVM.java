/*
 * JAXB binding for the cloneFromVM element, which wraps one CloneVmRequest under an unqualified
 * request child.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "cloneFromVM")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cloneFromVM", namespace = "http://namespaces.pelvemex.com/ws")
public class CloneFromVM {

    /**
     * The nested request type is serialized through its own JAXB mapping. When the request element
     * is absent, unmarshalling leaves this field null.
     */
    @XmlElement(namespace = "", name = "request")
    private com.pelvemex.platform.dataTransfer.CloneVmRequest request;

    public com.pelvemex.platform.dataTransfer.CloneVmRequest getRequest() {
        return request;
    }

    public void setRequest(com.pelvemex.platform.dataTransfer.CloneVmRequest request) {
        this.request = request;
    }
}
