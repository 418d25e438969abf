/*
 * JAXB binding for the dumpHeap element. It has no fields and so marshals with no arguments.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "dumpHeap")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dumpHeap", namespace = "http://namespaces.pelvemex.com/ws")
public class DumpHeap {

}
