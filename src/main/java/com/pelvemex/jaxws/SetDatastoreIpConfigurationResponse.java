/*
 * Declares the empty setDatastoreIpConfigurationResponse root element in the ws namespace, so
 * marshalling it produces only the element name with no content.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="setDatastoreIpConfigurationResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="setDatastoreIpConfigurationResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class SetDatastoreIpConfigurationResponse  {

}
