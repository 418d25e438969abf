package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.TimeZoneList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element getTimeZonesForCountryResponse in the pelvemex ws namespace. Changing either string
 * changes the XML this class reads and writes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getTimeZonesForCountryResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlRootElement(name = "getTimeZonesForCountryResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetTimeZonesForCountryResponse {

    /**
     * Named _return because return is a Java keyword. The XML child is still "return", and it has
     * no namespace. A null value leaves it out.
     */
    @XmlElement(name = "return", namespace = "")
    private TimeZoneList _return;

    /**
     * Gets the value of the return property.
     *
     * @return
     *     possible object is
     *     {@link TimeZoneList }
     *
     */
    public TimeZoneList getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link TimeZoneList }
     *
     */
    public void setReturn(TimeZoneList value) {
        this._return = value;
    }

}
