package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.InParamSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getTopVmList in the pelvemex ws namespace. With field access, JAXB reads inParam
 * directly and never calls the getter or setter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTopVmList", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getTopVmList", namespace = "http://namespaces.pelvemex.com/ws")
public class GetTopVmList {

    /**
     * The inParam child has no namespace. If the field is null, the element is left out of the
     * XML.
     */
    @XmlElement(name = "inParam", namespace = "")
    private InParamSo inParam;

    /**
     * Gets the value of the inParam property.
     *
     * @return
     *     possible object is
     *     {@link InParamSo }
     *
     */
    public InParamSo getInParam() {
        return inParam;
    }

    /**
     * Sets the value of the inParam property.
     *
     * @param value
     *     allowed object is
     *     {@link InParamSo }
     *
     */
    public void setInParam(InParamSo value) {
        this.inParam = value;
    }

}
