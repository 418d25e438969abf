/*
 * Wraps one PelvemexSystem.EmailClientConfiguration under the sendTestEmail root element. JAXB
 * binds the field directly, and the nested type's own annotations or defaults decide how its
 * contents appear inside the element.
 */
package com.pelvemex.jaxws;

import com.pelvemex.management.PelvemexSystem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="sendTestEmail" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="sendTestEmail" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class SendTestEmail  {

    public PelvemexSystem.EmailClientConfiguration getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(PelvemexSystem.EmailClientConfiguration clientConfig) {
        this.clientConfig = clientConfig;
    }

    /**
     * This field is bound as an unqualified clientConfig child, and a null value omits it, so the
     * receiving side gets no configuration.
     */
    @XmlElement(name = "clientConfig", namespace = "")
    private PelvemexSystem.EmailClientConfiguration clientConfig;

}
