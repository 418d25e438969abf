package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault bean. The root is named PelvemexException rather than after the class, so faults are matched
 * by that element name.
 */
@XmlRootElement(name = "PelvemexException", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PelvemexException", namespace = "http://namespaces.pelvemex.com/ws")
public class PelvemexExceptionBean {
    private String message;

    /**
     * @return String message
     *   Returns the Pelvemex exception message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param msg
     *          the Pelvemex exception message
     */
    public void setMessage(String msg) {
        message = msg;
    }

}
