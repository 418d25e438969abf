/*
 * Declares the empty setAlertsConfigurationResponse root element in the ws namespace, so JAXB
 * writes it with no child elements and no data.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="setAlertsConfigurationResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="setAlertsConfigurationResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class SetAlertsConfigurationResponse  {

}
