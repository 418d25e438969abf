/*
 * Holds one SupportConfiguration as the body of a setSupportConfiguration element in the service
 * namespace. Field access means JAXB fills the field directly, and the getter and setter are only
 * for Java code.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "setSupportConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setSupportConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
public class SetSupportConfiguration {

    /**
     * The config child has an empty namespace, so it is unqualified under the qualified root. When
     * the child is missing, the field stays null.
     */
    @XmlElement(name = "config", namespace = "")
    private com.pelvemex.management.PelvemexSystem.SupportConfiguration config;

    /**
     * 
     * @return
     *     returns SupportConfiguration
     */
    public com.pelvemex.management.PelvemexSystem.SupportConfiguration getConfig() {
        return this.config;
    }

    /**
     * 
     * @param config
     *     the value for the config property
     */
    public void setConfig(com.pelvemex.management.PelvemexSystem.SupportConfiguration config) {
        this.config = config;
    }

}
