/*
 * Carries a single serviceName string under the restartService root element in the ws namespace.
 * JAXB binds the field directly, and the accessors serve Java callers.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="restartService" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="restartService" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RestartService  {

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * An empty namespace keeps serviceName unqualified inside the qualified root, and a null name
     * omits the element entirely.
     */
    @XmlElement(name = "serviceName", namespace = "")
    private String serviceName;

}
