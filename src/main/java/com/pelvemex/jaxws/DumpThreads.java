/*
 * JAXB binding for the dumpThreads element. It declares no fields, so no arguments are carried.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "dumpThreads")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dumpThreads", namespace = "http://namespaces.pelvemex.com/ws")
public class DumpThreads {

}
