/*
 * Declares the runGarbageCollection root element in the ws namespace with no fields, so its
 * marshalled form is an element with no content.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runGarbageCollection" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runGarbageCollection" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunGarbageCollection  {


}
