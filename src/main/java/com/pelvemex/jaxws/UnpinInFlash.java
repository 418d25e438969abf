/*
 * Carries one InParamSo as the only child of an unpinInFlash element in the service namespace.
 * Binding goes through the field, so the getter and setter are only for Java callers.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "unpinInFlash", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "unpinInFlash", namespace = "http://namespaces.pelvemex.com/ws")
public class UnpinInFlash {

    /**
     * The inParam child is unqualified; if it is left out of incoming XML, the field stays null.
     * The setter stores the given object without copying it.
     */
    @XmlElement(name = "inParam", namespace = "")
    private com.pelvemex.platform.dataTransfer.InParamSo inParam;

    /**
     * 
     * @return
     *     returns InParamSo
     */
    public com.pelvemex.platform.dataTransfer.InParamSo getInParam() {
        return this.inParam;
    }

    /**
     * 
     * @param inParam
     *     the value for the inParam property
     */
    public void setInParam(com.pelvemex.platform.dataTransfer.InParamSo inParam) {
        this.inParam = inParam;
    }

}
