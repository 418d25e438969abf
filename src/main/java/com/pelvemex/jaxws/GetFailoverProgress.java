/*
 * JAXB binding for the getFailoverProgress element in the ws namespace. It declares no fields, so
 * it marshals to an element with no children.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getFailoverProgress", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFailoverProgress", namespace = "http://namespaces.pelvemex.com/ws")
public class GetFailoverProgress {

}
