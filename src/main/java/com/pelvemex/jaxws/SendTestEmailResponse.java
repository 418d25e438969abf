/*
 * Returns one string under the sendTestEmailResponse root element, with JAXB binding the private
 * field and getReturn and setReturn exposing it to Java code.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="sendTestEmailResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="sendTestEmailResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class SendTestEmailResponse  {

    public String getReturn() {
        return _return;
}

    public void setReturn(String _return) {
        this._return = _return;
    }

    /**
     * The underscore avoids the return keyword, and the XML child is still an unqualified return
     * element, left out when the value is null.
     */
    @XmlElement(name = "return", namespace = "")
    private String _return;
}
