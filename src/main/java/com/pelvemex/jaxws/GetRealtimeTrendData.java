/*
 * JAXB binding for the getRealtimeTrendData root element in the ws namespace, which holds one
 * InParamSo child. Field access lets JAXB bind the private field directly.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.InParamSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getRealtimeTrendData", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRealtimeTrendData", namespace = "http://namespaces.pelvemex.com/ws")
public class GetRealtimeTrendData {

    /**
     * The empty namespace makes the inParam child unqualified inside the namespaced root, and a
     * null value omits it.
     */
    @XmlElement(name = "inParam", namespace = "")
    private InParamSo inParam;

    public InParamSo getInParam() {
        return this.inParam;
    }

    public void setInParam(InParamSo inParam) {
        this.inParam = inParam;
    }

}
