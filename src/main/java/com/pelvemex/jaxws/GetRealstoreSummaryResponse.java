/*
 * JAXB binding for the getRealstoreSummaryResponse root element, which carries one
 * RealstoreSummarySo child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.RealstoreSummarySo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getRealstoreSummaryResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRealstoreSummaryResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetRealstoreSummaryResponse {

    /**
     * The field is named _return because return is a Java keyword, and the XML element stays
     * return with no namespace. A null value omits the element.
     */
    @XmlElement(name = "return", namespace = "")
    private RealstoreSummarySo _return;

    public RealstoreSummarySo getReturn() {
        return this._return;
    }

    public void setReturn(RealstoreSummarySo _return) {
        this._return = _return;
    }

}
