/*
 * Wraps a PelvemexSystem.EmailClientConfiguration under the setAlertsConfiguration root element.
 * It uses the same nested type as sendTestEmail but binds it under a child named config instead of
 * clientConfig.
 */
package com.pelvemex.jaxws;

import com.pelvemex.management.PelvemexSystem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="setAlertsConfiguration" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="setAlertsConfiguration" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class SetAlertsConfiguration  {

    public PelvemexSystem.EmailClientConfiguration getConfig() {
        return config;
    }

    public void setConfig(PelvemexSystem.EmailClientConfiguration config) {
        this.config = config;
    }

    /**
     * This is an unqualified config child, and a null value writes no element, so the unmarshalled
     * side sees null.
     */
    @XmlElement(name = "config", namespace = "")
    private PelvemexSystem.EmailClientConfiguration config;

}
