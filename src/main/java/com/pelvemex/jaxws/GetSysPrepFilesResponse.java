/*
 * JAXB binding for the getSysPrepFilesResponse root element, which holds a list of strings under
 * field access.
 */
package com.pelvemex.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getSysPrepFilesResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSysPrepFilesResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetSysPrepFilesResponse {

    /**
     * Each string becomes its own repeated, unqualified return element, and a null or empty list
     * writes none. The underscore avoids the Java keyword return.
     */
    @XmlElement(name = "return", namespace = "")
    private List<String> _return;

    public List<String> getReturn() {
        return this._return;
    }

    public void setReturn(List<String> _return) {
        this._return = _return;
    }

}
