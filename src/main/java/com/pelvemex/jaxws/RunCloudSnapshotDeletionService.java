/*
 * Declares the runCloudSnapshotDeletionService root element in the ws namespace with no fields, so
 * its XML form carries nothing but the element itself.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="runCloudSnapshotDeletionService" ,namespace ="http://namespaces.pelvemex.com/ws")
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="runCloudSnapshotDeletionService" ,namespace ="http://namespaces.pelvemex.com/ws" )
public class RunCloudSnapshotDeletionService  {

}
