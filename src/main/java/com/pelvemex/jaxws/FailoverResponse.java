/*
 * JAXB binding for the failoverResponse element. With no fields, it marshals as an empty element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "failoverResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "failoverResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class FailoverResponse {

}
