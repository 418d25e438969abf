/*
 * JAXB binding for the getInboxNotificationList root element in the ws namespace, which holds one
 * InParamSo child. Field access lets JAXB bind the private field directly.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.InParamSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getInboxNotificationList", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getInboxNotificationList", namespace = "http://namespaces.pelvemex.com/ws")
public class GetInboxNotificationList {

    /**
     * The empty namespace makes the inParam child unqualified even though the root element is
     * namespaced. A null value omits the child.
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
