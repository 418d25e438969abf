/*
 * Declares an empty pinInFlashResponse root element in the ws namespace. With no fields,
 * marshalling it yields an element with no children, and its name alone identifies it.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="pinInFlashResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="pinInFlashResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class PinInFlashResponse  {

}
