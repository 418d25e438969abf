/*
 * JAXB binding for the getRealstoreSummary root element in the ws namespace, which carries one
 * integer child named interval. Field access binds the private field directly.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getRealstoreSummary", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRealstoreSummary", namespace = "http://namespaces.pelvemex.com/ws")
public class GetRealstoreSummary {

    /**
     * As a primitive int, the field reads as 0 when the interval element is absent on
     * unmarshalling, and it is always written because it cannot be null.
     */
    @XmlElement(name = "interval", namespace = "")
    private int interval;

    public int getInterval() {
        return this.interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

}
