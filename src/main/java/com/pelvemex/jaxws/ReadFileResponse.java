/*
 * Returns file content as a list of Byte values under the readFileResponse root element, with JAXB
 * binding the field directly and the accessors exposing the same list.
 */
package com.pelvemex.jaxws;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="readFileResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="readFileResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class ReadFileResponse  {

    public List<Byte> getReturn() {
        return _return;
    }

    public void setReturn(List<Byte> _return) {
        this._return = _return;
    }

    /**
     * Every Byte is marshalled as its own return element holding its signed decimal value, so
     * bytes 72 and 105 become two return children, one element per byte.
     */
    @XmlElement(name = "return", namespace = "")
    private List<Byte> _return;

}
