/*
 * Declares the rebootAppliance root element in the ws namespace with no fields, so its XML has no
 * children and its name alone identifies it.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="rebootAppliance" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="rebootAppliance" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RebootAppliance  {
}
