/*
 * JAXB binding for the getArchivedNotificationList root element in the ws namespace, which holds a
 * single InParamSo child. Because access is by field, JAXB reads and writes the private field
 * directly and the accessors serve only Java callers.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.InParamSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getArchivedNotificationList", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArchivedNotificationList", namespace = "http://namespaces.pelvemex.com/ws")
public class GetArchivedNotificationList {

    /**
     * The empty namespace leaves the inParam child unqualified even though the root element is
     * namespaced.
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
