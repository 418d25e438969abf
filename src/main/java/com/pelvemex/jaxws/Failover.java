/*
 * JAXB binding for the failover element. It has no fields and carries no arguments.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "failover")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "failover", namespace = "http://namespaces.pelvemex.com/ws")
public class Failover {

}
