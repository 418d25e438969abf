/*
 * Declares the empty rebootApplianceResponse root element in the ws namespace, so it carries no
 * data beyond its element name when JAXB marshals it.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="rebootApplianceResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="rebootApplianceResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RebootApplianceResponse  {
}
