/*
 * JAXB binding for the getTimeZoneCountriesResponse root element, which carries one
 * TimeZoneCountryList child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.TimeZoneCountryList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getTimeZoneCountriesResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTimeZoneCountriesResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetTimeZoneCountriesResponse {

    /**
     * The field is named _return because return is a Java keyword, and the XML element stays
     * return with no namespace. A null value omits the element.
     */
    @XmlElement(name = "return", namespace = "")
    private TimeZoneCountryList _return;

    public TimeZoneCountryList getReturn() {
        return this._return;
    }

    public void setReturn(TimeZoneCountryList _return) {
        this._return = _return;
    }

}
