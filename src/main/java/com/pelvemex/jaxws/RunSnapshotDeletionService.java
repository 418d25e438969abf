/*
 * Declares the runSnapshotDeletionService root element in the ws namespace with no fields, so JAXB
 * writes just the element with no children.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runSnapshotDeletionService" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runSnapshotDeletionService" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunSnapshotDeletionService  {

}
