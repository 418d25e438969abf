/*
 * Declares the empty runCollectorResponse root element in the ws namespace, so it carries no data
 * and JAXB writes it with no children.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runCollectorResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runCollectorResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunCollectorResponse  {
}
