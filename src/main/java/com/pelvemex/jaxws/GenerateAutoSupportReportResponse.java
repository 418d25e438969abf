/*
 * JAXB binding for the generateAutoSupportReportResponse element, which holds a single string
 * under the unqualified return element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "generateAutoSupportReportResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "generateAutoSupportReportResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GenerateAutoSupportReportResponse {

    /**
     * The field is named result because return is a Java keyword, and the annotation keeps return
     * as the element name. The field remains null when that element is missing.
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
