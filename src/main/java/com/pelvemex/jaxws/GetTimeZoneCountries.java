/*
 * JAXB binding for the getTimeZoneCountries element in the ws namespace. It declares no fields, so
 * it marshals to an element with no children.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTimeZoneCountries", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTimeZoneCountries", namespace = "http://namespaces.pelvemex.com/ws")
public class GetTimeZoneCountries {

}
