package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.VmListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getVmListResponse in the pelvemex ws namespace. Renaming either string changes the
 * element this class maps to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmListResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getVmListResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetVmListResponse {

    /**
     * Named _return because return is a Java keyword. The XML child "return" has no namespace, and
     * a null value writes no element.
     */
    @XmlElement(name = "return", namespace = "")
    private VmListSo _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link VmListSo }
     *
     */
    public VmListSo getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link VmListSo }
     *
     */
    public void setReturn(VmListSo value) {
        this._return = value;
    }

}
