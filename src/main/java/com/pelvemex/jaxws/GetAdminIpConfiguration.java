/*
 * JAXB binding for the getAdminIpConfiguration element. With no fields, it marshals as an empty
 * element.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "getAdminIpConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAdminIpConfiguration", namespace = "http://namespaces.pelvemex.com/ws")
public class GetAdminIpConfiguration {

}
