/*
 * JAXB binding for the cacheWizardConfigurationResponse element, whose only content is one boolean
 * under the child element return.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "cacheWizardConfigurationResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cacheWizardConfigurationResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class CacheWizardConfigurationResponse {

    /**
     * The field is a primitive, so a response without a return element unmarshals as false rather
     * than null. It is named result because return is a Java keyword.
     */
    @XmlElement(namespace = "", name = "return")
    private boolean result;

    public boolean isReturn() {
        return result;
    }

    public void setReturn(boolean result) {
        this.result = result;
    }
}
