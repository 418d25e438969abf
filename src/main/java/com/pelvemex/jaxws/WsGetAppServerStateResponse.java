/*
 * Returns one PelvemexAppServerState inside a wsGetAppServerStateResponse element. JAXB maps the
 * single field directly, and getReturn and setReturn expose it to Java code.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.PelvemexAppServerState;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "wsGetAppServerStateResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wsGetAppServerStateResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class WsGetAppServerStateResponse {

    /**
     * The field carries an underscore because return is a reserved word in Java; the annotation
     * names the element return and leaves it unqualified. A null value omits the element.
     */
    @XmlElement(name = "return", namespace = "")
    private PelvemexAppServerState _return;

    /**
     * 
     * @return
     *     returns PelvemexAppServerState
     */
    public PelvemexAppServerState getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(PelvemexAppServerState _return) {
        this._return = _return;
    }

}
