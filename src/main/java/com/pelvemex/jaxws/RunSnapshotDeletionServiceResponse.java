/*
 * Declares the empty runSnapshotDeletionServiceResponse root element in the ws namespace, so
 * marshalling yields an element with no child content.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runSnapshotDeletionServiceResponse" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runSnapshotDeletionServiceResponse" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunSnapshotDeletionServiceResponse  {

}
