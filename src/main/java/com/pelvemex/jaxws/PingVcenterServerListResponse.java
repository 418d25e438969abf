/*
 * Returns a list of strings under the pingVcenterServerListResponse root element, with JAXB
 * binding the field directly and the accessors exposing it as an ArrayList.
 */
package com.pelvemex.jaxws;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="pingVcenterServerListResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="pingVcenterServerListResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class PingVcenterServerListResponse  {

    public ArrayList<String> getReturn() {
        return _return;
    }

    public void setReturn(ArrayList<String> _return) {
        this._return = _return;
    }

    /**
     * Each string is written as a separate unqualified return element in list order, so two
     * entries give two return children, and on unmarshal JAXB rebuilds the list from them.
     */
    @XmlElement(name = "return", namespace = "")
    private ArrayList<String> _return;

}
