/*
 * JAXB binding for the getPlatformInfoResponse root element, which carries one PlatformInfoSo as
 * its return child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.PlatformInfoSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getPlatformInfoResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getPlatformInfoResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetPlatformInfoResponse {

    /**
     * The field is named _return because return is a Java keyword, while the XML element keeps the
     * name return with no namespace. A null value leaves the element out.
     */
    @XmlElement(name = "return", namespace = "")
    private PlatformInfoSo _return;

    public PlatformInfoSo getReturn() {
        return this._return;
    }

    public void setReturn(PlatformInfoSo _return) {
        this._return = _return;
    }

}
