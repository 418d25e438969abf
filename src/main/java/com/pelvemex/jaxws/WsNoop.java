/*
 * Binds a wsNoop element in the service namespace that declares no fields, so the request marshals
 * to an empty element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "wsNoop", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wsNoop", namespace = "http://namespaces.pelvemex.com/ws")
public class WsNoop {


}
