package com.pelvemex.jaxws;

import com.pelvemex.management.PelvemexSystem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="setDatastoreIpConfiguration" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="setDatastoreIpConfiguration" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class SetDatastoreIpConfiguration  {

    public PelvemexSystem.DatastoreIpConfiguration getConfig() {
        return config;
    }

    public void setConfig(PelvemexSystem.DatastoreIpConfiguration config) {
        this.config = config;
    }

    /**
     * Nested PelvemexSystem type is bound as an unqualified config child; a null config omits the
     * element, leaving no settings in the request.
     */
    @XmlElement(name = "config", namespace = "")
    private PelvemexSystem.DatastoreIpConfiguration config;

}
