/*
 * Returns one string under the runGarbageCollectionResponse root element. JAXB reads and writes
 * the private field, and the accessors expose it to Java code.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runGarbageCollectionResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runGarbageCollectionResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunGarbageCollectionResponse  {

    public String getReturn() {
        return _return;
    }

    public void setReturn(String _return) {
        this._return = _return;
    }

    /**
     * The return keyword forces the underscore in the field name, but the XML child is the
     * unqualified return element, and it is dropped when null.
     */
    @XmlElement(name = "return", namespace = "")
    private String _return;
}
