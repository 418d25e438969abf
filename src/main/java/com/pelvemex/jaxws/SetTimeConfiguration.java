/*
 * Carries one TimeConfiguration inside a setTimeConfiguration element in the service namespace.
 * JAXB maps the field itself, so the accessors have no effect on the XML form.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setTimeConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setTimeConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
public class SetTimeConfiguration {

    /**
     * The config element is written without a namespace; absent in incoming XML, it leaves
     * getConfig returning null.
     */
    @XmlElement(name = "config", namespace = "")
    private com.pelvemex.management.PelvemexSystem.TimeConfiguration config;

    /**
     * 
     * @return
     *     returns TimeConfiguration
     */
    public com.pelvemex.management.PelvemexSystem.TimeConfiguration getConfig() {
        return this.config;
    }

    /**
     * 
     * @param config
     *     the value for the config property
     */
    public void setConfig(com.pelvemex.management.PelvemexSystem.TimeConfiguration config) {
        this.config = config;
    }

}
