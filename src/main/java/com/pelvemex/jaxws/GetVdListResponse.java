package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.VdListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getVdListResponse in the pelvemex ws namespace. Renaming either string changes the
 * element this class maps to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVdListResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getVdListResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetVdListResponse {

    /**
     * Named _return because return is a Java keyword. The XML child "return" has no namespace, and
     * a null value writes no element.
     */
    @XmlElement(name = "return", namespace = "")
    private VdListSo _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link VdListSo }
     *
     */
    public VdListSo getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link VdListSo }
     *
     */
    public void setReturn(VdListSo value) {
        this._return = value;
    }

}
