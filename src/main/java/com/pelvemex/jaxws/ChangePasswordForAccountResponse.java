/*
 * JAXB binding for the changePasswordForAccountResponse element. It declares no fields, so it
 * marshals to an element with no children and carries no data.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://namespaces.pelvemex.com/ws", name = "changePasswordForAccountResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changePasswordForAccountResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class ChangePasswordForAccountResponse {

}
