/*
 * JAXB binding for the cloneFromVMResponse element, which holds a single string under the
 * unqualified return element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "cloneFromVMResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cloneFromVMResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class CloneFromVMResponse {

    /**
     * The field is named result because return is a Java keyword. The XmlElement name keeps return
     * as the element name on the wire.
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
