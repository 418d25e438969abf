/*
 * JAXB binding for the getPlatformInfo element in the ws namespace. It has no fields, so it
 * marshals to an empty element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getPlatformInfo", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPlatformInfo", namespace = "http://namespaces.pelvemex.com/ws")
public class GetPlatformInfo {

}
