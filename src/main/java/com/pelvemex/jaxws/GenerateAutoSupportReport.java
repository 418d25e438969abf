/*
 * JAXB binding for the generateAutoSupportReport element. It has no fields, so no arguments are
 * carried.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "generateAutoSupportReport")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "generateAutoSupportReport", namespace = "http://namespaces.pelvemex.com/ws")
public class GenerateAutoSupportReport {

}
