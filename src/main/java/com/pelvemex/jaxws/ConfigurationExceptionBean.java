/*
 * JAXB binding for the ConfigurationException element, a bean that carries nothing but a message
 * string.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "ConfigurationException")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationException", namespace = "http://namespaces.pelvemex.com/ws")
public class ConfigurationExceptionBean {

    /**
     * There is no XmlElement annotation here, but field access still maps this field, as a child
     * element named message. A null message produces no element.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
