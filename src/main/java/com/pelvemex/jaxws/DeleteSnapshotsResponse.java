/*
 * JAXB binding for the deleteSnapshotsResponse element. It has no fields, so it marshals as an
 * empty element with no result.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "deleteSnapshotsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteSnapshotsResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class DeleteSnapshotsResponse {

}
