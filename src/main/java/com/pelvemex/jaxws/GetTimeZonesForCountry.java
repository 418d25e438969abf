/*
 * JAXB binding for the getTimeZonesForCountry root element in the ws namespace, which carries one
 * string child named countryCode. Field access binds the private field directly.
 */
package com.pelvemex.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTimeZonesForCountry", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTimeZonesForCountry", namespace = "http://namespaces.pelvemex.com/ws")
public class GetTimeZonesForCountry {

    /**
     * The countryCode child is unqualified even though the root element is namespaced, and a null
     * value leaves it out when marshalling.
     */
    @XmlElement(name = "countryCode", namespace = "")
    private String countryCode;

    public String getCountryCode() {
        return this.countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

}
