/*
 * Carries one boolean flag under the runCollector root element. JAXB binds the field directly, and
 * isManual and setManual give Java code the same value.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runCollector" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runCollector" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunCollector  {

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    /**
     * As a primitive, manual is always written, and a missing element on unmarshal leaves it
     * false.
     */
    @XmlElement(name = "manual", namespace = "")
    private boolean manual;

}
