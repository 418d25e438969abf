/*
 * JAXB binding for the createSnapshotsResponse element, which holds a list of strings.
 */
package com.pelvemex.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "createSnapshotsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createSnapshotsResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class CreateSnapshotsResponse {

    /**
     * Each string becomes a separate repeated return element. With field access, a message that
     * has no return elements leaves this field null instead of an empty list.
     */
    @XmlElement(namespace = "", name = "return")
    private List<String> result;

    public List<String> getReturn() {
        return result;
    }

    public void setReturn(List<String> result) {
        this.result = result;
    }
}
