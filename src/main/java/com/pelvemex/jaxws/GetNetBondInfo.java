/*
 * JAXB binding for the getNetBondInfo element in the ws namespace. It declares no fields, so it
 * marshals to an empty element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getNetBondInfo", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getNetBondInfo", namespace = "http://namespaces.pelvemex.com/ws")
public class GetNetBondInfo {

}
