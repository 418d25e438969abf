/*
 * JAXB binding for the getRealtimeTrendDataResponse root element, which carries one
 * TrendDataListSo as its return child under field access.
 */
package com.pelvemex.jaxws;

import com.pelvemex.platform.dataTransfer.TrendDataListSo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getRealtimeTrendDataResponse", namespace = "http://namespaces.pelvemex.com/ws")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRealtimeTrendDataResponse", namespace = "http://namespaces.pelvemex.com/ws")
public class GetRealtimeTrendDataResponse {

    /**
     * The field is named _return because return is a Java keyword, while the XML element keeps the
     * name return with no namespace. A null value leaves the element out.
     */
    @XmlElement(name = "return", namespace = "")
    private TrendDataListSo _return;

    public TrendDataListSo getReturn() {
        return this._return;
    }

    public void setReturn(TrendDataListSo _return) {
        this._return = _return;
    }

}
