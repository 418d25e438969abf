/*
 * JAXB binding for the cloneFromSnapshotResponse element, whose only content is a string under the
 * unqualified return element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "cloneFromSnapshotResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cloneFromSnapshotResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class CloneFromSnapshotResponse {

    /**
     * The field is stored as result because return is a Java keyword. The annotation restores the
     * XML name, and getReturn and setReturn expose the value.
     */
    @XmlElement(namespace = "", name = "return")
    private String result;

    public String getReturn() {
        return result;
    }

    public void setReturn(String result) {
        this.result = result;
    }
}
