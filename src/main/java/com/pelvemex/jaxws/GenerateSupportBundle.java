/*
 * JAXB binding for the generateSupportBundle element. It declares no fields, so it carries no
 * arguments.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "generateSupportBundle")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "generateSupportBundle", namespace = "http://namespaces.pelvemex.com/ws")
public class GenerateSupportBundle {

}
