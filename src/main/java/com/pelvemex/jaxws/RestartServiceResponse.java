/*
 * Declares the empty restartServiceResponse root element in the ws namespace, so marshalling it
 * yields only the element name with no children.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="restartServiceResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="restartServiceResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RestartServiceResponse  {

}
