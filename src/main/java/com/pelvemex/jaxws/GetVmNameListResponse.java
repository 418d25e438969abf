package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.IdValueListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getVmNameListResponse in the pelvemex ws namespace. Renaming either string changes
 * the element this class maps to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmNameListResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getVmNameListResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetVmNameListResponse {

    /**
     * Named _return because return is a Java keyword. The XML child "return" has no namespace. A
     * null value writes no element, and a missing one reads back as null.
     */
    @XmlElement(name = "return", namespace = "")
    private IdValueListSo _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link IdValueListSo }
     *
     */
    public IdValueListSo getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link IdValueListSo }
     *
     */
    public void setReturn(IdValueListSo value) {
        this._return = value;
    }

}
