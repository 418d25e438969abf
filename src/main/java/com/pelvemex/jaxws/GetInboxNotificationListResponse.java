/*
 * JAXB binding for the getInboxNotificationListResponse root element, which carries one NtListSo
 * as its return child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.NtListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getInboxNotificationListResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getInboxNotificationListResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetInboxNotificationListResponse {

    /**
     * The field is named _return because return is a Java keyword, while the XML element keeps the
     * name return with no namespace. A null value leaves the element out.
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
