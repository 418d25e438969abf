/*
 * Binds a wsPing element in the service namespace with no fields, so the request has no parameters
 * and marshals empty.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "wsPing", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wsPing", namespace = "http://namespaces.pelvemex.com/ws")
public class WsPing {


}
