/*
 * JAXB binding for the getAdminIpConfigurationResponse element, which wraps one
 * AdminIpConfiguration under the unqualified return element. The nested object's own content comes
 * from that type's JAXB mapping.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "getAdminIpConfigurationResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAdminIpConfigurationResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetAdminIpConfigurationResponse {

    /**
     * The field is named result because return is a Java keyword, and getReturn and setReturn
     * expose it under the XML name. An absent return element leaves it null.
     */
    @XmlElement(namespace = "", name = "return")
    private com.pelvemex.management.AdminIpConfiguration result;

    public com.pelvemex.management.AdminIpConfiguration getReturn() {
        return result;
    }

    public void setReturn(com.pelvemex.management.AdminIpConfiguration result) {
        this.result = result;
    }
}
