/*
 * JAXB binding for the changePasswordResponse element. Having no fields, it marshals as an empty
 * element with no return value.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "changePasswordResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changePasswordResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class ChangePasswordResponse {

}
