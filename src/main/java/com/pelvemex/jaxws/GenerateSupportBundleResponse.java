/*
 * JAXB binding for the generateSupportBundleResponse element, whose only content is a string under
 * the unqualified return child element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "generateSupportBundleResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "generateSupportBundleResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GenerateSupportBundleResponse {

    /**
     * The field is stored as result because return is a Java keyword. A missing return element
     * leaves it null after unmarshalling.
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
