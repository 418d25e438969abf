/*
 * JAXB binding for the dumpThreadsResponse element, which carries one string in the unqualified
 * return child element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "dumpThreadsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dumpThreadsResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class DumpThreadsResponse {

    /**
     * The field is named result because return is a Java keyword. It is left null when the return
     * element is absent.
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
