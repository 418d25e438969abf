/*
 * Returns one boolean under the requireFirstTimeConfigurationResponse root element, exposed to
 * Java through isReturn and setReturn while JAXB binds the field.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="requireFirstTimeConfigurationResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="requireFirstTimeConfigurationResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RequireFirstTimeConfigurationResponse  {

    public boolean isReturn() {
        return _return;
    }

    public void setReturn(boolean _return) {
        this._return = _return;
    }

    /**
     * Because the field is a primitive, JAXB always writes a return element, and if that element
     * is absent on unmarshal the field keeps its default value of false.
     */
    @XmlElement(name = "return", namespace = "")
    private boolean _return;
}
