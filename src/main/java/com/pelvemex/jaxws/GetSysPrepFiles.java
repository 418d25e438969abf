/*
 * JAXB binding for the getSysPrepFiles root element in the ws namespace, which carries one string
 * child named vmUUID. Field access binds the private field directly.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getSysPrepFiles", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSysPrepFiles", namespace = "http://namespaces.pelvemex.com/ws")
public class GetSysPrepFiles {

    /**
     * The vmUUID child has no namespace, and a null value leaves it out when marshalling.
     */
    @XmlElement(name = "vmUUID", namespace = "")
    private String vmUUID;

    public String getVmUUID() {
        return this.vmUUID;
    }

    public void setVmUUID(String vmUUID) {
        this.vmUUID = vmUUID;
    }

}
