/*
 * Maps a single message string to the InvalidPasswordException root element in the pelvemex ws
 * namespace.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvalidPasswordException", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "InvalidPasswordException", namespace = "http://namespaces.pelvemex.com/ws")
public class InvalidPasswordExceptionBean {

    /**
     * Bound through field access as a message child element. A null value writes no element.
     */
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
