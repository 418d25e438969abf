/*
 * Has no fields, so it marshals to an empty logTestResponse element in the pelvemex ws namespace.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logTestResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "logTestResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class LogTestResponse {

}
