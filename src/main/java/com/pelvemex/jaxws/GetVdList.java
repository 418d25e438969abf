package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.InParamSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getVdList in the pelvemex ws namespace. With field access, JAXB binds inParam
 * directly and skips the accessors below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVdList", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getVdList", namespace = "http://namespaces.pelvemex.com/ws")
public class GetVdList {

    /**
     * The inParam child has no namespace. If the field is null, the element is omitted, and a
     * missing element reads back as null.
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
