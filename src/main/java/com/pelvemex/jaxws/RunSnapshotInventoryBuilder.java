/*
 * Declares the runSnapshotInventoryBuilder root element in the ws namespace with no fields, so its
 * XML carries only the element name itself.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runSnapshotInventoryBuilder" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runSnapshotInventoryBuilder" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunSnapshotInventoryBuilder  {

}
