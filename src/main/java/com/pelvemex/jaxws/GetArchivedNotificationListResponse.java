/*
 * JAXB binding for the getArchivedNotificationListResponse root element, which carries one
 * NtListSo as its return child. Field access binds the private field directly.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.NtListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getArchivedNotificationListResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getArchivedNotificationListResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetArchivedNotificationListResponse {

    /**
     * The field is named _return because return is a Java keyword, while the XML element keeps the
     * name return with no namespace. A null value leaves the element out when marshalling.
     */
    @XmlElement(name = "return", namespace = "")
    private NtListSo _return;

    public NtListSo getReturn() {
        return this._return;
    }

    public void setReturn(NtListSo _return) {
        this._return = _return;
    }

}
