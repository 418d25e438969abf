package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.hardware.VmstoreHwSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getVmstoreHardwareInfoResponse in the pelvemex ws namespace. Renaming either string
 * changes the element this class maps to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmstoreHardwareInfoResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getVmstoreHardwareInfoResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetVmstoreHardwareInfoResponse {

    /**
     * Named _return because return is a Java keyword. The XML child "return" has no namespace. A
     * null value writes no element, and a missing one reads back as null.
     */
    @XmlElement(name = "return", namespace = "")
    private VmstoreHwSo _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link VmstoreHwSo }
     *
     */
    public VmstoreHwSo getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link VmstoreHwSo }
     *
     */
    public void setReturn(VmstoreHwSo value) {
        this._return = value;
    }

}
