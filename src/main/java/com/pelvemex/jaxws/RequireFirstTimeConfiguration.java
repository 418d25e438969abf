/*
 * Declares the requireFirstTimeConfiguration root element in the ws namespace with no fields, so
 * JAXB writes it as an element with no child content.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="requireFirstTimeConfiguration" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="requireFirstTimeConfiguration" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RequireFirstTimeConfiguration  {

}
